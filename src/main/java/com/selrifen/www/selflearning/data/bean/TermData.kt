package com.selrifen.www.selflearning.data.bean

/**
 * The open terms; the current one has isDefault == 1.
 */
class TermData {
    var semesterList: ArrayList<Term> = ArrayList()

    class Term {
        var semesterKey: String = ""
        var semesterValue: String = ""
        var semesterBeginTime: String = ""
        var semesterEndTime: String = ""
        var isDefault: Int = 0
    }
}
