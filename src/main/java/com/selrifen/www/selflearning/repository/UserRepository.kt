/*
 * Repository that serves users from an in-memory map keyed by userId, backed by a local and a
 * remote UserDataSource. Reads try the map first, then the local store, then the remote source.
 * Writes go to the remote source, the local store and the map, in that order. refreshUser sets a
 * dirty flag that makes the next reads skip the map, and makes getUsers skip the local store as
 * well. One shared instance comes from getInstance, so the map and flags are plain fields shared
 * by all its callers.
 */
package com.selrifen.www.selflearning.repository

import android.content.Context
import android.text.TextUtils
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.data.local.UserLocalDataSource
import com.selrifen.www.selflearning.data.remote.UserRemoteDataSource
import com.selrifen.www.selflearning.data.source.UserDataSource
import com.selrifen.www.selflearning.db.MyDatabase
import com.selrifen.www.selflearning.throwable.ErrorThrowable
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.throwable.TokenThrowable
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

class UserRepository private constructor(private val remoteDataSource: UserDataSource,
                                         private val localDataSource: UserDataSource)
    : UserDataSource {

    /**
     * Stays null until a method creates it; getUser and getUsers create it before building the
     * streams that write to it through !!.
     */
    private var cachedUsers: HashMap<String, User>? = null
    /**
     * Set only by refreshUser and cleared only when a remote list fetch completes; while it is
     * set, getUser ignores cached entries.
     */
    private var cacheIsDirty = false
    // Set once getUsers has filled the map with the whole list; getUser, initUser and saveUser
    // only add single users to it.
    private var cacheHasAllUsers = false

    companion object {

        //双重校验锁的单例模式
        @Volatile
        private var instance: UserRepository? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from each
         * building a repository.
         */
        fun getInstance(context: Context): UserRepository = instance ?: synchronized(this) {
            val userDao = MyDatabase.getDatabase(context).userDao()
            instance ?: UserRepository(UserRemoteDataSource(), UserLocalDataSource(userDao))
                    .also { instance = it }
        }

    }

    /**
     * Clears the shared instance, so the next getInstance builds a new repository with an empty
     * cache and fresh flags.
     */
    fun destroyInstance() {
        instance = null
    }

    /**
     * Marks the cache as invalid, to force an update the next time data is requested.
     */
    fun refreshUser() {
        cacheIsDirty = true
    }


    /**
     * Caches each user of the local list as it passes, then re-emits the same list.
     */
    private fun getAndCacheLocalUser(): Flowable<List<User>> {
        return localDataSource.getUsers()
                .flatMap { users -> Flowable.fromIterable(users).doOnNext{ user -> cachedUsers!![user.userId] = user }.toList().toFlowable() }
    }

    /**
     * Writes each remote user to the local store and the map; the flags change only when the whole
     * stream completes.
     */
    private fun getAndSaveRemoteUser(): Flowable<List<User>> {
        return remoteDataSource.getUsers()
                .flatMap { users -> Flowable.fromIterable(users).doOnNext { user ->
                    localDataSource.saveUser(user);
                    cachedUsers!![user.userId] = user
                }.toList().toFlowable() }
                .doOnComplete { cacheIsDirty = false; cacheHasAllUsers = true }
    }

    /**
     * Returns null when the map is missing or empty, as well as when the id is absent.
     */
    private fun getCachedUser(id: String) : User? {
        if (cachedUsers != null && !cachedUsers!!.isEmpty()) {
            return cachedUsers!![id]
        } else {
            return null
        }
    }

    /**
     * The local init runs first; a status other than 1 errors the stream with its message and the
     * remote call is never made. Only a remote status of 1 caches the user, but the remote
     * response is passed on either way.
     */
    override fun initUser(
            user: User): Flowable<BaseResponse<Any?>> {
        return localDataSource.initUser(user)
                .flatMap { response ->
                    if (response.status != 1){
                        throw MessageThrowable(response.message ?: "")
                    }
                    remoteDataSource.initUser(user)
                            .map { it ->
                                if(it.status == 1) {
                                    if (cachedUsers == null) {
                                        cachedUsers = LinkedHashMap()
                                    }
                                    cachedUsers!![user.userId] = user
                                }
                                return@map it
                            }
                }
    }

    override fun saveUser(user: User) {
        remoteDataSource.saveUser(user);
        localDataSource.saveUser(user);

        if (cachedUsers == null) {
            cachedUsers = LinkedHashMap()
        }
        cachedUsers!![user.userId] = user
    }

    /**
     * 如果缓存中存在该用户我们从缓存中获取
     */
    override fun getUser(userId: String): Flowable<User?> {
        // An empty id throws at call time rather than as a stream error.
        if (userId.isEmpty()){
            throw TokenThrowable()
        }else{
            val cachedUser = getCachedUser(userId)
            // A cached user with an empty loginName, or any cached user after refreshUser, is
            // reloaded from the local store instead.
            if (cachedUser != null && cachedUser.loginName.length > 0 && !cacheIsDirty){
                return Flowable.just(cachedUser)
            }
        }
        if (cachedUsers == null) {
            cachedUsers = LinkedHashMap()
        }
        return getUserWithIdFromLocalRepository(userId)
    }

    override fun getUsers(): Flowable<List<User>> {
        // Respond immediately with cache if it holds the whole list and is not dirty
        if (cachedUsers != null && cacheHasAllUsers && !cacheIsDirty) {
            return Flowable.fromIterable(cachedUsers!!.values).toList().toFlowable()
        }

        if (cachedUsers == null) {
            cachedUsers = LinkedHashMap()
        }

        val remoteTasks = getAndSaveRemoteUser()
        // When dirty, the local store is skipped and only the remote list is fetched.
        if (cacheIsDirty) {
            return remoteTasks
        } else {
            val localTasks = getAndCacheLocalUser()

            // concat subscribes to the remote source only after the local one completes. Example:
            // local emits [] → filtered out → the remote list is used. If local emits [a] → remote
            // never runs. If both are empty, firstOrError emits an error.
            return Flowable.concat(localTasks, remoteTasks)
                    .filter({ it -> it.size > 0 }).firstOrError().doOnSuccess { cacheHasAllUsers = true }.toFlowable()
        }
    }

    fun getUserWithIdFromLocalRepository(userId: String): Flowable<User?> {
        return localDataSource.getUser(userId)
                .map{
                    // A stored user with an empty loginName is treated as a missing login and
                    // errors with TokenThrowable.
                    if (it.loginName.length == 0) {
                        throw TokenThrowable()
                    }
                    it
                }
                .doOnNext{ cachedUsers!![userId] = it }
    }


    override fun deleteAllUser() {
        remoteDataSource.deleteAllUser()
        localDataSource.deleteAllUser()
        if (cachedUsers == null) {
            cachedUsers = LinkedHashMap()
        }
        cachedUsers!!.clear()
    }

    override fun updateUser(user: User): Observable<BaseResponse<Any?>> {
        // A null or empty userId returns an error without contacting either source.
        if(TextUtils.isEmpty(user.userId)) {
            return Observable.error(ErrorThrowable("更新用户信息时候，userId传入了空字符串或者null"))
        }
        return remoteDataSource.updateUser(user)
                .subscribeOn(Schedulers.io())
                .flatMap{ response ->
                    if (response.status != 1) {
                        throw MessageThrowable(response.message ?: "网络错误")
                    }
                    // The map is updated only after a remote status of 1, before the local update
                    // is subscribed.
                    cachedUsers?.put(user.userId, user)
                    localDataSource.updateUser(user).subscribeOn(Schedulers.io())
                }
    }

    override fun deleteUser(userId: String) {
        remoteDataSource.deleteUser(userId)
        localDataSource.deleteUser(userId)
        cachedUsers?.remove(userId)
    }

}
