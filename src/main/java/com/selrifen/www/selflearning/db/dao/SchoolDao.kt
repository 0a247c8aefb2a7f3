/*
 * Room queries and inserts for the grade and class tables; the list queries return Flowables that
 * re-emit whenever their table changes.
 */
package com.selrifen.www.selflearning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import io.reactivex.Flowable

@Dao
interface SchoolDao {
    @Query("SELECT * FROM grade WHERE schoolId = :schoolId")
    fun getGrades(schoolId :String) : Flowable<List<SchoolGrade>>

    @Query("SELECT * FROM class WHERE schoolId = :schoolId and gradeLevel = :gradeLevel")
    fun getClasses(schoolId :String, gradeLevel: Int) : Flowable<List<SchoolClass>>

    /**
     * REPLACE deletes and rewrites a row whose primary key already exists, so saving twice keeps
     * one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertClass(schoolClass:SchoolClass)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGrade(schoolGrade:SchoolGrade)
}
