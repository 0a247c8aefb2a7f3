/*
 * Provides school grade and class data as one shared instance that wraps a local and a remote
 * SchoolDataSource. Reads of grades and classes emit the local result first and then the remote
 * one. Grade and class saves go only to the local source.
 */
package com.selrifen.www.selflearning.repository

import android.content.Context
import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import com.selrifen.www.selflearning.data.local.SchoolLocalDataSource
import com.selrifen.www.selflearning.data.remote.SchoolRemoteDataSource
import com.selrifen.www.selflearning.data.source.SchoolDataSource
import com.selrifen.www.selflearning.db.MyDatabase
import io.reactivex.Flowable
import io.reactivex.functions.Consumer

internal class SchoolRepository private constructor(
        private var mSchoolRemoteDataSource: SchoolDataSource,
        private var mSchoolLocalDataSource: SchoolDataSource) : SchoolDataSource{

    override fun getClassList(schoolId: String): Flowable<List<SchoolClass>> {
        TODO("not implemented")
    }

    override fun getSchoolGradeAndClass(schoolId: String): Flowable<SchoolData> {
        // Local source is queried first; the remote source is combined through concatWith.
        return mSchoolLocalDataSource
                .getSchoolGradeAndClass(schoolId)
                .concatWith(mSchoolRemoteDataSource
                        .getSchoolGradeAndClass(schoolId)
                        .doOnNext(Consumer<SchoolData> { }))
    }

    /**
     * Only the local source receives the grade; the remote source is not written.
     */
    override fun saveGrade(schoolGrade: SchoolGrade) {
        mSchoolLocalDataSource.saveGrade(schoolGrade)
    }

    /**
     * As with grades, the class is written only to the local store.
     */
    override fun saveClass(schoolClass: SchoolClass) {
        mSchoolLocalDataSource.saveClass(schoolClass)
    }

    companion object {
        @Volatile
        private var instance: SchoolRepository? = null


        /**
         * The DAO is looked up inside the lock before the second null check, so it is fetched even
         * when another thread has already created the instance.
         */
        fun getInstance(context: Context): SchoolRepository {
            return instance ?: synchronized(this) {
                val schoolDao = MyDatabase.getDatabase(context).schoolDao()
                instance ?: SchoolRepository(SchoolRemoteDataSource(), SchoolLocalDataSource(schoolDao))
                        .also { instance = it }
            }
        }
    }

}
