/*
 * Wraps a Kotlin function as an RxJava Consumer, passing each accepted item on to it.
 */
package com.selrifen.www.selflearning.base

import io.reactivex.functions.Consumer

internal class LambdaConsumer(private val function: (Any) -> Unit) : Consumer<Any> {

    override fun accept(t: Any) {
        function(t)
    }
}
