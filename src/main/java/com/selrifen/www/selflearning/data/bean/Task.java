/*
 * Carries one task's ids, subject, type, title, teacher and user display fields, timing values and
 * progress strings, and passes them between Android components by implementing Parcelable. Values
 * come in through the setters or the Parcel constructor and go out through the getters or
 * writeToParcel. writeToParcel and the Parcel constructor must handle all 27 fields in the same
 * order, because a parcel stores values by position and not by name. Only getCompletionRate
 * changes what it returns, turning a null or empty rate into "0"; every other getter returns the
 * stored value unchanged.
 */
package com.selrifen.www.selflearning.data.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Task implements Parcelable {
    private String teacherTaskId;
    private String studentTaskId;
    private String studentId;
    private String subjectCode;//科目
    private String taskType;//任务分类
    private String enginTaskId;
    private String enginTaskTitle;
    private long homeworkTime;
    private long endTime;
    /**
     * status is an int, while taskStatus further down is a String, so the two cannot be compared
     * without converting one of them.
     */
    private int status;
    private String contentType;
    /**
     * These zero defaults, like the string defaults below, only hold for objects built with the
     * no-arg constructor; the Parcel constructor overwrites every field with whatever was written.
     */
    private long lastTime = 0;
    private long taskTimespan = 0;
    private long beginTime = 0;
    /**
     * Kept as text with two decimals by default, so callers get a string to show or parse, not a
     * number.
     */
    private String zwl = "0.00";
    private String taskTitile;//标题
    private int isDelay = 0;
    private String taskStatus;
    private int isBiaozhun = 0;
    private String teacherName = "";
    private String teacherPhoto = "";

    /**
     * All three progress values are strings; only completionRate gets a fallback in its getter, so
     * correctnessRate and timeSpan can reach callers as null once a setter or parcel supplies
     * null.
     */
    private String completionRate = "0";//完成率
    private String correctnessRate = "0";//正确率
    private String timeSpan = "0";//用时

    private String isAutonomy = "0";//1表示自主学习 其它是老师指定任务
    private String userName = "";
    private String userPhoto = "";

    /**
     * Leaves every field at its declared default: null for ids, titles, subject, type and
     * taskStatus, 0 for the numbers, and the "0", "0.00" or "" strings set above.
     */
    public Task() {
    }


    public long getBeginTime() {
        return beginTime;
    }

    /**
     * Guards against null and empty alike via TextUtils.isEmpty, e.g. null gives "0", "" gives
     * "0", and "85" is returned as "85"; a blank string such as " " is not empty and passes
     * through.
     */
    public String getCompletionRate() {
        if (TextUtils.isEmpty(completionRate))
            return "0";
        return completionRate;
    }

    public String getContentType() {
        return contentType;
    }

    public String getCorrectnessRate() {
        // No fallback here, unlike getCompletionRate: a null set through the setter or read from a
        // parcel is returned as null.
        return correctnessRate;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getEnginTaskId() {
        return enginTaskId;
    }

    public String getEnginTaskTitle() {
        return enginTaskTitle;
    }

    public long getHomeworkTime() {
        return homeworkTime;
    }

    public String getIsAutonomy() {
        return isAutonomy;
    }

    public int getIsBiaozhun() {
        return isBiaozhun;
    }

    public int getIsDelay() {
        return isDelay;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int getStatus() {
        return status;
    }

    public String getStudentId() {
        return studentId;
    }

    public String getStudentTaskId() {
        return studentTaskId;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public long getTaskTimespan() {
        return taskTimespan;
    }

    public String getTaskTitile() {
        return taskTitile;
    }

    public String getTaskType() {
        return taskType;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public String getTeacherPhoto() {
        return teacherPhoto;
    }

    public String getTeacherTaskId() {
        return teacherTaskId;
    }

    public String getTimeSpan() {
        return timeSpan;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public String getZwl() {
        return zwl;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setCompletionRate(String completionRate) {
        this.completionRate = completionRate;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setCorrectnessRate(String correctnessRate) {
        this.correctnessRate = correctnessRate;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEnginTaskId(String enginTaskId) {
        this.enginTaskId = enginTaskId;
    }

    public void setEnginTaskTitle(String enginTaskTitle) {
        this.enginTaskTitle = enginTaskTitle;
    }

    public void setHomeworkTime(long homeworkTime) {
        this.homeworkTime = homeworkTime;
    }

    public void setIsAutonomy(String isAutonomy) {
        this.isAutonomy = isAutonomy;
    }

    public void setIsBiaozhun(int isBiaozhun) {
        this.isBiaozhun = isBiaozhun;
    }

    public void setIsDelay(int isDelay) {
        this.isDelay = isDelay;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }

    public void setStudentTaskId(String studentTaskId) {
        this.studentTaskId = studentTaskId;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public void setTaskTimespan(long taskTimespan) {
        this.taskTimespan = taskTimespan;
    }

    public void setTaskTitile(String taskTitile) {
        this.taskTitile = taskTitile;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public void setTeacherPhoto(String teacherPhoto) {
        this.teacherPhoto = teacherPhoto;
    }

    public void setTeacherTaskId(String teacherTaskId) {
        this.teacherTaskId = teacherTaskId;
    }

    public void setTimeSpan(String timeSpan) {
        this.timeSpan = timeSpan;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public void setZwl(String zwl) {
        this.zwl = zwl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.teacherTaskId);
        dest.writeString(this.studentTaskId);
        dest.writeString(this.studentId);
        dest.writeString(this.subjectCode);
        dest.writeString(this.taskType);
        dest.writeString(this.enginTaskId);
        dest.writeString(this.enginTaskTitle);
        dest.writeLong(this.homeworkTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.status);
        dest.writeString(this.contentType);
        dest.writeLong(this.lastTime);
        dest.writeLong(this.taskTimespan);
        dest.writeLong(this.beginTime);
        dest.writeString(this.zwl);
        dest.writeString(this.taskTitile);
        dest.writeInt(this.isDelay);
        dest.writeString(this.taskStatus);
        dest.writeInt(this.isBiaozhun);
        dest.writeString(this.teacherName);
        dest.writeString(this.teacherPhoto);
        dest.writeString(this.completionRate);
        dest.writeString(this.correctnessRate);
        dest.writeString(this.timeSpan);
        dest.writeString(this.isAutonomy);
        dest.writeString(this.userName);
        dest.writeString(this.userPhoto);
    }

    /**
     * Mirrors writeToParcel step by step. The field defaults do not survive here; e.g. a task
     * written with completionRate null comes back with null, which getCompletionRate still reports
     * as "0" while getCorrectnessRate would return a null.
     */
    protected Task(Parcel in) {
        this.teacherTaskId = in.readString();
        this.studentTaskId = in.readString();
        this.studentId = in.readString();
        this.subjectCode = in.readString();
        this.taskType = in.readString();
        this.enginTaskId = in.readString();
        this.enginTaskTitle = in.readString();
        this.homeworkTime = in.readLong();
        this.endTime = in.readLong();
        this.status = in.readInt();
        this.contentType = in.readString();
        this.lastTime = in.readLong();
        this.taskTimespan = in.readLong();
        this.beginTime = in.readLong();
        this.zwl = in.readString();
        this.taskTitile = in.readString();
        this.isDelay = in.readInt();
        this.taskStatus = in.readString();
        this.isBiaozhun = in.readInt();
        this.teacherName = in.readString();
        this.teacherPhoto = in.readString();
        this.completionRate = in.readString();
        this.correctnessRate = in.readString();
        this.timeSpan = in.readString();
        this.isAutonomy = in.readString();
        this.userName = in.readString();
        this.userPhoto = in.readString();
    }

    /**
     * Android looks up this static field by the name CREATOR to rebuild Task objects from a
     * parcel, so it must stay public, static and keep that name.
     */
    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            // Only allocates the array; its slots start as null until the framework fills them.
            return new Task[size];
        }
    };
}
