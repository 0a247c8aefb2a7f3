/*
 * Wraps a Kotlin lambda as an RxJava Consumer, forwarding each value unchanged.
 */
package com.selrifen.www.selflearning.module.exam

import io.reactivex.functions.Consumer

class FunctionConsumer(
    private val function: (t: Any?) -> Unit
) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function.invoke(t)
    }

}
