package com.selrifen.www.selflearning.data.source

import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import io.reactivex.Flowable
import io.reactivex.Observable

/**
 * The chapters of a user's class, and per-chapter goal counts for a time window.
 */
interface ChapterDataSource {
    fun getChapterList(userId: String, classId: String): Flowable<ChapterResponseData>

    fun saveChapterList(chapterList: List<Chapter>)

    fun getChapterStatistics(classId: String, beginTime: String, endTime: String, vararg bcCode: String): Observable<Map<String, Map<String, String>>>
}
