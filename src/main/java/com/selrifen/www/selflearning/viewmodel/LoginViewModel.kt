/*
 * Logs in by sending the login name and password as a map to UserApi.login on the IO scheduler.
 * Before subscribers get the response, doOnNext stores the returned user, the current user id, the
 * password and the token. Nothing runs until the returned Observable is subscribed.
 */
package com.selrifen.www.selflearning.viewmodel

import androidx.lifecycle.ViewModel
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.LoginData
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Observable
import java.util.HashMap

class LoginViewModel(private val userRepository: UserRepository): ViewModel() {
    var name: String? =null
    fun login(loginName: String, password: String): Observable<BaseResponse<LoginData>> {
        val loginObj = HttpService.createService(UserApi::class.java)
        val map = HashMap<String, String>()
        map["loginName"] = loginName
        map["password"] = password
        return loginObj.login(map)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.newThread())
                .doOnNext { response ->
                    val data = response.data
                    if (data != null) {
                        val user = data.alUser
                        if (user != null) {
                            userRepository.refreshUser()
                            userRepository.saveUser(user)
                            // Each value is written only when present. A response without a user
                            // leaves the old currentUser and password entries, and one without a
                            // token leaves the old token.
                            PreferenceStore.getInstance().putString("currentUser", user.userId)
                            PreferenceStore.getInstance().putString("password", password)
                        }
                        val token = data.token
                        if (token != null) {
                            PreferenceStore.getInstance().putString("token", token)
                        }
                    }
                }
    }
}
