/*
 * Implements the X5 download callback with an empty body, so any download the page starts is
 * ignored.
 */
package com.selrifen.www.selflearning.module.web

import com.tencent.smtt.sdk.DownloadListener

object EmptyDownloadListener : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?,
                                 mimetype: String?, contentLength: Long) {

    }
}
