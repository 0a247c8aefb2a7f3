package com.selrifen.www.selflearning.module.report

import android.view.View

/**
 * Set on the chapter statistics panel so taps on it are consumed there and do not reach the list
 * below.
 */
object DialogBlockClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // consuming the tap is the whole job
    }
}
