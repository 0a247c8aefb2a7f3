package com.selrifen.www.selflearning.remote.api

import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData

import io.reactivex.j
import io.reactivex.z

interface ChapterApi {

    fun saveChapters(chapters: List<Chapter>)

    fun fetchChapters(subjectId: String, matchId: String): j<ChapterResponseData>

    /**
     * chapterId is vararg, so one call can pass any number of chapter ids, including none.
     */
    fun fetchChapterProgress(userId: String, classId: String,
                             subjectId: String, vararg chapterId: String): z<Map<String, Map<String, String>>>
}
