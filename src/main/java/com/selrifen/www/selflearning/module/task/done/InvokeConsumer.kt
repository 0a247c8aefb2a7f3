/*
 * Adapts a Kotlin lambda to an RxJava Consumer by passing each received value straight to it.
 */
package com.selrifen.www.selflearning.module.task.done

import io.reactivex.functions.Consumer

internal class InvokeConsumer(private val callback: (Any?) -> Unit) : Consumer<Any?>{
    override fun accept(t: Any?) {
        callback.invoke(t)
    }
}
