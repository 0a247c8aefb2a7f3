package com.selrifen.www.selflearning.module.report

import io.reactivex.functions.Consumer

/**
 * Wraps a Kotlin function as an RxJava [Consumer].
 */
internal class NonNullReportConsumer<T: Any>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * The Any bound keeps T non-null, so function is never typed to receive null.
     */
    override fun accept(t: T) {
        function(t)
    }
}
