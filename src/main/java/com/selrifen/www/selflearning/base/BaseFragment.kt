/*
 * Wraps each subclass layout in a shared shell that has a status-bar placeholder, a title bar, a
 * loading overlay, an error/no-data page and a sliding alert text. onCreateView inflates the shell
 * and puts the subclass layout into its content frame. onActivityCreated then sizes and hides the
 * placeholder and title bar, builds the spinner animator and calls init, so subclasses can use the
 * whole view there. RxJava subscriptions are collected in compositeDisposable, and onError maps
 * the app's throwable types to UI reactions. When the view is destroyed, the destroy callback runs
 * first, then subscriptions are cleared, then any result listener receives resultData.
 */
package com.selrifen.www.selflearning.base

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.umeng.analytics.MobclickAgent
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.module.login.LoginActivity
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
import com.selrifen.www.selflearning.view.TitleBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

abstract class BaseFragment : Fragment() {

    private var contentView: View? = null
    /**
     * Set in onAttach only when the host is a BaseActivity; otherwise it stays null and every call
     * made through it does nothing.
     */
    protected var baseActivity: BaseActivity? = null
    private var resultListener: OnFragmentResultListener? = null
    /**
     * Filled by subclasses and handed, possibly null, to the result listener when the view is
     * destroyed.
     */
    protected var resultData: Bundle? = null
    /**
     * Null until onActivityCreated builds it, which is why the loading methods reach it with safe
     * calls.
     */
    private var animator: ObjectAnimator? = null

    /**
     * Cleared rather than disposed in onDestroyView and on token errors, so the container keeps
     * accepting new subscriptions afterwards.
     */
    val compositeDisposable: CompositeDisposable = CompositeDisposable()
    /**
     * True while an alert is on screen; any other alert raised during those two seconds is
     * dropped, not queued.
     */
    private var alertShow = false

    @LayoutRes
    protected abstract fun provideContentResId(): Int

    /**
     * On API 23 and up the color is resolved with a null theme; older versions use the
     * single-argument lookup. requireView throws if no view exists, so call this from init or
     * later.
     */
    protected fun setStatusBarColorId(@ColorRes colorResId: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<View>(R.id.view_status_bar_replace).setBackgroundColor(resources.getColor(colorResId, null))
        } else {
            requireView().findViewById<View>(R.id.view_status_bar_replace).setBackgroundColor(resources.getColor(colorResId))
        }
    }

    protected fun setStatusBarColor(@ColorInt color: Int) {
        requireView().findViewById<View>(R.id.view_status_bar_replace).setBackgroundColor(color)
    }

    /**
     * Called once, at the end of onActivityCreated, after the shell views are configured.
     */
    protected abstract fun init()

    /**
     * Invoked when the user taps the error image; the default does nothing.
     */
    protected open fun reload() {

    }

    /**
     * Error callback for subscriptions. The first matching branch of the when wins, so a subtype
     * listed after its supertype would never reach its own branch.
     */
    val onError: (Throwable) -> Unit = { it : Throwable ->
        when(it) {
            is NoNetworkThrowable -> {
                doOnNetworkError()
            }
            is TokenThrowable -> {
                compositeDisposable.clear()
                // The login-screen check runs after the 500 ms delay, so if several requests fail
                // with token errors, only the callbacks that find another screen on top redirect.
                ThreadUtils.runOnMainThreadDelayed(Runnable {
                    if (MyApplication.mApplication?.topActivity is LoginActivity) {
                        return@Runnable
                    }
                    PreferenceStore.getInstance().putString("token", "")
                    UiHelper.showToast(context, it.message)
                    MyApplication.mApplication?.closeAllActivity()
                    // Opened with ACTION_VIEW, so it is resolved by whichever activity declares a
                    // matching intent filter for this scheme, authority and path.
                    val uri = Uri.Builder().scheme("away").authority("com.selrifen.www.selflearning").appendPath("/login").build()
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }, 500)
            }
            is NotInClassThrowable->{
                alert(it.message)
                baseActivity?.notInClass()
            }
            is NoDataThrowable -> {
                showNoData()
            }
            is MessageThrowable -> {
                if (!TextUtils.isEmpty(it.message)) alert(it.message)
            }
            is ErrorThrowable -> {
                it.message
            }
            else -> {
                // Fallback for every throwable type not matched above.
                alert("网络错误")
            }

        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The placeholder gets the real status-bar height before being hidden, so showStatusBar
        // later reveals it at the right size.
        val layoutParams = requireView().findViewById<View>(R.id.view_status_bar_replace).layoutParams
        layoutParams.height = UiHelper.getStatusBarHeight(context)
        requireView().findViewById<View>(R.id.view_status_bar_replace).layoutParams = layoutParams
        requireView().findViewById<View>(R.id.view_status_bar_replace).visibility = View.GONE
        requireView().findViewById<TitleBar>(R.id.title_bar).visibility = View.GONE

        // One full turn per second, repeated forever; it is built here but only started by
        // showLoading.
        animator = ObjectAnimator.ofFloat(requireView().findViewById<ImageView>(R.id.iv_loading), "rotation", 0f, 360f)
        animator!!.repeatCount = ObjectAnimator.INFINITE // 设置动画重复次数
        animator!!.duration = 1000 // 设置动画时间

        init()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = activity
        if (activity is BaseActivity) {
            baseActivity = activity
        }
    }

    /**
     * Inflated with attachToRoot false because the fragment manager attaches the returned view.
     * The subclass layout is added with MATCH_PARENT in both directions, which replaces its own
     * root layout params.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        contentView = inflater.inflate(R.layout.layout_base_fragment, container, false)
        val content = inflater.inflate(provideContentResId(), container, false)
        contentView!!.findViewById<FrameLayout>(R.id.fl_fragment_content).addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return contentView
    }

    /**
     * No-op by default; setOnFragmentDestroyListener replaces it, and only the last body set is
     * kept.
     */
    private var onFragmentDestroy: () -> Unit = {}

    fun setOnFragmentDestroyListener(body: () -> Unit) {
        onFragmentDestroy = body
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onFragmentDestroy()
        compositeDisposable.clear()
        if (resultListener != null) {
            resultListener!!.onFragmentResult(resultData)
        }
    }

    /**
     * Page tracking keyed by class name: it starts in onResume and ends here, so each resumed span
     * counts as one page visit.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd(javaClass.name)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart(javaClass.name)
    }

    fun showNetworkError() {
        // Returns when there is no view or no public-page frame, so calls made before onCreateView
        // or after the view is gone do nothing.
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_public_page) == null) return
        requireView().findViewById<FrameLayout>(R.id.fl_fragment_public_page).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_error).visibility = View.VISIBLE
        // Tapping the error image hides the page first, then asks the subclass to reload.
        requireView().findViewById<ImageView>(R.id.iv_error).setOnClickListener(View.OnClickListener {
            hideNetworkError()
            reload()
        })
    }

    fun hideNetworkError() {
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_public_page) == null) return
        // The frame is shared by the error and no-data images, so hiding it makes it INVISIBLE
        // while the image itself becomes GONE.
        requireView().findViewById<FrameLayout>(R.id.fl_fragment_public_page).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.iv_error).visibility = View.GONE
    }

    open fun doOnNetworkError() {}

    open fun showNoData() {
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_public_page) == null) return
        requireView().findViewById<FrameLayout>(R.id.fl_fragment_public_page).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_no_data).visibility = View.VISIBLE
    }

    open fun hideNoData() {
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_public_page) == null) return
        requireView().findViewById<FrameLayout>(R.id.fl_fragment_public_page).visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.iv_no_data).visibility = View.GONE
    }

    fun showStatusBar() {
        requireView().findViewById<View>(R.id.view_status_bar_replace).visibility = View.VISIBLE
    }

    protected fun showTitleBar(){
        requireView().findViewById<TitleBar>(R.id.title_bar).visibility = View.VISIBLE
    }

    /**
     * Does nothing while the overlay is already visible, so the first call's message and cancel
     * mode stay in effect until hideLoading.
     */
    fun showLoading(message: String, cancelable: Boolean) {
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_loading) == null) return
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.visibility == View.VISIBLE) return
        view?.findViewById<TextView>(R.id.tv_fragment_loading)?.text = message
        // A cancelable overlay hides itself on tap; otherwise EmptyClickListener consumes the
        // taps.
        if (cancelable) {
            view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.setOnClickListener(View.OnClickListener { hideLoading() })
        } else {
            view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.setOnClickListener(EmptyClickListener)
        }
        ThreadUtils.runOnUiThread(Runnable {
            animator?.start()
            view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.visibility = View.VISIBLE
        })
    }

    // Swallows clicks so the loading overlay blocks the content below
    private object EmptyClickListener : View.OnClickListener{
        override fun onClick(v: View?) {

        }
    }

    /**
     * Non-cancelable by default.
     */
    fun showLoading(message: String) {
        showLoading(message, false)
    }

    fun showLoading(cancelable: Boolean) {
        // Fixed default text, with the cancel mode chosen by the caller.
        showLoading("加载中", cancelable)
    }

    /**
     * Returns unless the overlay is currently visible; the spinner is ended and the frame hidden
     * in a UI-thread runnable.
     */
    fun hideLoading() {
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_loading) == null) return
        if (view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.visibility != View.VISIBLE) return
        ThreadUtils.runOnUiThread(Runnable {
            animator?.end()
            view?.findViewById<FrameLayout>(R.id.fl_fragment_loading)?.visibility = View.INVISIBLE
        })
    }

    /**
     * Error handler that ignores failures of the alert chain, for example requireView throwing
     * once the view is gone, so they are not reported as unhandled.
     */
    private object EmptyErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }

    }

    /**
     * The map step shows the text, sliding it up 45 px while fading it in over 150 ms. After a
     * two-second delay the text is hidden on the main thread and alertShow is reset. Empty or null
     * messages are ignored.
     */
    fun alert(message : String?) {
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (alertShow) {
            return
        }
        val disposable = Observable.just(0).subscribeOn(AndroidSchedulers.mainThread()).map {
            alertShow = true
            requireView().findViewById<TextView>(R.id.tv_alert_fragment).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_alert_fragment).text = message
            val translationY = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv_alert_fragment), "translationY", 45f, 0f)
            val alpha = ObjectAnimator.ofFloat(requireView().findViewById<TextView>(R.id.tv_alert_fragment), "alpha", 0f, 1f)
            val animatorSet = AnimatorSet()
            animatorSet.playTogether(translationY, alpha)
            animatorSet.duration = 150
            animatorSet.start()
        }.delay(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ requireView().findViewById<TextView>(R.id.tv_alert_fragment).visibility = View.GONE
                    alertShow = false }
                , EmptyErrorConsumer)
        // Clearing the container cancels a pending hide.
        compositeDisposable += disposable
    }

    /**
     * Delegates to the host activity; there is no effect when the host is not a BaseActivity.
     */
    protected fun addOnBackKeyClickListener(onBackKeyClickListener: BaseActivity.OnBackKeyClickListener) {
        baseActivity?.addOnBackKeyClickListener(onBackKeyClickListener)
    }

    protected fun removeOnBackKeyClickListener() {
        baseActivity?.removeOnBackKeyClickListener()
    }

    protected fun finishFragment() {
        // Pops the top entry of the back stack; nothing happens if fragmentManager is null.
        fragmentManager?.popBackStack()
    }

    interface OnFragmentResultListener {
        fun onFragmentResult(resultData: Bundle?)
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public fun setResultListener(resultListener: OnFragmentResultListener) {
        this.resultListener = resultListener
    }

    fun setData() {

    }

    /**
     * Sets the overlay invisible directly on the calling thread without touching the spinner
     * animator; requireView throws if there is no view.
     */
    protected fun hideProgress() {
        requireView().findViewById<FrameLayout>(R.id.fl_fragment_loading).visibility = View.INVISIBLE
    }
}
