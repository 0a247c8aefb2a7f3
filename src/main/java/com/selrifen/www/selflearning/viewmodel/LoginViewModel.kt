package com.selrifen.www.selflearning.viewmodel

import androidx.lifecycle.ViewModel
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.LoginData
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.network.service.UserApi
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
                .subscribeOn(io.reactivex.w0.b_2.b())
                .observeOn(io.reactivex.w0.b_2.c())
                .doOnNext { response ->
                    val data = response.data
                    if (data != null) {
                        val user = data.alUser
                        if (user != null) {
                            userRepository.invalidateCache()
                            userRepository.cacheUser(user)
                            PreferenceStore.instance.putString("currentUser", user.userId)
                            PreferenceStore.instance.putString("password", password)
                        }
                        val token = data.token
                        if (token != null) {
                            PreferenceStore.instance.putString("token", token)
                        }
                    }
                }
    }
}
