/*
 * Wraps an error string as the message of a plain Throwable.
 */
package com.selrifen.www.selflearning.throwable

class ErrorThrowable(error: String) : Throwable(error)
