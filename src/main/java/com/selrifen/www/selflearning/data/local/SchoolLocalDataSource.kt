/*
 * Reads and writes a school's grades and classes through SchoolDao. Saves go straight to the DAO,
 * while getSchoolGradeAndClass chains the grade query into one class query per grade and zips the
 * results into one SchoolData.
 */
package com.selrifen.www.selflearning.data.local

import com.selrifen.www.selflearning.data.bean.SchoolData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade
import com.selrifen.www.selflearning.data.source.SchoolDataSource
import com.selrifen.www.selflearning.db.dao.SchoolDao
import io.reactivex.Flowable
import java.util.ArrayList
import java.util.HashMap

class SchoolLocalDataSource(private val schoolDao: SchoolDao) : SchoolDataSource {

    override fun getClassList(schoolId: String): Flowable<List<SchoolClass>> {
        TODO("not implemented")
    }

    override fun saveClass(schoolClass: SchoolClass) {
        schoolDao.insertClass(schoolClass)
    }

    override fun saveGrade(schoolGrade: SchoolGrade) {
        schoolDao.insertGrade(schoolGrade)
    }

    /**
     * One SchoolData and classMap are created per call, then reused and mutated on every grade
     * emission.
     */
    override fun getSchoolGradeAndClass(schoolId:  String): Flowable<SchoolData> {
        val schoolData = SchoolData()
        schoolData.classMap = HashMap<String, List<SchoolClass>>()
        return schoolDao.getGrades(schoolId).flatMap { grades ->
            schoolData.gradeList = grades
            // If grades is empty, the zip has no sources and emits nothing, so that emission
            // yields no SchoolData.
            val flowableList = ArrayList<Flowable<List<SchoolClass>>>()
            for(item in grades) {
                flowableList.add(schoolDao.getClasses(schoolId, item.gradeLevel))
            }
            // each result is the class list of one grade, keyed by its grade level
            Flowable.zip(flowableList) { results ->
                for(result in results) {
                    if (result is List<*>) {
                        @Suppress("UNCHECKED_CAST")
                        val item = result as List<SchoolClass>
                        // A grade with no classes gets no key, because the key comes from its
                        // first class; a first class with gradeLevel 3 gives key "3".
                        if(item.size>0){
                            val schoolClass = item[0]
                            // The cast above is unchecked, so this checks the element type at run
                            // time.
                            if(schoolClass is SchoolClass) {
                                schoolData.classMap!![schoolClass.gradeLevel.toString()] = item
                            }
                        }
                    }
                }
                schoolData
            }
        }
    }
}
