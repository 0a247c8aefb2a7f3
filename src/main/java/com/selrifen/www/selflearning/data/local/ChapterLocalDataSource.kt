package com.selrifen.www.selflearning.data.local

import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.db.dao.UserDao
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Flowable

class ChapterLocalDataSource(private val userDao: UserDao) {

    /**
     * The chapters stored for this user and class, read once. Emits nothing and completes when none
     * are stored, so the server is asked next.
     */
    fun getChapterList(userId: String, classId: String): Flowable<ChapterResponseData> {
        return userDao.getChaptersByUserAndClass(userId, classId)
                .firstElement()
                .filter { it.isNotEmpty() }
                .map { chapters ->
                    ChapterResponseData().apply {
                        resultData = ArrayList(chapters)
                        userLastTextBookCode = PreferenceStore.getInstance().getStringOrNull("userLastTextBookCode")
                    }
                }
                .toFlowable()
    }

    fun saveChapterList(chapterList: List<Chapter>) {
        userDao.insertChapters(chapterList)
    }
}
