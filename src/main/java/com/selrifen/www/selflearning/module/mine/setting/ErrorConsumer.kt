/*
 * Adapts a Kotlin lambda to an RxJava Consumer of Throwable, passing each error to it.
 */
package com.selrifen.www.selflearning.module.mine.setting

import io.reactivex.functions.Consumer

internal class ErrorConsumer(private val callback: (Throwable) -> Unit) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        callback.invoke(t)
    }

}
