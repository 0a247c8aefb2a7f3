/*
 * Keeps one process-wide cache of the user's schools and their classes from
 * UserClassRemoteDataSource, and tracks which class counts as current. Each remote fetch in
 * getUserClassList also picks selectedClass, the first class of the first default school.
 * getCurrentClass tries defaultClass first, then copies selectedClass into defaultClass, and
 * fetches the list only if neither has a classId. updateCurrentClass lets callers overwrite
 * defaultClass field by field, and needRefresh forces the next list request to go remote.
 */
package com.selrifen.www.selflearning.repository

import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.remote.UserClassRemoteDataSource
import com.selrifen.www.selflearning.data.source.UserClassDataSource
import com.selrifen.www.selflearning.throwable.NotInClassThrowable
import io.reactivex.Observable
import io.reactivex.functions.Function

class UserClassRepository private constructor(private val remoteDataSource: UserClassRemoteDataSource) : UserClassDataSource {
    private var defaultClass: SchoolClass? = null
    private var selectedClass: SchoolClass? = null
    private var cacheClassList: ArrayList<UserClass>? = null
    /**
     * Starts true so the first getUserClassList call always goes remote while cacheClassList is
     * still null.
     */
    private var isDirty: Boolean = true

    companion object {
        @Volatile
        private var INSTANCE: UserClassRepository? = null

        fun getInstance(): UserClassRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: UserClassRepository(UserClassRemoteDataSource()).also { INSTANCE = it }
            }
        }
    }

    override fun getUserClassList(): Observable<ArrayList<UserClass>> {
        // An empty cached list counts as missing and triggers a remote fetch.
        if (!isDirty) {
            cacheClassList?.let {
                if (it.isNotEmpty()) {
                    return Observable.just(it)
                }
            }
        }
        return remoteDataSource.getUserClassList()
                .map(object : Function<ArrayList<UserClass>, ArrayList<UserClass>> {
                    override fun apply(schoolList: ArrayList<UserClass>): ArrayList<UserClass> {
                        if (selectedClass == null) {
                            // If no default school qualifies, selectedClass keeps its old fields,
                            // so a class chosen on an earlier fetch survives a later fetch that
                            // finds none.
                            selectedClass = SchoolClass()
                        }
                        // Take the first class of the first default school that has a class id
                        for (school in schoolList) {
                            if (school.defaultSchool != "1") {
                                continue
                            }

                            val classList = school.classInfo
                            if (classList.isEmpty()) {
                                continue
                            }
                            val userClass = classList[0]
                            // When a default school's first class has an empty classId, the loop
                            // moves on to the next school; that school's later classes are not
                            // tried.
                            if (userClass.classId.isNotEmpty()) {
                                selectedClass?.run {
                                    classId = userClass.classId
                                    className = userClass.className
                                }
                                break
                            }
                        }
                        cacheClassList = schoolList
                        isDirty = false
                        return schoolList
                    }
                })
    }

    override fun getCurrentClass(): Observable<SchoolClass> {
        defaultClass?.let {
            if (it.classId != null) {
                return Observable.just(it)
            }
        }
        selectedClass?.let { s ->
            if (s.classId != null) {
                val d = SchoolClass().apply {
                    classId = s.classId
                    className = s.className
                }
                // The copy, not selectedClass itself, becomes defaultClass, so a later
                // updateCurrentClass edits defaultClass without touching selectedClass.
                defaultClass = d
                return Observable.just(s)
            }
        }
        return getUserClassList().map(object : Function<ArrayList<UserClass>, SchoolClass> {
            override fun apply(t: ArrayList<UserClass>): SchoolClass {
                if (selectedClass != null && selectedClass?.classId != null) {
                    val classID = selectedClass?.classId ?: ""
                    val className = selectedClass?.className ?: ""
                    // Reuses updateCurrentClass to create or fill defaultClass; a null className
                    // is passed as an empty string and so leaves any existing className unchanged.
                    updateCurrentClass(classID, className)
                    defaultClass?.let {
                        return it
                    }
                }
                // Reached when no fetch has set a classId yet, for example when the user has no
                // default school with a usable first class.
                throw NotInClassThrowable()
            }
        })
    }

    override fun updateCurrentClass(classId: String, className: String) {
        if (defaultClass == null) {
            defaultClass = SchoolClass()
        }
        // Empty arguments keep the old value: updateCurrentClass("", "Math") keeps the current
        // classId and only sets className to Math.
        if (classId.isNotEmpty()) {
            defaultClass?.classId = classId
        }
        if (className.isNotEmpty()) {
            defaultClass?.className = className
        }
    }

    fun needRefresh() {
        isDirty = true
    }
}
