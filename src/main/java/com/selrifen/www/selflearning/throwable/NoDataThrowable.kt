package com.selrifen.www.selflearning.throwable

/**
 * Server status 404: the request found nothing; url is the request that asked for it.
 */
class NoDataThrowable(message: String, val url: String) : Throwable(message)
