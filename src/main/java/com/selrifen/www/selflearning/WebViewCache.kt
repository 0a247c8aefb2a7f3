/*
 * Lazily creates one system WebView and one X5 WebView on the application context and returns the
 * same instance on every later call. Each list holds at most one entry, because a view is only
 * added while its list is empty. Callers must run after MyApplication.onCreate has set
 * mApplication.
 */
package com.selrifen.www.selflearning

import android.webkit.WebView

object WebViewCache {
  private val webViews = ArrayList<WebView>()
  private val x5WebViews = ArrayList<com.tencent.smtt.sdk.WebView>()

  fun getWebView(): WebView {
    if (webViews.size == 0) {
      val webView = WebView(MyApplication.mApplication)
      webViews.add(webView)
    }
    return webViews[0]
  }

  fun getX5WebView(): com.tencent.smtt.sdk.WebView {
    if (x5WebViews.size == 0) {
      val x5WebView = com.tencent.smtt.sdk.WebView(MyApplication.mApplication)
      x5WebViews.add(x5WebView)
    }
    return x5WebViews[0]
  }
}
