/*
 * Turns each class emitted upstream into a request for that class's report on one task, so it can
 * serve as a flatMap step in an RxJava chain. The user and task are fixed at construction and
 * shared by every class handled, and each request subscribes on the io scheduler.
 */
package com.selrifen.www.selflearning.module.homework

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskReportData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Observable
import java.util.HashMap

/** 获取某班级某次作业的报告
 *  */

internal class ClassReportFetcher(private val user: User?, private val task: Task?) : Function<SchoolClass, Observable<BaseResponse<TaskReportData>>> {

    override fun apply(schoolClass: SchoolClass): Observable<BaseResponse<TaskReportData>> {
        // A null user, task or id becomes an empty string instead of a dropped key, so all three
        // keys are always sent.
        val param: MutableMap<String, String> = HashMap()
        param["userId"] = user?.userId ?: ""
        param["classId"] = schoolClass.classId ?: ""
        param["taskId"] = task?.enginTaskId ?: ""
        return HttpService
                .createService(TaskApi::class.java)
                .getTaskStudyTree(param)
                .subscribeOn(Schedulers.io())
    }

}
