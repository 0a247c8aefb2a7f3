/*
 * Adapts a Kotlin lambda to an RxJava Consumer, passing each emitted value to it unchanged.
 */
package com.selrifen.www.selflearning.module.mine.setting

import io.reactivex.functions.Consumer

internal class ConsumerWrapper(private val callback: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) {
        callback.invoke(t)
    }

}
