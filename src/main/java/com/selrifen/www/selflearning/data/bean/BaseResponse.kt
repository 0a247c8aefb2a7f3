package com.selrifen.www.selflearning.data.bean

/**
 * The envelope of every server reply: status 1 (or 2) is success, anything else carries a message.
 */
class BaseResponse<T> {
    var status: Int = 0
    var message: String? = null
    val data: T? = null
}
