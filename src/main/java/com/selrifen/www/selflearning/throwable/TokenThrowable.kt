package com.selrifen.www.selflearning.throwable

/**
 * Server status 100, or no logged-in user: the session is over. The message is shown in a toast on
 * the way back to login.
 */
class TokenThrowable : Throwable("登录已过期，请重新登录")
