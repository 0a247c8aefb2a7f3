/*
 * Requests term-related data from the server: the semester list, a class's chapter progress, and
 * the user's growth figures and task list. The chapter, growth and task requests build their query
 * map with termParams, which ties each request to the user in currentUser and the given class.
 * Apart from the semester list, responses are handed back still wrapped in BaseResponse for
 * callers to check. The current term and its key are not fetched remotely, and those calls
 * complete without emitting.
 */
package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.bean.TaskResponse
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.source.TermDataSource
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Observable

class TermRemoteDataSource : TermDataSource {
    override fun getTermData(): Observable<ArrayList<TermData.Term>> {
        val termsObservable = HttpService.createService(AnalysisApi::class.java).getSemesterList()
        return termsObservable.map { it.data?.semesterList }
    }

    override fun getCurrentTerm(): Observable<TermData.Term> {
        return Observable.empty()
    }


    override fun getCurrentTermKey(): Observable<String> {
        return Observable.empty()
    }

    fun getChapterLearnedSituation(classId: String): Observable<BaseResponse<ChapterResponseData>> {
        // The empty semesterKey makes termParams leave that key out, so the query carries only
        // userId and classId.
        return HttpService.createService(AnalysisApi::class.java).getChapterLearnedSituation(termParams("", classId))
    }

    fun getMyGrowthData(semesterKey: String, classId: String): Observable<BaseResponse<Map<String, String>>> {
        return HttpService.createService(AnalysisApi::class.java).getMyGrowthData(termParams(semesterKey, classId))
    }

    fun getTaskList(semesterKey: String, classId: String): Observable<BaseResponse<TaskResponse>> {
        return HttpService.createService(TaskApi::class.java).getTaskList(termParams(semesterKey, classId))
    }

    // The logged-in user (currentUser) in the given class, and the term when one is given.
    private fun termParams(semesterKey: String, classId: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        // A missing user becomes an empty string, so every value in the map is non-null.
        map["userId"] = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        map["classId"] = classId
        // For example, termParams("", "c1") gives {userId, classId=c1}, while termParams("s1",
        // "c1") also adds semesterKey=s1.
        if (semesterKey.isNotEmpty()) {
            map["semesterKey"] = semesterKey
        }
        return map
    }
}
