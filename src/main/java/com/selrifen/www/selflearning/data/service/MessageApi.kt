package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Message
import com.selrifen.www.selflearning.data.bean.MyMessageData

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * 消息
 */
interface MessageApi {
    //消息列表
    @POST("selfLearning/alApi/getMessage")
    fun getMessages(@Body params : Map<String,String>) : Observable<BaseResponse<MutableList<Message>>>

    //获取初始消息
    @POST("selfLearning/alApi/getInitMessage")
    fun getInitMessage(@Body params : Map<String,String?>) : Observable<BaseResponse<MyMessageData>>

    //获取消息已读状态
    @POST("selfLearning/alApi/getMessageReadStatus")
    fun getMessageReadStatus(@Body params : Map<String,String>) : Observable<BaseResponse<Map<String,String>>>

    //获取邀请学校状态
    @POST("selfLearning/alApi/getInvitationSchoolStatus")
    fun getInvitationSchoolStatus(@Body params : Map<String,String>) : Observable<BaseResponse<Map<String,String>>>

    //更新邀请学校状态
    @POST("selfLearning/alApi/updateInvitationSchoolStatus")
    fun updateInvitationSchoolStatus(@Body params : Map<String,String>) : Observable<BaseResponse<Any>>
}
