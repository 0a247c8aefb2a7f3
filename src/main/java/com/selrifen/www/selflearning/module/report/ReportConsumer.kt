package com.selrifen.www.selflearning.module.report

import io.reactivex.functions.Consumer

/**
 * Wraps a Kotlin function as an RxJava [Consumer].
 */
internal class ReportConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * T is unbounded, so unlike NonNullReportConsumer a nullable type argument is allowed here.
     */
    override fun accept(t: T) {
        function(t)
    }
}
