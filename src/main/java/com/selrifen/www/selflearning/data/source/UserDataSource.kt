package com.selrifen.www.selflearning.data.source

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 * Where users are kept: the server, the local database, or the repository over both.
 */
interface UserDataSource {
    fun getUsers(): Flowable<List<User>>

    fun getUser(userId: String): Flowable<User?>

    fun initUser(user: User): Flowable<BaseResponse<Any?>>

    fun updateUser(user: User): Observable<BaseResponse<Any?>>

    fun saveUser(user: User)

    fun deleteUser(userId: String)

    fun deleteAllUser()
}
