package com.selrifen.www.selflearning.throwable

/**
 * Raised before a request is sent while the device has no connection.
 */
class NoNetworkThrowable : Throwable("网络不可用，请检查网络设置")
