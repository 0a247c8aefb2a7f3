package com.selrifen.www.selflearning.util

import android.os.Handler
import android.os.Looper

/**
 * Posts work to the main (UI) thread, now or after a delay. Background work goes to ThreadPools.
 */
object ThreadUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs at once when already on the main thread, otherwise posts to it. */
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    @JvmStatic
    fun runOnMainThreadDelayed(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
