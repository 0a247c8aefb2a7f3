package com.selrifen.www.selflearning.data.bean

/**
 * The inbox overview: one message per type and object.
 */
class MyMessageData {
    var message: ArrayList<Message>? = null
}
