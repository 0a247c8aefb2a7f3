/*
 * Fetches a school's grades and classes over the network through UserApi, keyed by the school id
 * and the user id stored under currentUser in PreferenceStore. The response envelope is unwrapped
 * so subscribers receive only the SchoolData payload or an error.
 */
package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import com.selrifen.www.selflearning.data.source.SchoolDataSource
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Flowable

class SchoolRemoteDataSource : SchoolDataSource {
    override fun getSchoolGradeAndClass(schoolId: String): Flowable<SchoolData> {
       // The user id is read on every call, so a change of logged-in user applies to the next
       // request.
       val user = PreferenceStore.getInstance()
            .getStringOrNull("currentUser")
       val map = HashMap<String, String>()
       map.put("schoolId", schoolId)
       map.put("userId", user)
         // A new UserApi service is built from HttpService on every call, and this class keeps no
         // instance of it.
         val api = HttpService.createService(UserApi::class.java)
           return api.listAllClasses(map).map {
               // status 1 means success, anything else carries an error message
               if (it.status == 1)
                   it.data
               else throw MessageThrowable(it.message!!)
           }

    }

    override fun getClassList(schoolId: String): Flowable<List<SchoolClass>> {
        TODO("not implemented")
    }

    override fun saveGrade(schoolGrade: SchoolGrade) {


    }

    override fun saveClass(schoolClass: SchoolClass) {

    }
}
