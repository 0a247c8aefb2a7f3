/*
 * Adapts a Kotlin function to RxJava's Consumer by forwarding each accepted value.
 */
package com.selrifen.www.selflearning.module.task.all

import io.reactivex.functions.Consumer

internal class AllFunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(t: T) {
        function(t)
    }
}
