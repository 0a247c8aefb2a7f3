/*
 * Builds form maps for the analysis API and adapts its replies. The chapter list turns a reply
 * without data into an error, while the statistics call turns one into an empty map. Neither
 * stream picks a scheduler here.
 */
package com.selrifen.www.selflearning.data.remote

import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable

class ChapterRemoteDataSource {

    /**
     * The chapter tree with the user's mastery of each chapter, from the textbook mastery call.
     */
    fun getChapterList(userId: String, classId: String): Flowable<ChapterResponseData> {
        val map = HashMap<String, String>()
        map["userId"] = userId
        map["classId"] = classId
        // A reply without data becomes a MessageThrowable carrying the text to show, so it reaches
        // the caller's error path; BUFFER keeps every emitted item if downstream is slower.
        return HttpService.createService(AnalysisApi::class.java).getChapterMastery(map)
                .map { it.data ?: throw MessageThrowable("没有章节数据") }
                .toFlowable(BackpressureStrategy.BUFFER)
    }

    /**
     * Goal counts by mastery path for each chapter code, within beginTime..endTime. The codes are
     * sent joined with ",".
     */
    fun getChapterStatistics(classId: String, beginTime: String, endTime: String, vararg bcCode: String): Observable<Map<String, Map<String, String>>> {
        val map = HashMap<String, String>()
        // userId comes from the stored current user rather than a parameter; with none stored an
        // empty string is sent.
        map["userId"] = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        map["classId"] = classId
        map["beginTime"] = beginTime
        map["endTime"] = endTime
        // Two codes "010101" and "010102" are sent as "010101,010102"; with no codes the value is
        // an empty string.
        map["bcCode"] = bcCode.joinToString(",")
        // Missing data gives an empty map, so the caller sees no counts instead of an error.
        return HttpService.createService(AnalysisApi::class.java).getChapterStatistics(map)
                .map { it.data ?: HashMap<String, Map<String, String>>() }
    }
}
