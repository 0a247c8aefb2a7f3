/*
 * Retrofit declarations for the task endpoints. They cover listing teacher tasks and exams, saving
 * three kinds of task from a CreateTaskParam, and reading per-task statistics, study trees and
 * knowledge points. Each method makes one POST to a path relative to the Retrofit base URL and
 * returns an Observable, and the request is sent only when that Observable is subscribed. Every
 * response is wrapped in BaseResponse, and most request bodies are plain string maps whose keys
 * the caller must supply.
 */
package com.selrifen.www.selflearning.data.service

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskDetailData
import com.selrifen.www.selflearning.data.bean.TaskReportData
import com.selrifen.www.selflearning.data.bean.TaskResponse
import com.selrifen.www.selflearning.data.bean.TaskStatisticsResponse
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Several methods share a response type but not a path, such as listTaskVersion2 and
 * listTaskVersion3, or getNewTaskList and getNewListTask. Swapping one for the other still
 * compiles but calls a different endpoint.
 */
interface TaskApi {
    /***查看老师任务*/
    @POST("selfLearning/alApi/newTaskList")
    fun getNewTaskList(@Body params: Map<String, String>): Observable<BaseResponse<TaskResponse>>

    /**保存任务*/
    @POST("selfLearning/alApi/saveDeficienciesTask")
    fun saveDeficienciesTask(@Body param: CreateTaskParam): Observable<BaseResponse<Map<String, String>>>

    /**检验统计情况*/
    @POST("selfLearning/alApi/getTaskStudyTree")
    fun getTaskStudyTree(@Body params: Map<String, String>): Observable<BaseResponse<TaskReportData>>

    /**保存任务*/
    @POST("selfLearning/alApi/saveYuxiTask")
    fun saveYuxiTask(@Body param: CreateTaskParam): Observable<BaseResponse<Map<String, String>>>

    /**保存任务*/
    @POST("selfLearning/alApi/saveMineTask")
    fun saveMineTask(@Body param: CreateTaskParam): Observable<BaseResponse<Map<String, String>>>

    /**
     * Emits one string map per row, and the keys come from the server response, not from anything
     * in this interface.
     */
    @POST("selfLearning/alApi/showTaskStudentObjectMaster")
    fun showTaskStudentObjectMaster(@Body params: Map<String, String>): Observable<BaseResponse<MutableList<Map<String,String>>>>

    //查看任务
    @POST("selfLearning/alApi/newListTask")
    fun getNewListTask(@Body params: Map<String, String>): Observable<BaseResponse<TaskResponse>>

    //考试列表
    @POST("selfLearning/alApi/listExam")
    fun listExam(@Body params: Map<String, String>): Observable<BaseResponse<MutableMap<String,MutableList<Task>>>>


    //查看老师任务3.0
    @POST("selfLearning/alApi/listTask3_0")
    fun listTaskVersion3(@Body params: Map<String, String>): Observable<BaseResponse<MutableMap<String,MutableList<Task>>>>

    //查看老师任务
    @POST("selfLearning/alApi/listTask2_0")
    fun listTaskVersion2(@Body params: Map<String, String>): Observable<BaseResponse<MutableMap<String,MutableList<Task>>>>

    /**
     * The path spells YUXI in capitals while the Kotlin name uses Yuxi; the path string alone
     * decides which endpoint is called.
     */
    @POST("selfLearning/alApi/showYUXIUserTime")
    fun showYuxiUserTime(@Body params: Map<String, String>): Observable<BaseResponse<MutableMap<String,String>>>

    /**
     * Like showTaskStudentObjectMaster, this returns a list of string maps whose keys are set by
     * the server.
     */
    @POST("selfLearning/alApi/showYUXIItemResult")
    fun showYuxiItemResult(@Body params: Map<String, String>): Observable<BaseResponse<MutableList<Map<String,String>>>>

    /**检验统计情况*/
    @POST("selfLearning/alApi/showTaskStudentLearning")
    fun showTaskStudentLearning(@Body params: Map<String, String>): Observable<BaseResponse<TaskStatisticsResponse>>

    /**检验统计情况*/
    @POST("selfLearning/alApi/showTaskStudentLearningEffect")
    fun showTaskStudentLearningEffect(@Body params: Map<String, String>): Observable<BaseResponse<MutableMap<String,String>>>


    //根据任务ID获取所有知识点
    @POST("selfLearning/alApi/getObjItemByTaskId")
    fun getObjItemByTaskId(@Body params: Map<String, String>): Observable<BaseResponse<TaskDetailData>>

    //获取知识点未完成人数
    @POST("selfLearning/alApi/getDeficienciesObjCnt")
    fun getDeficienciesObjCnt(@Body params: Map<String, String>): Observable<BaseResponse<Map<String,String>>>

    /**
     * The tasks of the term shown on the home page: {userId, classId, semesterKey}.
     */
    @POST("selfLearning/alApi/getTaskList")
    fun getTaskList(@Body params: Map<String, String>): Observable<BaseResponse<TaskResponse>>
}
