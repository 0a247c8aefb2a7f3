/*
 * A shared no-op error consumer: every Throwable passed to accept is dropped.
 */
package com.selrifen.www.selflearning.module.login

import io.reactivex.functions.Consumer

class ErrorIgnorer : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        // errors are deliberately ignored
    }

    companion object {

        val instance = ErrorIgnorer()
    }
}
