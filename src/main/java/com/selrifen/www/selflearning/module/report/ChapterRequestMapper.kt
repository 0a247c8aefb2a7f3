/*
 * Serves as an RxJava Function, for example in flatMap, that turns a selected SchoolClass into the
 * chapter mastery request. It is a stateless object, so one instance serves every stream.
 */
package com.selrifen.www.selflearning.module.report

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * Requests the chapter tree with the user's mastery for the selected class.
 */
object ChapterRequestMapper : Function<SchoolClass, ObservableSource<BaseResponse<ChapterResponseData>>> {
    override fun apply(schoolClass: SchoolClass): ObservableSource<BaseResponse<ChapterResponseData>> {
        val params = HashMap<String, String>()
        // A missing current user or class id is sent as an empty string, so both keys are always
        // in the request.
        params["userId"] = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        params["classId"] = schoolClass.classId ?: ""
        return HttpService.createService(AnalysisApi::class.java).getChapterMastery(params)
    }
}
