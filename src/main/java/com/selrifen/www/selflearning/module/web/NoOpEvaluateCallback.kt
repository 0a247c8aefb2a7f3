/*
 * Evaluation callback that accepts the script result and discards it.
 */
package com.selrifen.www.selflearning.module.web

import com.tencent.smtt.sdk.ValueCallback

object NoOpEvaluateCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
