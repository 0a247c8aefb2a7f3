/*
 * Loads the logged-in user's classes from the server through UserApi. It reads the user id from
 * PreferenceStore under currentUser on each call and subscribes on the IO scheduler, so the
 * request runs off the calling thread. The current class is not provided remotely: its getter
 * completes empty and the update call does nothing.
 */
package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.source.UserClassDataSource
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class UserClassRemoteDataSource : UserClassDataSource {

    override fun getUserClassList(): Observable<ArrayList<UserClass>> {
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val map = HashMap<String, String>()
        map["userId"] = userId
        return HttpService.createService(UserApi::class.java)
                .getUserClasses(map)
                .subscribeOn(Schedulers.io())
                .map { it.data }
    }


    override fun getCurrentClass(): Observable<SchoolClass> {
        return  Observable.empty<SchoolClass>()
    }

    override fun updateCurrentClass(classId: String, className: String) {

    }

}
