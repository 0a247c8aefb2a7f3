/*
 * Passes the repository's grades and classes for one school id through as a Flowable, with no
 * caching or threading of its own.
 */
package com.selrifen.www.selflearning.viewmodel

import androidx.lifecycle.ViewModel
import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.repository.SchoolRepository
import io.reactivex.Flowable

internal class SchoolViewModel(private val schoolRepository: SchoolRepository):ViewModel() {
    fun getSchool(schoolId: String): Flowable<SchoolData> = schoolRepository.getSchoolGradeAndClass(schoolId)
}
