package com.selrifen.www.selflearning.throwable

/**
 * A server status the app has no special handling for; the screen shows the message. extra holds
 * the request url when the interceptor raised it.
 */
class MessageThrowable(message: String) : Throwable(message) {
    var extra: String? = null
}
