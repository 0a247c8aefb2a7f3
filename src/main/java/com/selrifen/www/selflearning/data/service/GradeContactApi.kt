/*
 * Retrofit declaration of one POST endpoint that sends a caller-built string map as the request
 * body and emits a BaseResponse wrapping a ClassMember.
 */
package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ClassMember

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.POST

interface GradeContactApi {
    //获取年级接触
    @POST("selfLearning/alApi/getGradeContact")
    fun getGradeContact(@Body params : HashMap<String,String>) : Observable<BaseResponse<ClassMember>>
}
