/*
 * Contract for reading a school's grades and classes as Flowable streams keyed by school id, and
 * for storing one grade or one class at a time.
 */
package com.selrifen.www.selflearning.data.source

import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import io.reactivex.Flowable

/**
 * A school's grades and classes.
 */
interface SchoolDataSource {
    fun getSchoolGradeAndClass(schoolId: String): Flowable<SchoolData>

    fun getClassList(schoolId: String): Flowable<List<SchoolClass>>

    fun saveGrade(schoolGrade: SchoolGrade)

    fun saveClass(schoolClass: SchoolClass)
}
