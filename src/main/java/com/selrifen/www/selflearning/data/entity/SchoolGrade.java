/*
 * Holds one grade row for the Room table "grade". Its primary key is the pair schoolId and
 * gradeLevel, so one school has each level at most once while different schools may reuse the same
 * level.
 */
package com.selrifen.www.selflearning.data.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * 学校年级数据
 *
 * @Package com.selrifen.www.selflearning.data.entity
 * @Description 学校年级数据
 */
@Entity(tableName = "grade", primaryKeys = {"schoolId", "gradeLevel"})
public class SchoolGrade {

    // Key position 2; as an int it is 0 when never set, and 0 is then stored as a real key value.
    @NonNull
    private int gradeLevel;

    @NonNull
    private String schoolId;
    private String gradeName;
    
    public int getGradeLevel() {
        return gradeLevel;
    }

    public String getGradeName() {
        return gradeName;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setGradeLevel(int gradeLevel) {
        this.gradeLevel = gradeLevel;
    }

    public void setGradeName(String gradeName) {
        this.gradeName = gradeName;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }
}
