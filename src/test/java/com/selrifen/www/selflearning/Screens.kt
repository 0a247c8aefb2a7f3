package com.selrifen.www.selflearning

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Small screen helpers shared by the screen tests. */
object Screens {
    /**
     * Idles the main looper until [check] holds (Rx io work included), at most [ms].
     * Each round moves the looper's clock on by [step] ms (0: runs only what is due now); [check] is
     * not called again once it held (it may take something, e.g. the next started activity).
     */
    fun waitFor(ms: Long = 5000, step: Long = 20, check: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        var ok = check()
        while (!ok && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            ok = check()
        }
        ShadowLooper.idleMainLooper()
        return ok || check()
    }

    /** Lets background work and the main looper's clock run for [ms]. */
    fun settle(ms: Long = 400) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The visible text view showing exactly [text] under [root], or null. */
    fun text(root: View, text: String): TextView? {
        if (root is TextView && root.text.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) text(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Waits for [screen]'s alert bar (BaseActivity.alert) and returns its text. */
    fun alert(screen: Activity): String {
        val alert = screen.findViewById<TextView>(R.id.tv_alert_activity)
        waitFor { alert.visibility == View.VISIBLE }
        return alert.text.toString()
    }

    /** Presses [button] once [screen]'s last alert has gone and returns the alert it shows. */
    fun alertOn(screen: Activity, button: View): String {
        waitFor { screen.findViewById<View>(R.id.tv_alert_activity).visibility != View.VISIBLE }
        button.performClick()
        return alert(screen)
    }

    /** Lays the list out and returns the row at [position]. */
    fun row(list: RecyclerView, position: Int): View {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Logs [login] in and opens the main screen, as after a login. */
    fun main(login: String = "student1"): MainActivity {
        TestBackend.loginAs(login)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Shows [fragment] over the main screen through BaseActivity.showFragment (container fl_root). */
    fun <T : BaseFragment> show(fragment: T, login: String = "student1"): T {
        main(login).showFragment(fragment)
        waitFor { fragment.view != null }
        return fragment
    }

    /** Lays [list] out and joins the texts of its rows, so titles and their order can be checked. */
    fun shown(list: RecyclerView): String {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 8000)
        val out = StringBuilder()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.append(v.text).append('|')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(list)
        return out.toString()
    }

    /** The row of [list] whose texts contain [title]. */
    fun rowWith(list: RecyclerView, title: String): View {
        shown(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            var found = false
            fun walk(v: View) {
                if (v is TextView && v.text.toString() == title) found = true
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(row)
            found
        }
    }

    /** Waits until ImageLoader's image checks have ended and each connection they used is back in the pool. */
    fun imageChecksReleased(): Boolean {
        val client = com.selrifen.www.selflearning.util.ImageLoader::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as okhttp3.OkHttpClient
        val pool = client.connectionPool()
        return waitFor { client.dispatcher().runningCallsCount() == 0 && pool.connectionCount() > 0 && pool.idleConnectionCount() == pool.connectionCount() }
    }

    /** Follows a link inside [view] as a tap on the page would: the page's client decides where it goes. */
    fun follow(view: WebView, url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })
}
