/*
 * Declares chapter operations: saving a chapter list, streaming chapter data for a subject and
 * match id, and observing progress for any number of chapter ids.
 */
package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData

import io.reactivex.Flowable
import io.reactivex.Observable

interface ChapterApi {

    fun saveChapters(chapters: List<Chapter>)

    fun fetchChapters(subjectId: String, matchId: String): Flowable<ChapterResponseData>

    fun fetchChapterProgress(userId: String, classId: String,
                             subjectId: String, vararg chapterId: String): Observable<Map<String, Map<String, String>>>
}
