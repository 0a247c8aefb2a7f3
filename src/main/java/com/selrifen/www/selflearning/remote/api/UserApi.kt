package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User

import io.reactivex.j
import io.reactivex.z

import java.util.List

interface UserApi {

    fun updateUser(entity: User): j<BaseResponse<Any>>

    fun deleteUser(userId: String)

    /**
     * saveUser returns z while updateUser returns j; delete, clear and cache return nothing.
     */
    fun saveUser(user: User): z<BaseResponse<Any>>

    fun fetchUser(remoteUserId: String): j<User>

    fun fetchUsers(): j<List<User>>

    fun clearUsers()

    fun cacheUser(user: User)

}
