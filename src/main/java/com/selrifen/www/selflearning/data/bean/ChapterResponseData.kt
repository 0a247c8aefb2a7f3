package com.selrifen.www.selflearning.data.bean

/**
 * The chapter tree as a flat list (6, 12 and 18 character codes), with the book the user last
 * opened and the book of the current term.
 */
class ChapterResponseData {
    var resultData: ArrayList<Chapter>? = null
    var userLastTextBookCode: String? = null
    var currentermBookCode: String? = null
}
