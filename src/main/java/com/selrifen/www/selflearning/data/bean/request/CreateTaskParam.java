/*
 * Holds the fields of a task-creation request as strings plus a list of content ids, with getters
 * and setters, and implements Parcelable so an instance can travel in an Intent. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, seven strings then the
 * string list, because a Parcel is read back by position; a new field has to be added at the same
 * place in both. setContentIds stores a copy of the list it is given.
 */
package com.selrifen.www.selflearning.data.bean.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What a new self-made task is built from: the chapter (bcCode) and goal count for a
 * fill-the-gaps task, or the chosen goals (contentIds) of a lesson with its domain data. Sent as the
 * JSON body of the save*Task calls and passed to the task page in an Intent.
 */
public class CreateTaskParam implements Parcelable {

    private String bcCode;
    private String objectCnt;
    private String classId;
    private String domainPassWord;
    private String domainId;
    private String userId;
    private String versionId;
    private List<String> contentIds;

    public CreateTaskParam() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a mismatch would shift every later value
     * into the wrong field.
     */
    protected CreateTaskParam(Parcel in) {
        bcCode = in.readString();
        objectCnt = in.readString();
        classId = in.readString();
        domainPassWord = in.readString();
        domainId = in.readString();
        userId = in.readString();
        versionId = in.readString();
        // A list written as null reads back as null.
        contentIds = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bcCode);
        dest.writeString(objectCnt);
        dest.writeString(classId);
        dest.writeString(domainPassWord);
        dest.writeString(domainId);
        dest.writeString(userId);
        dest.writeString(versionId);
        // writeStringList accepts null and writes a marker that createStringArrayList turns back
        // into null.
        dest.writeStringList(contentIds);
    }

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by its exact name CREATOR when rebuilding the object from a Parcel,
     * so it must stay public, static and named this way.
     */
    public static final Creator<CreateTaskParam> CREATOR = new Creator<CreateTaskParam>() {
        @Override
        public CreateTaskParam createFromParcel(Parcel in) {
            return new CreateTaskParam(in);
        }

        @Override
        public CreateTaskParam[] newArray(int size) {
            return new CreateTaskParam[size];
        }
    };

    public String getBcCode() {
        return bcCode;
    }

    public void setBcCode(String bcCode) {
        this.bcCode = bcCode;
    }

    public String getObjectCnt() {
        return objectCnt;
    }

    public void setObjectCnt(String objectCnt) {
        this.objectCnt = objectCnt;
    }

    public String getClassId() {
        return classId;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public String getDomainPassWord() {
        return domainPassWord;
    }

    public void setDomainPassWord(String domainPassWord) {
        this.domainPassWord = domainPassWord;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public List<String> getContentIds() {
        // Returns the held list itself, so changes made through it change this parameter.
        return contentIds;
    }

    public void setContentIds(List<String> contentIds) {
        // The copy keeps later edits to the caller's list from reaching this object; null stays
        // null.
        this.contentIds = contentIds == null ? null : new ArrayList<>(contentIds);
    }
}
