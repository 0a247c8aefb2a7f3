/*
 * Thin layer over UserRepository for reading, updating, saving and initializing a user.
 */
package com.selrifen.www.selflearning.viewmodel

import androidx.lifecycle.ViewModel
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserRepository
import io.reactivex.Flowable
import io.reactivex.Observable

class UserViewModel(private val userRepository: UserRepository): ViewModel() {
    fun getUser(userId: String, skipCache: Boolean): Flowable<User> {
        // With skipCache, refreshUser runs before getUser is called; getCachedUser leaves that
        // call out.
        if (skipCache) {
            userRepository.refreshUser()
        }
        return userRepository.getUser(userId)
                .map { it!! }
    }

    fun getCachedUser(userId: String): Flowable<User> {
        // it!! narrows each element to User, so a null element would end the stream with a
        // NullPointerException.
        return userRepository.getUser(userId).map { it!! }
    }

    fun updateUser(user: User): Observable<BaseResponse<Any?>> {
        return userRepository.updateUser(user)
    }

    fun saveUser(user: User) {
        return userRepository.saveUser(user)
    }

    fun initUser(user: User): Flowable<BaseResponse<Any?>> {
        return userRepository.initUser(user)
    }
}
