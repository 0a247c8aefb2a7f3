/*
 * Retrofit declaration of one POST with no request body that emits the newest app version info
 * wrapped in BaseResponse.
 */
package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.AppVersion
import com.selrifen.www.selflearning.data.bean.BaseResponse

import io.reactivex.Observable

import retrofit2.http.POST

/**
 * 获取版本信息
 */
interface AppVersionApi {
    @POST("selfLearning/alApi/getNewAppInfo")
    fun getNewAppInfo() : Observable<BaseResponse<AppVersion>>
}
