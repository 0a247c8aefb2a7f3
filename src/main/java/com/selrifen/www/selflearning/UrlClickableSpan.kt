/*
 * Clickable text span that opens its url inside the app, passing it as the "url" extra. Below
 * Android 6.0 it uses the X5 web activity; otherwise it uses the WebView activity.
 */
package com.selrifen.www.selflearning

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebX5Activity

class UrlClickableSpan(val url: String) : ClickableSpan() {
  override fun onClick(widget: View?) {
    // A null widget or context makes the click do nothing.
    val context = widget?.context
    if (context != null) {
      val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        //6.0以下使用腾讯X5浏览
        Intent(context, WebX5Activity::class.java)
      } else {
        Intent(context, WebActivity::class.java)
      }
      intent.putExtra("url", url)
      context.startActivity(intent)
    }
  }

  override fun updateDrawState(ds: TextPaint?) {
    // Super is not called, so the default link colour is not applied, and the underline is
    // explicitly turned off.
    ds?.isUnderlineText = false
  }
}
