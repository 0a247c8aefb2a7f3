/*
 * Serves a class's chapter list and chapter statistics by combining a local and a remote source
 * behind ChapterDataSource, as one shared instance. A chapter list read emits the local result
 * first and then the remote one. Each remote result has every chapter stamped with the requested
 * userId and classId and the stored userLastTextBookCode preference, and is written to the local
 * source before it is emitted. Statistics pass through an in-memory map: a new
 * classId/beginTime/endTime key gets an empty entry that the remote result fills, while a known
 * key emits the cached map first and then the refreshed one.
 */
package com.selrifen.www.selflearning.repository

import android.content.Context
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.local.ChapterLocalDataSource
import com.selrifen.www.selflearning.data.remote.ChapterRemoteDataSource
import com.selrifen.www.selflearning.data.source.ChapterDataSource
import com.selrifen.www.selflearning.db.MyDatabase
import com.selrifen.www.selflearning.util.PreferenceStore
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

internal class ChapterRepository
/**
 * Prevent direct instantiation.
 */
private constructor(
        private val mRemoteDataSource: ChapterRemoteDataSource,
        private val mLocalDataSource: ChapterLocalDataSource
) : ChapterDataSource {

    // Statistics cache keyed by classId, beginTime and endTime joined with "_"; bcCode is not part
    // of the key, so requests for other codes of the same class and window merge into one entry.
    private val cache: HashMap<String, HashMap<String, Map<String, String>>> = HashMap()

    private var isDirty = false

    // Dropping every key sends the next getChapterStatistics call for any window down the
    // first-request path, which makes only the remote request.
    fun clearStatisticsCache(){
        cache.clear()
    }

    // Runs the remote request on the io scheduler. Before emitting, it stamps the response and
    // saves it, so the local source already holds the rows when a subscriber receives them.
    fun getRemoteChapterList(userId: String, classId: String): Flowable<ChapterResponseData> {
        return mRemoteDataSource.getChapterList(userId, classId)
                .subscribeOn(Schedulers.io())
                .map(
                        object : Function<ChapterResponseData, ChapterResponseData> {
                            override fun apply(it: ChapterResponseData): ChapterResponseData {
                                it.userLastTextBookCode = PreferenceStore.getInstance().getStringOrNull("userLastTextBookCode")
                                it.resultData?.forEach {
                                    it.userId = userId
                                    it.classId = classId
                                }
                                // With a null resultData, an empty list is saved rather than the
                                // step being skipped.
                                saveChapterList(it.resultData.orEmpty())
                                return it
                            }
                        }
        )
    }

    fun getLocalChapterList(userId: String, classId: String): Flowable<ChapterResponseData> {
        return mLocalDataSource.getChapterList(userId, classId)
                .subscribeOn(Schedulers.io())
    }


    // concatWith subscribes to the remote source only after the local Flowable completes. If the
    // local read never completes, no remote request is made.
    override fun getChapterList(userId: String, classId: String): Flowable<ChapterResponseData> {


        return mLocalDataSource.getChapterList(userId, classId)
                .subscribeOn(Schedulers.io())
                .concatWith(
                        mRemoteDataSource.getChapterList(userId, classId)
                                .map(
                                        object : Function<ChapterResponseData, ChapterResponseData> {
                                            override fun apply(it: ChapterResponseData): ChapterResponseData {
                                                it.userLastTextBookCode = PreferenceStore.getInstance().getStringOrNull("userLastTextBookCode")
                                                it.resultData?.forEach {
                                                    it.userId = userId
                                                    it.classId = classId
                                                }
                                                saveChapterList(it.resultData.orEmpty())
                                                return it
                                            }
                                        }
                                )
                )
    }

    override fun saveChapterList(chapterList: List<Chapter>) {
        mLocalDataSource.saveChapterList(chapterList)
    }

    // With key "c1_b_e", the first call returns the empty entry once the remote data has been
    // merged into it. A second call emits the cached map, then the same map after the new remote
    // values have been merged in.
    override fun getChapterStatistics(classId: String, beginTime: String, endTime: String, vararg bcCode: String): Observable<Map<String, Map<String, String>>> {
        //使用缓存
        val map = cache.get(classId+"_"+beginTime+"_"+endTime)
        if (map==null){
            // The entry is stored before the remote request finishes. A call that overlaps the
            // first one, or follows a failed one, therefore takes the concat path and emits an
            // empty map first.
            cache[classId+"_"+beginTime+"_"+endTime]= HashMap()
            return mRemoteDataSource.getChapterStatistics(classId, beginTime, endTime, *bcCode)
                    .flatMap { remoteMap ->
                        val cachedMap = cache[classId+"_"+beginTime+"_"+endTime]
                        cachedMap?.putAll(remoteMap)
                        Observable.just(cachedMap)
                    }
        }

        //use cache data first
        return Observable.concat(Observable.just(map), mRemoteDataSource.getChapterStatistics(classId, beginTime, endTime, *bcCode)
                .flatMap { remoteMap ->
                    //use remote data refresh map data
                    val cachedMap = cache[classId+"_"+beginTime+"_"+endTime]
                    // putAll overwrites only the keys the remote source returns; keys it leaves
                    // out keep their earlier values. The emitted map is the shared cache instance,
                    // not a copy.
                    cachedMap?.putAll(remoteMap)
                    Observable.just(cachedMap)
                })
    }

    companion object {

        @Volatile  private var instance: ChapterRepository? = null

        /**
         * Uses double-checked locking on the volatile field. The context is used only when the
         * first instance is built and is ignored afterwards.
         */
        fun getInstance(context: Context): ChapterRepository {
            return instance ?: synchronized(this) {
                instance ?: ChapterRepository(ChapterRemoteDataSource(), ChapterLocalDataSource(MyDatabase.getDatabase(context).userDao()))
                        .also { instance = it }
            }
        }
    }
}
