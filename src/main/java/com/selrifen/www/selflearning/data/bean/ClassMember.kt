package com.selrifen.www.selflearning.data.bean

import com.selrifen.www.selflearning.data.entity.Teacher

/**
 * The members of one class: teachers first, then students.
 */
class ClassMember {
    var teacher: ArrayList<Teacher>? = null
    var student: ArrayList<Student>? = null
}
