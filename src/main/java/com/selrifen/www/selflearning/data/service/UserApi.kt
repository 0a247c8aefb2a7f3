package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.LoginData
import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.User

import io.reactivex.j
import io.reactivex.z

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 用户
 */
interface UserApi {
    /**
     * 初始化账号
     */
    @POST("selfLearning/alApi/init")
    fun initAccount(@Body params: HashMap<String, String>): z<BaseResponse<Any>>


    /**
     * 重置密码
     */
    @POST("selfLearning/alApi/resetPassword")
    fun resetPassword(@Body params: HashMap<String, String>): z<BaseResponse<Any>>

    /**
     * 查看所有班级
     */
    @POST("selfLearning/alApi/listAllClass")
    fun listAllClasses(@Body params: HashMap<String, String>): j<BaseResponse<SchoolData>>

    /**
     *发送短信
     */
    @POST("selfLearning/alApi/sendSMS")
    fun sendSms(@Body params: HashMap<String, String>): z<BaseResponse<Any>>

    /**
     * 登录
     */
    @POST("selfLearning/alApi/login")
    fun login(@Body params: HashMap<String, String>): z<BaseResponse<LoginData>>

    /**
     *验证短信验证码
     */
    @POST("selfLearning/alApi/checkSMS")
    fun checkSms(@Body params: HashMap<String, String>): z<BaseResponse<Any>>


    /**
     *发送短信并校验手机号
     */
    @POST("selfLearning/alApi/sendSMSCheckMobile")
    fun sendSmsCheckMobile(@Body params: HashMap<String, String>): z<BaseResponse<Any>>

    /**
     * 初始化用户信息
     */
    @POST("selfLearning/alApi/init")
    fun initUser(@Body user: User): j<BaseResponse<Any>>


    /**
     * 更新用户信息
     */
    @POST("selfLearning/alApi/updateUserInfo")
    fun updateUserInfo(@Body user: User): z<BaseResponse<Any>>
}
