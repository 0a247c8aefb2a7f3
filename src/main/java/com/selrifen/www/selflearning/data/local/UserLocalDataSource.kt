/*
 * Serves user data from Room through UserDao and turns insert and update results into BaseResponse
 * status codes. Reads are Room Flowables that re-emit when the table changes. The other writes run
 * on the caller's thread, which Room rejects on the main thread for this database.
 */
package com.selrifen.www.selflearning.data.local

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.data.source.UserDataSource
import com.selrifen.www.selflearning.db.dao.UserDao
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class UserLocalDataSource(private val userDao: UserDao) : UserDataSource {

    override fun initUser(user: User): Flowable<BaseResponse<Any?>> {
        // The -1 is never read; it only lets the insert run inside map on the io scheduler at
        // subscription. A row id of 0 or more gives status 1, otherwise 1001.
        return Flowable.just(-1)
                .subscribeOn(Schedulers.io())
                .map {
                    val res = userDao.insertUser(user)
                    with(BaseResponse<Any?>()) {
                        if (res >= 0) {
                            status = 1
                        }else{
                            status = 1001
                        }
                        this
                    }
                }
    }

    override fun saveUser(user: User) {
        userDao.insertUser(user)
    }

    override fun updateUser(user: User):Observable<BaseResponse<Any?>> {
        // The update runs now on the calling thread, not at subscription; zero matched rows gives
        // status 1003.
        val updatedCount = userDao.updateUser(user)
        return Observable.just(with(BaseResponse<Any?>()) {
            if (updatedCount > 0) {
                status = 1
            } else {
                status = 1003
            }
            this
        })
    }

    override fun getUser(userId: String):Flowable<User?> {
        return userDao.observeUserById(userId)
    }

    override fun deleteAllUser(){
        userDao.deleteAllUsers()
    }

    override fun getUsers() : Flowable<List<User>> {
        return userDao.getAllUsers()
    }

    override fun deleteUser(userId: String) {
        userDao.deleteUserById(userId)
    }
}
