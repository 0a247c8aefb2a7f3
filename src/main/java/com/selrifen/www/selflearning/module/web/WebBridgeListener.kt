/*
 * Declares the callbacks for commands that arrive from web pages, each of which takes its argument
 * as a single String. openUpload and openImg may throw JSONException, so callers must handle that
 * exception.
 */
package com.selrifen.www.selflearning.module.web

import org.json.JSONException

interface WebBridgeListener {
    fun loadingChange(param: String)

    fun alertReturnLogin(param: String)

    fun targetUrl(param: String)

    fun setHtmlTitle(param: String)

    fun closeTargetPage(param: String)

    fun setDoTaskTime(param: String)

    fun gainTaskTime(param: String)

    fun openFeedback(param: String)

    fun openTaskInfo(param: String)

    fun openPopup(param: String)

    @Throws(JSONException::class)
    fun openUpload(param: String)

    fun openFile(param: String)

    @Throws(JSONException::class)
    fun openImg(param: String)
}
