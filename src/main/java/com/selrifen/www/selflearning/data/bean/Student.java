/*
 * Holds a class member's basic profile with plain getters and setters and no logic. The fields are
 * the user id, real name, sex, photo path, class and school names, a master value and a duty
 * array.
 */
package com.selrifen.www.selflearning.data.bean;

/**
 * 班级成员基础信息接口
 */

public class Student {

    /**
     * master is kept as an int, not a boolean, and its value is not checked.
     */
    private int master;
    /**
     * getDuty returns the array reference itself and setDuty stores the given reference, so any
     * change made through that array shows up in this object.
     */
    private String[] duty;
    private String className;
    private String userId;
    private String sex;
    private String photoPath;
    private String realName;
    private String schoolName;

    public String getClassName() {
        return className;
    }

    public String[] getDuty() {
        return duty;
    }

    public int getMaster() {
        return master;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getRealName() {
        return realName;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public String getSex() {
        return sex;
    }

    public String getUserId() {
        return userId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDuty(String[] duty) {
        this.duty = duty;
    }

    public void setMaster(int master) {
        this.master = master;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
