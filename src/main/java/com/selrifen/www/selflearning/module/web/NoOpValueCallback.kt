/*
 * A second value callback that drops every string it receives.
 */
package com.selrifen.www.selflearning.module.web

import com.tencent.smtt.sdk.ValueCallback

object NoOpValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
