/*
 * Provides a shared screen shell for activities: onCreate installs a base layout with a status-bar
 * placeholder, a title bar, a loading overlay, an error or no-data page and an alert strip, then
 * inflates the subclass layout into the content frame and calls init. Rx work is collected in
 * compositeDisposable and disposed in onDestroy. onError sends failures to the overlays, the
 * alert, the not-in-class flow or back to login. Back presses go first to the newest
 * OnBackKeyClickListener, and fragment pops wait for the next resume when state is already saved.
 */
package com.selrifen.www.selflearning.base

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.annotation.AnimRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.umeng.message.PushAgent
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.module.main.NoClassFragment
import com.selrifen.www.selflearning.throwable.ErrorThrowable
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.throwable.NoDataThrowable
import com.selrifen.www.selflearning.throwable.NoNetworkThrowable
import com.selrifen.www.selflearning.throwable.NotInClassThrowable
import com.selrifen.www.selflearning.throwable.TokenThrowable
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_base.*
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit

/**
 * Subclasses supply their layout through setContentResId and their setup through init; onCreate
 * calls both after the base views exist, so init can use the overlays and the title bar.
 */
abstract class BaseActivity : AppCompatActivity() {

    /**
     * Stack of back handlers: push adds at the head, and onBackPressed reads only the head, so the
     * newest listener handles back until it is popped.
     */
    private val onBackKeyClickListenerDeque = ArrayDeque<OnBackKeyClickListener>()
    /**
     * Rotates iv_loading while the loading overlay is shown; it is created in onCreate, and the
     * safe calls skip it before then.
     */
    private var animator: ObjectAnimator? = null
    /**
     * Lets only one alert show at a time: it is set in the map step and cleared after the
     * two-second delay, and any alert requested meanwhile is dropped rather than queued.
     */
    private var alertShow = false


    val compositeDisposable = CompositeDisposable()


    // Shared error handler for the Rx subscriptions of this screen
    val onError: (Throwable) -> Unit = { t ->
        when (t) {
            is NoNetworkThrowable -> {
                doOnNetworkError()

            }
            is TokenThrowable -> {
                // Disposing first stops this screen's other pending requests from delivering more
                // results or errors while the logout runs.
                compositeDisposable.dispose()
                // After 500 ms on the main thread the token is cleared, the message toasted,
                // closeAllActivity called and login started; the top-activity check stops a second
                // token error from opening login again.
                ThreadUtils.runOnMainThreadDelayed(Runnable {
                    if (MyApplication.mApplication?.topActivity is LoginActivity) return@Runnable
                    PreferenceStore.getInstance().putString("token", "")
                    UiHelper.showToast(this, t.message)
                    MyApplication.mApplication?.closeAllActivity()
                    startActivity(Intent(this, LoginActivity::class.java))
                }, 500)
            }
            is NotInClassThrowable -> {
                // Shows the message, then loads the class list so NoClassFragment can be offered.
                alert(t.message)
                notInClass()
            }
            is NoDataThrowable -> {
                showNoData()
            }
            is MessageThrowable -> {
                if (!TextUtils.isEmpty(t.message)) {
                    alert(t.message)
                }
            }
            is ErrorThrowable -> {
                t.message
            }
            else -> {
                // Any other throwable gets a fixed fallback message through alert.
                alert("网络错误")
            }
        }
        t.message
    }


    /**
     * onError calls this for NoNetworkThrowable; the default is empty, so a subclass can call
     * showNetworkError here to show the error page.
     */
    protected open fun doOnNetworkError() {}

    /**
     * Runs before super.onCreate and before setContentView, so an override can only change window
     * flags, such as setStatusBarTranslucent; the placeholder view does not exist yet.
     */
    open fun setStatusBar() {}


    override fun onCreate(savedInstanceState: Bundle?) {
        MyApplication.mApplication?.addActivity(this)
        setStatusBar()
        // Window features must be requested before content is set, which is why both the platform
        // and the support request come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        // From API 23 the light-status-bar flag is on by default, giving dark icons;
        // setStatusBarTextDark can turn it off.
        if (Build.VERSION.SDK_INT >= 23) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        // The placeholder takes the real status bar height so content starts below it;
        // setLayoutParams is called again so the new height is laid out.
        view_status_bar_replace.layoutParams.height = UiHelper.getStatusBarHeight(this)
        view_status_bar_replace.setLayoutParams(view_status_bar_replace.layoutParams)

        // Inflated with the content frame as parent so its layout params apply, but not attached,
        // then added explicitly.
        fl_activity_content.addView(LayoutInflater.from(this).inflate(setContentResId(), fl_activity_content, false))
        title_bar.setLeftBack(View.OnClickListener {
            finish()
        })
        animator = ObjectAnimator.ofFloat(iv_loading, "rotation", 0F, 360F)
        // Repeats forever, at one turn per 1000 ms.
        animator?.repeatCount = ObjectAnimator.INFINITE
        animator?.duration = 1000
        init()
        // Reports an app start to the push agent each time any screen is created.
        PushAgent.getInstance(this).onAppStart()
    }


    override fun onBackPressed() {
        // Only the head listener runs and the default back action is skipped, so a listener that
        // wants the screen closed must do it itself.
        if (onBackKeyClickListenerDeque.size > 0) {
            onBackKeyClickListenerDeque.first.onBackKeyClick()
        } else {
            super.onBackPressed()
        }
    }


    fun addOnBackKeyClickListener(onBackKeyClickListener: OnBackKeyClickListener) {
        onBackKeyClickListenerDeque.push(onBackKeyClickListener)
    }

    fun removeOnBackKeyClickListener() {
        // Removes the newest listener whichever one the caller added; on an empty deque pop throws
        // NoSuchElementException.
        onBackKeyClickListenerDeque.pop()
    }


    protected fun setStatusBarTranslucent() {

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    protected fun setStatusBarColor(@ColorInt color: Int) {

        view_status_bar_replace.setBackgroundColor(color)
    }

    protected fun setStatusBarColorResId(@ColorRes colorResId: Int) {
        // The two-argument getColor exists from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            view_status_bar_replace.setBackgroundColor(resources.getColor(colorResId, null))
        } else {
            view_status_bar_replace.setBackgroundColor(resources.getColor(colorResId))
        }
    }
    fun getStatusBarBackground(): Drawable {
        return view_status_bar_replace.background
    }
    fun setStatusBarBackground(drawable: Drawable) {
        view_status_bar_replace.background = drawable
    }

    fun getStatusBarHeight(): Int {
        return view_status_bar_replace.layoutParams.height
    }

    fun setStatusBarTextDark(dark: Boolean) {
        if (Build.VERSION.SDK_INT >= 23) {
            if (dark) {
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                // set the flag first so the xor always clears it
                window.decorView.systemUiVisibility = (
                        (window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                                xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            }
        }
    }

    fun showStatusBar() {
        view_status_bar_replace.visibility = View.VISIBLE
    }

    fun hideStatusBar() {
        view_status_bar_replace.visibility = View.GONE
    }

    fun showTitleBar() {
        title_bar.visibility = View.VISIBLE
    }

    fun hideTitleBar() {
        title_bar.visibility = View.GONE
    }

    fun showLoading(cancelable: Boolean) {
        showLoading("加载中", cancelable)
    }

    fun showLoading(message: String) {
        showLoading(message, false)
    }

    fun showLoading(message: String, cancelable: Boolean) {
        // Returns when the overlay view is not found, so no text, listener or animation is set.
        if (fl_activity_loading == null) {
            return
        }
        tv_activity_loading?.text = message
        // A cancelable overlay hides on a tap; otherwise an empty listener still makes it
        // clickable, so taps do not reach the content underneath.
        if (cancelable) {
            fl_activity_loading?.setOnClickListener { v: View? -> hideLoading() }
        } else {
            fl_activity_loading?.setOnClickListener(EmptyOnClickListener)
        }
        // Message and tap behavior update even when already visible, but the animation is not
        // restarted.
        if (fl_activity_loading?.visibility == View.VISIBLE) return
        animator?.start()
        fl_activity_loading?.visibility = View.VISIBLE
    }

    fun hideLoading() {
        // Posted through runOnUiThread so Rx callbacks on any thread can call it; INVISIBLE keeps
        // the overlay's place in layout.
        runOnUiThread(Runnable {
            animator?.end()
            fl_activity_loading?.visibility = View.INVISIBLE
        })
    }

    protected fun showNetworkError() {
        val fragmentManager = supportFragmentManager
        // Shown only when no fragment is attached, so the page does not cover a fragment screen; a
        // tap hides it and calls reload.
        if (fragmentManager.fragments.size == 0) {
            fl_activity_public_page.visibility = View.VISIBLE
            iv_error.visibility = View.VISIBLE
            fl_activity_public_page.setOnClickListener(View.OnClickListener {
                hideNetworkError()
                reload()
            })

        }
    }

    fun hideNetworkError() {
        fl_activity_public_page.visibility = View.INVISIBLE
        fl_activity_public_page.isClickable = false
        iv_error.visibility = View.GONE
    }

    fun showNoData() {
        // Unlike the error page, there is no fragment check and no tap to reload.
        fl_activity_public_page.visibility = View.VISIBLE
        iv_no_data.visibility = View.VISIBLE
    }

    fun hideNoData() {
        fl_activity_public_page.visibility = View.INVISIBLE
        iv_no_data.visibility = View.GONE
    }

    //--------------------------------------------------------------Fragment-------------------------------------------------------------------
    fun showFragment(fragment: BaseFragment) {
        // Uses fl_root as the container and adds the transaction to the back stack.
        showFragment(fragment, R.id.fl_root)
    }

    fun showFragment(fragment: Fragment, @IdRes containerViewId: Int) {
        showFragment(fragment, containerViewId, true, null)
    }

    fun showFragment(fragment: Fragment, @IdRes containerViewId: Int, addToBackStack: Boolean) {
        showFragment(fragment, containerViewId, addToBackStack, null)
    }
    fun showFragment(fragment: Fragment, @IdRes containerViewId: Int, addToBackStack: Boolean, tag: String?) {
        val transaction = supportFragmentManager.beginTransaction()
        // add keeps the fragments underneath in place rather than replacing them; every back-stack
        // entry is named main.
        transaction.add(containerViewId, fragment,tag)
        if (addToBackStack) {
            transaction.addToBackStack("main")
        }
        transaction.commit()
    }
    fun showFragment(fragment: Fragment, @IdRes containerViewId: Int, addToBackStack: Boolean,tag: String?,@AnimRes slideInFrom: Int,@AnimRes slideOutTo: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(containerViewId, fragment,tag)
        if (addToBackStack) {
            transaction.addToBackStack("main")
        }
        // The pop animations reuse the same pair, so when this entry is popped the removed
        // fragment plays slideOutTo again.
        transaction.setCustomAnimations(slideInFrom,slideOutTo,slideInFrom,slideOutTo)
        transaction.commit()
    }

    fun popFragment(count:Int){
        // Pops count entries one by one, and a count of 0 or less does nothing; with count 3 and
        // saved state, three resume observers are registered, each popping one entry.
        var i = 1
        while(i<=count){
            val fragmentManager = supportFragmentManager
            if (fragmentManager.isStateSaved) {
                // A pop after the state is saved would throw, so it waits until the screen resumes.
                popBackStackOnResume()
            } else {
                fragmentManager.popBackStackImmediate()
            }
            i++
        }
    }
    fun popFragment() {
        if (supportFragmentManager.isStateSaved) popBackStackOnResume() else supportFragmentManager.popBackStack()
    }

    private fun popBackStackOnResume() {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event != Lifecycle.Event.ON_RESUME) return
                // The observer removes itself on the first resume, so each one pops just once.
                lifecycle.removeObserver(this)
                supportFragmentManager.popBackStack()
            }
        })
    }


    fun alert(message: String?) {
        // Null or empty messages are ignored.
        if (TextUtils.isEmpty(message))return
        if (alertShow) return
        // The map step shows the strip with a 150 ms slide up of 45 pixels and a fade-in; the 2 s
        // delay runs on the computation scheduler, so observeOn moves back to the main thread to
        // hide the strip and clear alertShow.
        compositeDisposable += Observable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map {
                    alertShow = true
                    tv_alert_activity.visibility = View.VISIBLE
                    tv_alert_activity.text = message
                    val translationY = ObjectAnimator.ofFloat(tv_alert_activity, "translationY", 45F, 0F)
                    val alpha = ObjectAnimator.ofFloat(tv_alert_activity, "alpha", 0F, 1F)
                    val set = AnimatorSet()
                    set.playTogether(translationY, alpha)
                    set.duration = 150
                    set.start()
                }
                .delay(2,TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    tv_alert_activity.visibility = View.GONE
                    alertShow = false
                },NoOpErrorConsumer)

    }

    /**
     * Taking the error here means a failure in the alert stream is not passed on as an unhandled
     * Rx error.
     */
    private object NoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {

        }
    }

    /**
     * Layout resource that onCreate inflates into fl_activity_content.
     */
    abstract fun setContentResId(): Int
    /**
     * Called at the end of onCreate, after the base views and the animator are set up.
     */
    abstract fun init()
    protected open fun reload() {}

    /**
     * Disposal stops callbacks from reaching views after the screen is gone; the activity then
     * leaves the application's list it joined in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()
        MyApplication.mApplication?.removeActivity(this)
    }

    interface OnBackKeyClickListener {
        fun onBackKeyClick()
    }

    private object EmptyOnClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    fun notInClass() {
        // A non-cancelable overlay covers the screen while the class list loads.
        showLoading(false)
        compositeDisposable += UserClassRepository
                .getInstance()
                .getUserClassList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                }
                .subscribe({
                    val bundle = Bundle()
                    // The list reaches NoClassFragment under the key classList; the fragment goes
                    // into fl_root without a back-stack entry and slides in from the bottom.
                    bundle.putParcelableArrayList("classList",it)
                    val fragment = NoClassFragment()
                    fragment.arguments = bundle
                    showFragment(fragment,R.id.fl_root,false,null,R.anim.slide_in_from_bottom,R.anim.slide_out_to_bottom)
                    hideLoading()
                }, onError)
    }
}
