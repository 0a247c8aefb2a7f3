/*
 * Declares class operations: observing the user's class list, recording a school and class id as
 * the selection, and observing the selected class.
 */
package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass

import io.reactivex.Observable

import java.util.ArrayList

interface ClassApi {

    fun fetchUserClasses(): Observable<ArrayList<UserClass>>

    fun saveSelectedClass(schoolId: String, classId: String)

    fun getSelectedClass(): Observable<SchoolClass>
}
