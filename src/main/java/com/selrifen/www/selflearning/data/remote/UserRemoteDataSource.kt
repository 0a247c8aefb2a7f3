/*
 * Holds the remote side of user data: initUser and updateUser send a User through UserApi and
 * return the server's BaseResponse. The listing returns one list holding a single default User,
 * and the delete and save calls do nothing.
 */
package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.data.source.UserDataSource
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.net.HttpService
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserRemoteDataSource : UserDataSource {


    override fun getUsers(): Flowable<List<User>> {
        return Flowable.just(arrayListOf(User()))
    }

    // emits nothing; the remote side does not provide a single user
    override fun getUser(userId: String): Flowable<User?> {
        return Flowable.create<User>({}, BackpressureStrategy.BUFFER)
    }

    override fun initUser(user: User): Flowable<BaseResponse<Any?>> {
        // The request runs on the IO scheduler and its result is delivered on the Android main
        // thread, so subscribers may update views directly; updateUser applies no schedulers and
        // leaves that to its caller.
        return HttpService.createService(UserApi::class.java).initUser(user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun updateUser(user: User): Observable<BaseResponse<Any?>> {
        return HttpService.createService(UserApi::class.java).updateUserInfo(user)
    }

    override fun deleteUser(userId: String) {

    }

    override fun deleteAllUser() {

    }

    override fun saveUser(user: User) {

    }


}
