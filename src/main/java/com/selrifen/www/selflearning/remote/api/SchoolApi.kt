/*
 * Declares school operations: streaming classes and school data for a school code, and saving a
 * single class or grade entity.
 */
package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade

import io.reactivex.Flowable

interface SchoolApi {

    fun fetchSchoolClasses(schoolCode: String): Flowable<List<SchoolClass>>

    fun saveSchoolClass(schoolClass: SchoolClass)

    fun fetchSchool(schoolCode: String): Flowable<SchoolData>

    fun saveSchoolGrade(schoolGrade: SchoolGrade)
}
