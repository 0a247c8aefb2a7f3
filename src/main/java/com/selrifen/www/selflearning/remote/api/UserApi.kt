package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User

import io.reactivex.Flowable
import io.reactivex.Observable

import java.util.List

interface UserApi {

    fun updateUser(entity: User): Flowable<BaseResponse<Any>>

    fun deleteUser(userId: String)

    /**
     * saveUser returns Observable while updateUser returns Flowable; delete, clear and cache return nothing.
     */
    fun saveUser(user: User): Observable<BaseResponse<Any>>

    fun fetchUser(remoteUserId: String): Flowable<User>

    fun fetchUsers(): Flowable<List<User>>

    fun clearUsers()

    fun cacheUser(user: User)

}
