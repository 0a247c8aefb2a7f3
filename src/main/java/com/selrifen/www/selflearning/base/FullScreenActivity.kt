/*
 * Base activity that hides the system status bar and the app's own title area. setStatusBar asks
 * for a title-less, fullscreen window, and onCreate then hides the status bar placeholder and the
 * TitleBar.
 */
package com.selrifen.www.selflearning.base

import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.view.TitleBar

abstract class FullScreenActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both ids must exist in the content set up by super.onCreate, or the lookup yields null
        // and this line throws.
        findViewById<View>(R.id.view_status_bar_replace).visibility = View.GONE
        findViewById<TitleBar>(R.id.title_bar).visibility = View.GONE
    }

    override fun setStatusBar() {
        // requestWindowFeature only takes effect before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

}
