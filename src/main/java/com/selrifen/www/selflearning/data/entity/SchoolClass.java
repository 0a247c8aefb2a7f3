/*
 * Holds one class row for the Room table "class", keyed by classId, with schoolId, className, date
 * and gradeLevel stored as columns. The two teacher lists are marked @Ignore, so they exist only
 * in memory: a SchoolClass loaded from the database has both lists null until a caller sets them.
 */
package com.selrifen.www.selflearning.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.List;

/**
 * 学校班级数据
 *
 * @Package com.selrifen.www.selflearning.data.entity
 * @Description 学校班级数据
 */
@Entity(tableName = "class")
public class SchoolClass {

    /**
     * Must be set before insert; it is the table's only key and a TEXT NOT NULL column, so a
     * second row with the same id collides.
     */
    @NonNull
    @PrimaryKey
    private String classId;

    private String schoolId;
    private String className;
    private String date;
    private int gradeLevel;


    @Ignore
    private List<Teacher> teacherList;

    /**
     * A list of teacher lists; nothing in this class keeps it in step with teacherList or says how
     * teachers are grouped.
     */
    @Ignore
    private List<List<Teacher>> teacherGroupList;

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getDate() {
        return date;
    }

    public int getGradeLevel() {
        return gradeLevel;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public List<List<Teacher>> getTeacherGroupList() {
        return teacherGroupList;
    }

    public List<Teacher> getTeacherList() {
        return teacherList;
    }

    public void setClassId(String classId) {
        this.classId = classId;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setGradeLevel(int gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setTeacherGroupList(List<List<Teacher>> teacherGroupList) {
        this.teacherGroupList = teacherGroupList;
    }

    public void setTeacherList(List<Teacher> teacherList) {
        this.teacherList = teacherList;
    }
}
