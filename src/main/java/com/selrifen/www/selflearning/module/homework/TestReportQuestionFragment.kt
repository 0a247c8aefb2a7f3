/*
 * Shows one student's report for a task. The header shows avatar, name, accuracy, time spent, last
 * operation time and a completion label, and a WebView lists the task's items. init reads the User
 * and Task from the fragment arguments, draws the header from them and loads the list page.
 * getData then fetches the current class and the task study tree, copies fresh fields into the
 * same Task object and redraws the header through setTaskInfo. Two buttons open the item page in a
 * separate web activity, and onDestroyView tears the embedded WebView down.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebX5Activity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.layout_test_report_question.*
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 测试报告
 */
@Deprecated(message = "测试报告改版，不需要了")
class TestReportQuestionFragment : BaseFragment() {
    /**
     * Formats lastTime milliseconds to the minute; it is only used in setTaskInfo, which runs on
     * the main thread in both places it is called.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * Both fields come from the arguments; getData later changes the task object in place rather
     * than replacing it.
     */
    private var user: User? = null
    private var task: Task? = null

    override fun provideContentResId() = R.layout.layout_test_report_question

    /**
     * Order matters here: the header is filled at once from the argument Task, the WebView is set
     * up before its first load, and getData runs last so its result redraws a header that already
     * exists.
     */
    override fun init() {
        titleBar_test_report_question.setTitle("个人报告")
        titleBar_test_report_question.setLeftBack { activity?.finish() }
        UiHelper.setRippleBackground(tv_test_report_question_wrong, resources.getColor(R.color.font_red), DensityUtils.dpToPxFloat(context, 22f), true)
        UiHelper.setRippleBackground(tv_test_report_question_all, resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(context, 22f), true)
        user = arguments?.getParcelable("user")
        task = arguments?.getParcelable("task")
        // A missing token is put into every URL below as the text null, since Kotlin string
        // templates print null that way.
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        setTaskInfo()
        tv_test_report_question_wrong.setOnClickListener {
            // The query is built at click time, so it carries any Task values getData has updated
            // by then; the two buttons differ only in isWrong, 1 here and 0 for the other.
            var url = "/selfLearning/photoHtml/showErrorItem.html"
            url += "?userId=${user?.userId}"
            url += "&taskId=${task?.enginTaskId}"
            url += "&token=$token"
            url += "&contentType=${task?.contentType}"
            url += "&taskType=${task?.taskType}"
            url += "&isWrong=1"
            url = DensityUtils.toUrl(url)
            // Below API 23 the page opens in WebX5Activity, otherwise in WebActivity; both receive
            // the finished URL under the "url" extra.
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, WebX5Activity::class.java)
            } else {
                Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }
        tv_test_report_question_all.setOnClickListener {
            var url = "/selfLearning/photoHtml/showErrorItem.html"
            url += "?userId=${user?.userId}"
            url += "&taskId=${task?.enginTaskId}"
            url += "&token=$token"
            url += "&contentType=${task?.contentType}"
            url += "&taskType=${task?.taskType}"
            url += "&isWrong=0"
            url = DensityUtils.toUrl(url)
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, WebX5Activity::class.java)
            } else {
                Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }

        webView_test_report_question.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The page title goes into the title bar only when the current URL contains it, so
                // a null title or one not found in the URL leaves the bar unchanged.
                if (title == null || !webView_test_report_question.url.contains(title)) return
                title_bar.setTitle(title)
            }
        }
        // Hardware layer rendering is requested for the WebView's drawing.
        webView_test_report_question.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView_test_report_question.settings.run {
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.ON
            builtInZoomControls = true
            useWideViewPort = true
            loadWithOverviewMode = true
            displayZoomControls = false
            defaultTextEncodingName = "UTF-8"
            loadsImagesAutomatically = true
            saveFormData = false
            savePassword = false
            blockNetworkImage = false
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            // No cache is used and network images stay blocked during loading; onPageFinished
            // lifts the block, so text shows first and images load afterward.
            cacheMode = WebSettings.LOAD_NO_CACHE
            blockNetworkImage = true
            textZoom = 100
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        webView_test_report_question.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The synthetic view lookup can return null once the fragment's view is gone, so
                // late callbacks stop here.
                if (null == webView_test_report_question) {
                    return
                }
                // After each page finishes, images are allowed again and the cache, including disk
                // files, is cleared.
                webView_test_report_question.settings.blockNetworkImage = false
                webView_test_report_question.clearCache(true)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }

            // Returning true stops the WebView's default handling; on API 21 and up the request
            // URL is loaded again into this same view, so links stay inside the embedded page.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view?.loadUrl(request?.url?.toString())
                }
                return true
            }
        }
        // Download requests are received and ignored.
        webView_test_report_question.setDownloadListener { _, _, _, _, _ -> }
        var url = "selfLearning/photoHtml/showItemList.html"
        url += "?userId=${user?.userId}"
        url += "&taskId=${task?.enginTaskId}"
        url += "&token=${token}"
        webView_test_report_question.loadUrl(DensityUtils.toUrl(url))
        getData()
    }

    /**
     * Detaches the view from its parent, stops loading, disables JavaScript, clears history, loads
     * a blank page and removes child views before destroy; any Throwable from destroy is
     * swallowed.
     */
    private fun destroyWebView() {
        val webView = webView_test_report_question ?: return
        val parent = webView.parent
        if (null != parent) {
            (parent as ViewGroup).removeView(webView)
        }
        webView.stopLoading()
        webView.settings.javaScriptEnabled = false
        webView.clearHistory()
        webView.loadUrl("about:blank")
        webView.removeAllViews()
        webView.run {
            try {
                webView.destroy()
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Runs after the base class cleanup, while the synthetic reference may still resolve; if it is
     * null, destroyWebView returns at once.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        destroyWebView()
    }

    /**
     * The loading indicator is hidden on success or on error. The disposable joins
     * compositeDisposable, so clearing that collection drops the pending request.
     */
    private fun getData() {
        showLoading(false)
        compositeDisposable += UserClassRepository.getInstance()
            .getCurrentClass()
            .subscribeOn(Schedulers.io())
            .flatMap {
                // A null task or user is sent as an empty string; classId comes from the current
                // class emitted by the first request.
                val map = HashMap<String, String>()
                map.put("taskId", task?.enginTaskId ?: "")
                map.put("userId", user?.userId ?: "")
                map.put("classId", it.classId)
                HttpService
                    .createService(TaskApi::class.java)
                    .getTaskStudyTree(map)
                    .subscribeOn(Schedulers.io())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { hideLoading() }
            .subscribe({
                // Each missing field in the response falls back to 0 or 0L, or to null for the
                // title and status, replacing the value that came from the arguments.
                task?.taskTimespan = it.data?.task?.taskTimespan ?: 0L
                val zwl: Double = it.data?.task?.zwl?.toDouble() ?: 0.0
                // Rounds to one decimal, half up; for example, 0.25 becomes 0.3 and is stored as
                // the string "0.3".
                task?.zwl = BigDecimal(zwl).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
                task?.lastTime = it.data?.task?.lastTime ?: 0L
                task?.beginTime = it.data?.task?.beginTime ?: 0L
                task?.taskTitile = it.data?.task?.taskTitile
                task?.isDelay = it.data?.task?.isDelay ?: 0
                task?.taskStatus = it.data?.task?.taskStatus
                task?.isBiaozhun = it.data?.task?.isBiaozhun ?: 0
                setTaskInfo()
                hideLoading()
            }, onError)
    }

    /**
     * Reading the fields into locals lets the task.isDelay check below smart-cast after its null
     * check.
     */
    private fun setTaskInfo() {
        val user = this.user
        val task = this.task
        val avatarUrl = DensityUtils.toUrl(user?.photoPath)
        ImageLoader.loadTransformed(
                this,
                avatarUrl,
                iv_item_test_report_question_user_avatar,
                R.mipmap.ic_avatar_default_student)
        tv_item_test_report_question_user_name.text = user?.realname
        val lastTime = task?.lastTime ?: 0L
        // A lastTime of 0, including a missing one, shows an empty time instead of the 1970 date.
        val lastTimeStr = if (lastTime == 0L) "" else dateFormat.format(Date(lastTime))
        val timespan = UiHelper.formatDuration(task?.taskTimespan ?: 0L)
        // The stored zwl string is parsed back to Double for percentage(1); a null task or zwl
        // shows 0% instead.
        tv_item_test_report_question_user_correct_proportion.text = "正确率: ${task?.zwl?.toDouble()?.percentage(1) ?: "0%"}   用时: $timespan"
        tv_item_test_report_question_user_last_time.text = "最后操作: $lastTimeStr"
        // For example, status 2 or isBiaozhun not equal to 1 gives the first label, and only
        // isBiaozhun 1 with a status other than 2 gives the standard label.
        var completionText = if (task?.status == 2 || task?.isBiaozhun != 1) "已完成" else "标准完成"
        // The delay suffix is added only when isDelay is 1 and isAutonomy is not "1", whichever
        // label was chosen above.
        if (task != null && task.isDelay == 1) {
            if (task.isAutonomy != "1") {
                completionText = "$completionText(延迟)"
            }
        }
        tv_item_test_report_question_completion.text = completionText
    }
}
