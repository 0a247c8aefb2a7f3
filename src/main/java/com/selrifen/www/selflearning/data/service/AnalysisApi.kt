package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.AnalysisResponseData
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.bean.request.TermStatistics

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.POST

interface AnalysisApi {
    /**
     * 获取目标掌握情况
     */
    @POST("selfLearning/alApi/getTargetMastery")
    fun getTargetMastery(@Body params: Map<String, String?>): Observable<BaseResponse<MutableMap<String, Any>>>

    /**
     * Each ranking entry comes back as a string-to-string map.
     */
    @POST("selfLearning/alApi/getRanking")
    fun getRanking(@Body params: HashMap<String, String>): Observable<BaseResponse<List<Map<String, String>>>>

    /**
     * 获取教材掌握情况
     */
    @POST("selfLearning/alApi/getTextbookMastery")
    fun getTextbookMastery(@Body params: HashMap<String, String>): Observable<BaseResponse<AnalysisResponseData>>

    /**
     * Same endpoint as getTextbookMastery; only the reply is parsed differently, as
     * ChapterResponseData.
     */
    @POST("selfLearning/alApi/getTextbookMastery")
    fun getChapterMastery(@Body params: HashMap<String, String>): Observable<BaseResponse<ChapterResponseData>>
    /**
     * The open terms; the current one has isDefault 1. The body is an empty JSON object.
     */
    @POST("selfLearning/alApi/getSemesterList")
    fun getSemesterList(@Body params: Map<String, String> = HashMap()): Observable<BaseResponse<TermData>>

    /**
     * A student's figures for one term: {studentId, classId, beginTime, endTime}.
     */
    @POST("selfLearning/alApi/getTermStatistics")
    fun getTermStatistics(@Body params: Map<String, String>): Observable<BaseResponse<TermStatistics>>

    /**
     * Goal counts by mastery path per chapter code: {userId, classId, beginTime, endTime, bcCode}, bcCode
     * being the chapter codes joined with ",".
     */
    @POST("selfLearning/alApi/getChapterStatistics")
    fun getChapterStatistics(@Body params: Map<String, String>): Observable<BaseResponse<Map<String, Map<String, String>>>>

    /**
     * How far the user has learned the chapters of the current term's book: {userId, classId}.
     */
    @POST("selfLearning/alApi/getChapterLearnedSituation")
    fun getChapterLearnedSituation(@Body params: Map<String, String>): Observable<BaseResponse<ChapterResponseData>>

    /**
     * Questions, time and goals this term and in total: {userId, classId, semesterKey}.
     */
    @POST("selfLearning/alApi/getMyGrowthData")
    fun getMyGrowthData(@Body params: Map<String, String>): Observable<BaseResponse<Map<String, String>>>
}
