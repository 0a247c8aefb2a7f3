package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.LoginData
import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.User

import io.reactivex.Flowable
import io.reactivex.Observable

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
    fun initAccount(@Body params: HashMap<String, String>): Observable<BaseResponse<Any>>


    /**
     * 重置密码
     */
    @POST("selfLearning/alApi/resetPassword")
    fun resetPassword(@Body params: HashMap<String, String>): Observable<BaseResponse<Any>>

    /**
     * 查看所有班级
     */
    @POST("selfLearning/alApi/listAllClass")
    fun listAllClasses(@Body params: HashMap<String, String>): Flowable<BaseResponse<SchoolData>>

    /**
     *发送短信
     */
    @POST("selfLearning/alApi/sendSMS")
    fun sendSms(@Body params: HashMap<String, String>): Observable<BaseResponse<Any>>

    /**
     * 登录
     */
    @POST("selfLearning/alApi/login")
    fun login(@Body params: Map<String, String?>): Observable<BaseResponse<LoginData>>

    /**
     *验证短信验证码
     */
    @POST("selfLearning/alApi/checkSMS")
    fun checkSms(@Body params: HashMap<String, String>): Observable<BaseResponse<Any>>


    /**
     *发送短信并校验手机号
     */
    @POST("selfLearning/alApi/sendSMSCheckMobile")
    fun sendSmsCheckMobile(@Body params: Map<String, String?>): Observable<BaseResponse<Any>>

    /**
     * 初始化用户信息
     */
    @POST("selfLearning/alApi/init")
    fun initUser(@Body user: User): Flowable<BaseResponse<Any?>>


    /**
     * 更新用户信息
     */
    @POST("selfLearning/alApi/updateUserInfo")
    fun updateUserInfo(@Body user: User): Observable<BaseResponse<Any?>>

    /**
     * The user's schools, each with the user's classes there: {userId}.
     */
    @POST("selfLearning/alApi/getUserClasses")
    fun getUserClasses(@Body params: HashMap<String, String>): Observable<BaseResponse<ArrayList<UserClass>>>

    /**
     * Makes a class the token user's default: {classId, schoolId}; data is the user's student number
     * in that class.
     */
    @POST("selfLearning/alApi/setDefaultClass")
    fun setDefaultClass(@Body params: HashMap<String, String>): Observable<BaseResponse<String>>

    /**
     * Changes the token user's password: {originalPwd, newPwd}, both encrypted.
     */
    @POST("selfLearning/alApi/editPassword")
    fun editPassword(@Body params: HashMap<String, String>): Observable<BaseResponse<Any>>
}
