/*
 * Hosts an X5 WebView that loads the URL passed in the fragment arguments and, only when that URL
 * is an app page, exposes itself to page scripts under the name "android". Page scripts call the
 * bridge methods to show dialogs, pick and upload an image, download and open files, view photos
 * or open further pages. Results from the activities started there come back through
 * onActivityResult and reach the page through invokeJs or a reload. openUpload stores taskId,
 * which the later picker result reads, so openUpload has to run first. destroyWebView tears the
 * view down on both view and fragment destruction.
 */
package com.selrifen.www.selflearning.module.web

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.PhotoActivity
import com.selrifen.www.selflearning.module.homework.HomeworkResultActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.DownloadHelper
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_web_x5.*

import org.json.JSONObject

import java.io.File

class WebX5Fragment : BaseFragment(), WebBridgeListener {

    /**
     * Set by openUpload and read when the picked image comes back; if it is empty the upload is
     * refused.
     */
    private var taskId: String? = null

    override fun provideContentResId(): Int {
        return R.layout.activity_web_x5
    }

    /**
     * Request code for HomeworkResultActivity; onActivityResult has no branch for it.
     */
    private var taskResultRequestCode: Int = 0

    /**
     * Applies the optional title and status bar, configures the WebView and its clients, registers
     * back handling, then loads the formatted URL last so every client is already in place.
     */
    override fun init() {
        val title: String? = arguments?.getString("title")
        if (title != null) {
            showTitleBar()
            title_bar.setTitle(title)
        }
        if (arguments?.getBoolean("showStatusBar") == true) {
            showStatusBar()
        }

        webView_x5.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, receivedTitle: String?) {
                super.onReceivedTitle(view, receivedTitle)
                // An explicit title argument wins, so page titles are applied only when none was
                // passed.
                if (title?.isNotEmpty() == true) {
                    return
                }
                if (receivedTitle != null && webView_x5 != null) {
                    val url = webView_x5.url
                    // A received title that is part of the current URL, such as the bare URL
                    // reported for an untitled page, is skipped.
                    if (!url.contains(receivedTitle)) {
                        title_bar.setTitle(receivedTitle)
                    }
                }
            }
        }

        webView_x5.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val settings = webView_x5.settings
        settings.javaScriptEnabled = true
        settings.pluginState = WebSettings.PluginState.ON //支持插件
        settings.setBuiltInZoomControls(true) // 显示放大缩小
        settings.useWideViewPort = true //设置将图片调整到适合webview的大小,加载自适应
        settings.loadWithOverviewMode = true // 缩放至屏幕的大小
        settings.displayZoomControls = false //隐藏原生的缩放控件
        settings.defaultTextEncodingName = "UTF-8"//设置编码格式
        settings.loadsImagesAutomatically = true // 加载图片
        settings.saveFormData = false // 不保存表单数据
        settings.savePassword = false // 不保存用户名和密码
        settings.blockNetworkImage = false
        settings.javaScriptCanOpenWindowsAutomatically = true // 支持通过JS打开新窗口
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // This second assignment overrides the false set above, so images stay blocked until
        // onPageFinished unblocks them.
        settings.blockNetworkImage = true
        settings.textZoom = 100

        // The bridge is added only for the initial URL; later pages loaded in place also pass the
        // isAppPage check in shouldOverrideUrlLoading.
        if (WebNavigator.isAppPage(arguments?.getString("url"))) webView_x5.addJavascriptInterface(this, "android")
        webView_x5.webViewClient = object : WebViewClient() {
            // Clears the network error only when online, releases the images held back during
            // loading, drops the cache and shows the view again after reload hid it.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val context = context
                if (context != null && DensityUtils.isNetworkConnected(context)) {
                    hideNetworkError()
                }
                if (webView_x5 != null) {
                    webView_x5.settings.blockNetworkImage = false
                    webView_x5.clearCache(true)
                    webView_x5.visibility = View.VISIBLE
                }
                hideLoading()
            }

            // Every load shows the loading overlay; the error view is shown only when no network
            // is detected at start.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading(false)
                val context = context
                if (context != null && !DensityUtils.isNetworkConnected(context)) {
                    showNetworkError()
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                hideLoading()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            // App pages load in this WebView and keep the bridge; any other URL opens in a new
            // WebX5Activity.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null) {
                    // 其他网站的页面在新页面打开，不带android桥
                    if (WebNavigator.isAppPage(request?.url?.toString())) view.loadUrl(request?.url?.toString())
                    else startActivity(Intent(activity, WebX5Activity::class.java).putExtra("url", request?.url?.toString()))
                }
                // Returning true means the WebView never navigates by itself; on SDKs below
                // Lollipop, or when view is null, nothing is loaded.
                return true
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }
        }

        webView_x5.setDownloadListener(EmptyDownloadListener)
        // Back walks the WebView history first and finishes the host activity only when no history
        // is left.
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                if (webView_x5 != null && webView_x5.canGoBack()) {
                    webView_x5?.goBack()
                } else {
                    activity?.finish()
                }
            }
        })

        val url = arguments?.getString("url")
        webView_x5.loadUrl(DensityUtils.formatUrl(url))
    }

    /**
     * Hides the view until onPageFinished makes it visible again.
     */
    override fun reload() {
        if (webView_x5 != null) {
            webView_x5.visibility = View.INVISIBLE
        }
        webView_x5.reload()
    }

    /**
     * Calls a page function with no arguments, e.g. "done" becomes javascript:done().
     */
    private fun callJs(js: String) {
        webView_x5.evaluateJavascript("javascript:$js()", NoOpEvaluateCallback)
    }

    /**
     * Handles two results: an image chosen for upload, and a refresh flag returned by the page
     * that targetUrl started with code 7.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                if (data != null) {
                    val list = PictureSelector.obtainMultipleResult(data)
                    if (!list.isEmpty()) {
                        val path: String
                        val localMedia = list[0]
                        // Prefers the compressed file, then the cropped one, then the original
                        // path.
                        if (localMedia.isCompressed) {
                            path = localMedia.compressPath
                        } else if (localMedia.isCut) {
                            path = localMedia.cutPath
                        } else {
                            path = localMedia.path
                        }
                        if (!TextUtils.isEmpty(taskId)) {
                            showLoading(false)
                            // Both callbacks are posted to the UI thread before the overlay is
                            // touched; on success the server response is passed back to the page's
                            // openUpload function.
                            DensityUtils.uploadFile(taskId, "alEngin/taskUploadFile", File(path), localMedia.mimeType, {
                                ThreadUtils.runOnUiThread(Runnable {
                                    hideLoading()
                                    invokeJs("openUpload", it)
                                })
                            }, {
                                ThreadUtils.runOnUiThread(Runnable {
                                    hideLoading()
                                    alert("上传失败")
                                })
                            })
                        } else {
                            alert("上传失败")
                        }
                    }
                }
            } else if (requestCode == 7) {
                if (data != null) {
                    val reload = data.getBooleanExtra("refresh", false)
                    if (reload) {
                        reload()
                    }
                }
            }
        }
    }

    /**
     * Detaches the view from its parent first, then stops loading, disables scripts, clears
     * history and blanks the page before destroying it; any exception from destroy is swallowed.
     */
    private fun destroyWebView() {
        // The null check lets the second call, from onDestroy after onDestroyView, pass without
        // touching a view that is already gone.
        if (webView_x5 != null) {
            val parent = webView_x5.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(webView_x5)
            }
            webView_x5.stopLoading()
            webView_x5.settings.javaScriptEnabled = false
            webView_x5.clearHistory()
            webView_x5.loadUrl("about:blank")
            webView_x5.removeAllViews()
            try {
                webView_x5.destroy()
            } catch (t: Throwable) {

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyWebView()
    }

    /**
     * Expects JSON with methodName and a feedbackList of objects holding actionMessage and
     * actionCode; any parse error is silently dropped.
     */
    @JavascriptInterface
    override fun openFeedback(data: String) {
        try {
            val jsonObject = JSONObject(data)
            val methodName = jsonObject.getString("methodName")
            val ja = jsonObject.getJSONArray("feedbackList")
            val feedBackList = ArrayList<String>()
            val length = ja.length()
            for (i in 0 until length) {
                feedBackList.add(ja.getJSONObject(i).getString("actionMessage"))
            }
            UiHelper.showBottomButtonListFromFragment(this, feedBackList, "请反馈") {
                // Maps the chosen message back to its array position, so with duplicate messages
                // the first match's actionCode is sent, e.g. ["A","B","A"] picking "A" sends entry
                // 0's code.
                invokeJs(methodName, ja.getJSONObject(feedBackList.indexOf(it)).getString("actionCode"))
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Downloads the URL into the app data dir's download folder on an IO thread, then opens the
     * file on the UI thread; on error it only hides the overlay.
     */
    @JavascriptInterface
    override fun openFile(url: String) {
        showLoading(false)
        // The emitted value 2 is unused; the Observable only moves the download onto
        // Schedulers.io().
        val subscribe = Observable.just(2).observeOn(Schedulers.io())
                .subscribe({
                    DownloadHelper.downloadFile(url, DensityUtils.getAppDataDir(context) + "/download",
                            object : DownloadHelper.DownloadListener {
                                override fun onProgress(totalBytes: Long, currentBytes: Long) {

                                }

                                override fun onError(message: String?) {
                                    ThreadUtils.runOnUiThread(Runnable {
                                        hideLoading()
                                    })
                                }

                                override fun onSuccess(file: File?) {
                                    ThreadUtils.runOnUiThread(Runnable {
                                        DensityUtils.openFile(activity, file)
                                        hideLoading()
                                    })
                                }
                            })
                })
        // Kept in compositeDisposable so the subscription is tracked together with the fragment's
        // others.
        compositeDisposable += subscribe
    }

    /**
     * Builds the photo list from imgList and opens PhotoActivity at the selected entry; parse
     * errors are not caught here.
     */
    @JavascriptInterface
    override fun openImg(data: String) {
        val jsonObject = JSONObject(data)
        val imgArray = jsonObject.getJSONArray("imgList")
        val photos = ArrayList<String>()
        var checkedIndex = 0
        val length = imgArray.length()
        for (i in 0 until length) {
            // The last entry flagged "1" wins, e.g. flags ["0","1","1"] give index 2; with none
            // flagged the index stays 0.
            if (imgArray.getJSONObject(i).getString("isCheck") == "1") {
                checkedIndex = i
            }
            val url = imgArray.getJSONObject(i).getString("imgSrc")
            photos.add(url)
        }
        val intent = Intent(activity, PhotoActivity::class.java)
        intent.putExtra("photoList", photos)
        intent.putExtra("current", checkedIndex)
        startActivity(intent)

    }


    /**
     * Shows a one-button or two-button dialog from JSON; any other button count shows nothing, and
     * a missing key such as subcontent aborts silently even for one button.
     */
    @JavascriptInterface
    override fun openPopup(data: String) {
        try {
            val jsonObject = JSONObject(data)
            val title = jsonObject.getString("title")
            val content = jsonObject.getString("mainContent")
            val subContent = jsonObject.getString("subcontent")
            val buttonList = jsonObject.getJSONArray("buttonList")

            // Each button's jsMethod is read only on click and called with no arguments through
            // callJs when it is not empty.
            if (buttonList.length() == 1) {
                val jsonObj = buttonList.getJSONObject(0)
                val btnTitle = jsonObj.getString("title")
                val color = jsonObj.getString("color")
                UiHelper.showAlertDialogWithButton(childFragmentManager, title, content,
                        btnTitle, Color.parseColor(color), false) {
                    val jsMethod = jsonObj.getString("jsMethod")
                    if (!TextUtils.isEmpty(jsMethod)) {
                        callJs(jsMethod)

                    }
                }
            } else if (buttonList.length() == 2) {
                val obj1 = buttonList.getJSONObject(0)
                val obj2 = buttonList.getJSONObject(1)
                UiHelper.showConfirmDialog(childFragmentManager, title, content, subContent,
                        obj1.getString("title"),
                        Color.parseColor(obj1.getString("color")),
                        obj2.getString("title"),
                        Color.parseColor(obj2.getString("color")), {
                    val jsMethod = obj1.getString("jsMethod")
                    if (!TextUtils.isEmpty(jsMethod)) {
                        callJs(jsMethod)
                    }
                }, {
                    val jsMethod = obj2.getString("jsMethod")
                    if (!TextUtils.isEmpty(jsMethod)) {
                        callJs(jsMethod)
                    }
                })
            }
        } catch (e: Exception) {

        }
    }

    /**
     * Passes the raw JSON string on to HomeworkResultActivity.
     */
    @JavascriptInterface
    override fun openTaskInfo(data: String) {
        val intent = Intent(activity, HomeworkResultActivity::class.java)
        intent.putExtra("data", data)
        startActivityForResult(intent, taskResultRequestCode)
    }


    /**
     * Stores data.taskId for the later upload, then offers camera or gallery on the UI thread.
     */
    @JavascriptInterface
    override fun openUpload(data: String) {
        val jsonObject = JSONObject(data)
        taskId = jsonObject.getJSONObject("data").getString("taskId")
        val actions = arrayListOf("拍照", "从手机相册选择")
        ThreadUtils.runOnUiThread { UiHelper.showBottomList(baseActivity, actions) {
            when (it) {
                actions[0] -> {
                    // The camera result arrives in onActivityResult under CHOOSE_REQUEST,
                    // compressed with a 512 minimum size.
                    PictureSelector.create(this)
                            .openCamera(PictureMimeType.ofImage())
                            .setOutputCameraPath("/AWayXueXi/CameraImage/")
                            .compress(true)
                            .minimumCompressSize(512)
                            .forResult(PictureConfig.CHOOSE_REQUEST)

                }
                actions[1] -> {
                    UiHelper.openImageGallery(baseActivity)
                }
            }
        } }
    }

    override fun gainTaskTime(time: String) {

    }

    override fun setDoTaskTime(time: String) {

    }

    /**
     * Shows the message, clears the stored token, closes all activities, then starts the login
     * screen through the app's own URI scheme.
     */
    @JavascriptInterface
    override fun alertReturnLogin(message: String) {
        val context = context ?: return
        UiHelper.showToast(context, message)

        PreferenceStore.getInstance().putString("token", "")
        MyApplication.mApplication?.closeAllActivity()

        val uri = Uri.Builder().scheme("away")
                .authority("com.selrifen.www.selflearning").appendPath("/login").build()
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Only the exact string "on" shows the overlay; any other value hides it.
     */
    @JavascriptInterface
    override fun loadingChange(type: String) {
        ThreadUtils.runOnUiThread(Runnable {
            if (type == "on") {
                showLoading(false)
            } else {
                hideLoading()
            }
        })
    }

    /**
     * Bridge calls arrive off the main thread, so the title change is posted to the UI thread.
     */
    @JavascriptInterface
    override fun setHtmlTitle(params: String) {
        ThreadUtils.runOnUiThread(Runnable {
            title_bar.setTitle(params)
        })
    }


    /**
     * Accepted from the page but does nothing.
     */
    @JavascriptInterface
    override fun closeTargetPage(message: String) {
    }

    /**
     * Opens the URL in WebX5Activity below Marshmallow and WebActivity otherwise, with request
     * code 7 so a returned refresh flag reloads this page.
     */
    @JavascriptInterface
    override fun targetUrl(url: String) {
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        var targetIntent: Intent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            targetIntent = Intent(activity, WebX5Activity::class.java)
        } else {
            targetIntent = Intent(activity, WebActivity::class.java)
        }
        // Only app pages get the stored token appended, e.g. token abc adds "&token=abc" to the
        // formatted URL.
        targetIntent.putExtra("url", DensityUtils.formatUrl(url) + if (WebNavigator.isAppPage(url)) "&token=$token" else "")

        startActivityForResult(targetIntent, 7)
    }

    /**
     * Passes one string argument in single quotes, e.g. ("openUpload", "{\"a\":1}") runs
     * javascript:openUpload('{"a":1}').
     */
    private fun invokeJs(functionName: String, json: String) {
        webView_x5.evaluateJavascript("javascript:$functionName('$json')", NoOpValueCallback)
    }

    /**
     * Destroys the WebView before the base class tears down the view.
     */
    override fun onDestroyView() {
        destroyWebView()
        super.onDestroyView()
    }

}
