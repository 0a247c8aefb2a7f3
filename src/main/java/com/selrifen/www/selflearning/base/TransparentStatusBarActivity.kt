/*
 * Base activity whose content draws beneath a see-through status bar. setStatusBar chooses the
 * technique by API level, and onCreate lets the content layout extend up under the bar.
 */
package com.selrifen.www.selflearning.base

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager

abstract class TransparentStatusBarActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decorView = this.findViewById<View>(android.R.id.content)
        // OR-ing keeps any flags already set on the view.
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }

    override fun setStatusBar() {
        // Below API 23 the translucent flag is used. From 23 on, that flag is cleared and the bar
        // colour itself is made transparent.
        if (Build.VERSION.SDK_INT < 23) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.statusBarColor = Color.TRANSPARENT
        }
    }

}
