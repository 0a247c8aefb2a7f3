/*
 * Plain holder of a teacher's name, subject, photo path, sex, school and an int master value. It
 * carries no Room annotations, so it has no table of its own; here it is reached only through the
 * in-memory teacher lists of SchoolClass.
 */
package com.selrifen.www.selflearning.data.entity;

/**
 * 老师数据
 *
 * @Package com.selrifen.www.selflearning.data.entity
 * @Description 老师数据
 */
public class Teacher {

    private String realName;
    /**
     * Defaults to 0 when unset; this class attaches no meaning to particular values.
     */
    private int master;
    private String subjectName;
    private String photoPath;
    private String sex;
    private String school;

    public int getMaster() {
        return master;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public String getRealName() {
        return realName;
    }

    public String getSchool() {
        return school;
    }

    public String getSex() {
        return sex;
    }

    public String getSubjectName() {
        return subjectName;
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

    public void setSchool(String school) {
        this.school = school;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }
}
