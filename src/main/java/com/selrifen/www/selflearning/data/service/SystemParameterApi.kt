/*
 * Retrofit declaration of one POST endpoint that takes a string map as body and emits system
 * parameters as a string-keyed HashMap in BaseResponse.
 */
package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.POST

interface SystemParameterApi {
    //获取参数列表
    @POST("selfLearning/alApi/getSystemParameter")
    fun getSystemParameter(@Body params : Map<String,String>) : Observable<BaseResponse<HashMap<String,String>>>
}
