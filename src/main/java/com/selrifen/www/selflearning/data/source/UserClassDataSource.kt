package com.selrifen.www.selflearning.data.source

import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass
import io.reactivex.Observable

/**
 * The user's schools with their classes, and the class currently chosen.
 */
interface UserClassDataSource {
    fun getUserClassList(): Observable<ArrayList<UserClass>>

    fun getCurrentClass(): Observable<SchoolClass>

    fun updateCurrentClass(classId: String, className: String)
}
