/*
 * Caches the term list from TermRemoteDataSource in one process-wide instance and derives the
 * current term from it: the first term whose isDefault is 1, along with its semesterKey. The
 * getCurrent methods answer from memory when the cache is clean and holds a default term.
 * Otherwise they mark the cache dirty and go through getTermData, whose remote map step replaces
 * the cache and clears isDirty. Chapter, growth and task lookups pass straight to the remote
 * source and are not cached.
 */
package com.selrifen.www.selflearning.repository

import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.bean.TaskResponse
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.remote.TermRemoteDataSource
import com.selrifen.www.selflearning.data.source.TermDataSource
import com.selrifen.www.selflearning.throwable.MessageThrowable
import io.reactivex.Observable
import io.reactivex.functions.Function

class TermDataRepository private constructor(private val termRemoteDataSource: TermRemoteDataSource): TermDataSource {
    private var cache: ArrayList<TermData.Term> = ArrayList()
    /**
     * Set by needRefresh to force the next getTermData call to go remote; only a successful remote
     * emission resets it to false.
     */
    private var isDirty = false

    companion object {
        @Volatile
        private var INSTANCE: TermDataRepository? = null
        fun getInstance(): TermDataRepository {
            // Double-checked locking: the volatile read skips the lock once INSTANCE is set, and
            // the second check inside the lock stops two threads from each building a repository.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: TermDataRepository(TermRemoteDataSource()).also { INSTANCE = it }
            }
        }
    }

    override fun getCurrentTermKey(): Observable<String> {
        // The current term is the cached one flagged as default
        if (!isDirty && cache.isNotEmpty()) {
            val current = cache.firstOrNull { it.isDefault == 1 }
            if (current != null) {
                return Observable.just(current.semesterKey)
            }
        }
        // Reached when the cache is dirty, empty or has no default term; marking it dirty makes
        // getTermData refetch instead of handing back the same list that just failed the lookup.
        needRefresh()
        return getTermData().map(SemesterKeyMapper())
    }

    override fun getCurrentTerm(): Observable<TermData.Term> {
        if (!isDirty && cache.isNotEmpty()) {
            val current = cache.firstOrNull { it.isDefault == 1 }
            if (current != null) {
                return Observable.just(current)
            }
        }
        needRefresh()
        return getTermData().map(CurrentTermMapper())
    }

    fun needRefresh() {
        isDirty = true
    }

    override fun getTermData(): Observable<ArrayList<TermData.Term>> {
        if (!isDirty && cache.isNotEmpty()) {
            // Emits the cached list object itself, so callers share that list with the repository.
            return Observable.just(cache)
        }
        return termRemoteDataSource.getTermData()
                .map(object : Function<ArrayList<TermData.Term>, ArrayList<TermData.Term>> {
                    override fun apply(t: ArrayList<TermData.Term>): ArrayList<TermData.Term> {
                        // Runs once per remote emission, so the cache and the flag change only
                        // after the remote call succeeds; a failed call leaves isDirty as it was.
                        isDirty = false
                        cache = t
                        return cache
                    }
                })
    }

    fun getChapterLearnedSituation(classId: String): Observable<BaseResponse<ChapterResponseData>> =
            termRemoteDataSource.getChapterLearnedSituation(classId)

    fun getMyGrowthData(semesterKey: String, classId: String): Observable<BaseResponse<Map<String, String>>> =
            termRemoteDataSource.getMyGrowthData(semesterKey, classId)

    fun getTaskList(semesterKey: String, classId: String): Observable<BaseResponse<TaskResponse>> =
            termRemoteDataSource.getTaskList(semesterKey, classId)

    private class CurrentTermMapper : Function<ArrayList<TermData.Term>, TermData.Term> {
        override fun apply(t: ArrayList<TermData.Term>): TermData.Term {
            // If several terms have isDefault 1, the first in list order wins; if none does,
            // MessageThrowable is thrown and reaches subscribers as an onError.
            return t.firstOrNull {
                it.isDefault == 1
            } ?: throw MessageThrowable("没有当前学期数据")
        }
    }

    private class SemesterKeyMapper : Function<ArrayList<TermData.Term>, String> {
        override fun apply(t: ArrayList<TermData.Term>): String {
            val term = t.firstOrNull {
                it.isDefault == 1
            } ?: throw MessageThrowable("没有当前学期数据")
            return term.semesterKey
        }
    }
}
