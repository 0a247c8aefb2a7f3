package com.selrifen.www.selflearning.data.bean

import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.SchoolGrade

/**
 * A school's grades, and its classes keyed by grade level.
 */
class SchoolData {
    var gradeList: List<SchoolGrade>? = null
    var classMap: HashMap<String, List<SchoolClass>>? = null
}
