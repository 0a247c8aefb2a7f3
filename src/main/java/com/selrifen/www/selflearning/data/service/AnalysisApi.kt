package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.AnalysisResponseData
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ChapterResponseData

import io.reactivex.z

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.POST

interface AnalysisApi {
    /**
     * 获取目标掌握情况
     */
    @POST("selfLearning/alApi/getTargetMastery")
    fun getTargetMastery(@Body params: HashMap<String, String>): z<BaseResponse<Map<String, Any>>>

    /**
     * Each ranking entry comes back as a string-to-string map.
     */
    @POST("selfLearning/alApi/getRanking")
    fun getRanking(@Body params: HashMap<String, String>): z<BaseResponse<List<Map<String, String>>>>

    /**
     * 获取教材掌握情况
     */
    @POST("selfLearning/alApi/getTextbookMastery")
    fun getTextbookMastery(@Body params: HashMap<String, String>): z<BaseResponse<AnalysisResponseData>>

    /**
     * Same endpoint as getTextbookMastery; only the reply is parsed differently, as
     * ChapterResponseData.
     */
    @POST("selfLearning/alApi/getTextbookMastery")
    fun getChapterMastery(@Body params: HashMap<String, String>): z<BaseResponse<ChapterResponseData>>
}
