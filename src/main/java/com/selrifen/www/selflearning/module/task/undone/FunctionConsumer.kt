/*
 * Adapts a Kotlin lambda to an RxJava Consumer, passing each value straight through.
 */
package com.selrifen.www.selflearning.module.task.undone

import io.reactivex.functions.Consumer

class FunctionConsumer(private val action: (Any?) -> Unit): Consumer<Any?> {
    override fun accept(t: Any?) {
        action(t)
    }
}
