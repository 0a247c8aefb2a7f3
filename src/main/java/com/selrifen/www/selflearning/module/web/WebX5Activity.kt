/*
 * Shows a web page in an embedded browser view and connects app pages to native features. init
 * configures the view, a chrome client for titles and fullscreen video, and a web client that
 * routes links, drives the loading and network-error states and records a refresh flag; it then
 * loads the "url" extra. When the starting URL passes WebNavigator.isAppPage, this activity is
 * registered as the page's "android" object: page calls arrive on the bridge methods, which open
 * dialogs, pickers, viewers or downloads and answer the page through invokeJs. Photo picks and
 * child pages come back through onActivityResult, which uploads the photo under the taskId saved
 * by openUpload, or reloads when the child reports a refresh.
 */
package com.selrifen.www.selflearning.module.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.WebResourceError
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.module.PhotoActivity
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.DownloadHelper
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.UiHelper

import io.reactivex.Observable

import java.io.File

import kotlinx.android.synthetic.main.activity_web_x5.*

import org.json.JSONException
import org.json.JSONObject

/**
 * 加载m端页面
 */
open class WebX5Activity : TransparentStatusBarActivity(), WebBridgeListener {

    /**
     * Request code 0: when any activity launched with it returns, onActivityResult sets RESULT_OK
     * and finishes this one, whatever the child's result code. It is protected and a JvmField so
     * subclasses can launch with it.
     */
    companion object {
        @JvmField
        protected val finishRequestCode = 0
    }

    /**
     * Set by openUpload from the page's JSON before the picker opens, and read when the photo
     * comes back; it keeps its value until the next openUpload. If it is null or empty, the upload
     * is not attempted and an alert is shown instead.
     */
    private var taskId: String? = null
    /**
     * Debounce flag for openFeedback: it is true for 500 ms after a feedback list is shown, and
     * repeat calls in that window return at once.
     */
    private var feedbackShow = false
    /**
     * Created while the activity is constructed, so the delayed reset of feedbackShow is posted to
     * that thread's looper.
     */
    private val handler = Handler()

    override fun setContentResId(): Int {
        return R.layout.activity_web_x5
    }

    /**
     * 销毁webview
     */
    private fun destroyWebView() {
        // The view is first detached from its parent, then stopped, has JS turned off, is cleared
        // and blanked, and is finally destroyed. Anything thrown by destroy is swallowed so that
        // onDestroy still completes.
        if (webView_x5 != null) {
            if (webView_x5.parent != null) {
                (webView_x5.parent as ViewGroup).removeView(webView_x5)
            }
            webView_x5.stopLoading()
            webView_x5.settings.javaScriptEnabled = false
            webView_x5.clearHistory()
            webView_x5.loadUrl("about:blank")
            webView_x5.removeAllViews()
            try {
                webView_x5.destroy()
            } catch (ex: Throwable) {
            }
        }
    }

    /**
     * 切换横竖屏
     */
    private fun fullScreen() {
        // Each call flips the orientation: portrait becomes landscape, and any other orientation
        // becomes portrait. It is called both when a video enters fullscreen and when it leaves,
        // so the two calls cancel out.
        requestedOrientation = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun init() {
        window.setFormat(PixelFormat.TRANSLUCENT)

        //设置视频全屏
        try {
            // The extension can be null, in which case no video parameters are sent. Exceptions
            // are only printed so that setup continues.
            if (webView_x5.x5WebViewExtension != null) {
                val data = Bundle()

                data.putBoolean("standardFullScreen", false)
                data.putBoolean("supportLiteWnd", true)
                data.putInt("DefaultVideoScreen", 1)

                webView_x5.x5WebViewExtension.invokeMiscMethod("setVideoParams", data)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The title bar's back button first steps back through the page history and only finishes
        // the activity when there is nothing left to go back to.
        title_bar.setLeftBack(View.OnClickListener {
            if (webView_x5.canGoBack()) {
                webView_x5.goBack()
            } else {
                finish()
            }
        })

        webView_x5.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            //全屏播放配置
            override fun onShowCustomView(view: View?, customViewCallback: IX5WebChromeClient.CustomViewCallback?) {
                // Video fullscreen: rotate, hide the page, and show the view supplied by the
                // engine inside the container. onHideCustomView reverses each of these steps.
                fullScreen()
                webView_x5.visibility = View.GONE
                fl_web_x5_container.visibility = View.VISIBLE
                fl_web_x5_container.addView(view)
                super.onShowCustomView(view, customViewCallback)
            }

            override fun onHideCustomView() {
                fullScreen()
                webView_x5.visibility = View.VISIBLE
                fl_web_x5_container.removeAllViews()
                fl_web_x5_container.visibility = View.GONE
                super.onHideCustomView()
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (title!=null && webView_x5 != null) { //H5没设置title就不覆盖
                    if (!webView_x5.url.contains(title)) {
                        title_bar.setTitle(title)
                    }
                }
            }

        })

        webView_x5.settings.javaScriptEnabled = true
        webView_x5.settings.pluginState = WebSettings.PluginState.ON
        webView_x5.settings.setBuiltInZoomControls(true)
        webView_x5.settings.useWideViewPort = true
        webView_x5.settings.loadWithOverviewMode = true
        webView_x5.settings.displayZoomControls = false
        webView_x5.settings.defaultTextEncodingName = "UTF-8"
        webView_x5.settings.loadsImagesAutomatically = true //支持自动加载图片
        webView_x5.settings.saveFormData = false

        webView_x5.settings.savePassword = false
        webView_x5.settings.javaScriptCanOpenWindowsAutomatically = true

        webView_x5.settings.domStorageEnabled = true
        webView_x5.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Images start blocked. onPageStarted blocks them again for each load and onPageFinished
        // unblocks them, so images load after the rest of the page.
        webView_x5.settings.blockNetworkImage = true

        // A fixed text zoom of 100 keeps the page's text size independent of the system font
        // scale.
        webView_x5.settings.textZoom = 100

        // The bridge is attached once, based only on the starting URL. Other sites then open in a
        // new instance whose own URL check leaves the bridge off.
        if (WebNavigator.isAppPage(intent.getStringExtra("url"))) webView_x5.addJavascriptInterface(this, "android")

        webView_x5.setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // App pages load in this same view and keep the bridge. Any other URL starts a
                    // new WebX5Activity with that URL as its "url" extra.
                    if (view != null) {
                        // 其他网站的页面在新页面打开，不带android桥
                        if (WebNavigator.isAppPage(request?.url?.toString())) view.loadUrl(request?.url?.toString())
                        else startActivity(Intent(this@WebX5Activity, WebX5Activity::class.java).putExtra("url", request?.url?.toString()))
                    }
                }

                return true  // false：使用web内核跳转 true：自行处理跳转事件
            }

            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                //显示loading
                showLoading(false)

                // If there is no network when a load starts, the error view is shown.
                // onPageFinished hides it only once the network is available again.
                if (!DensityUtils.isNetworkAvailable(this@WebX5Activity)) {
                    showNetworkError()
                }

                if (webView_x5 != null) {
                    webView_x5.settings.blockNetworkImage = true
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val parsedUrl = Uri.parse(url)
                // A finished URL carrying canFlush=1 (for example ".../done?canFlush=1") sets
                // RESULT_OK with refresh=true. A caller that started this page with request code 7
                // then reloads itself.
                if (parsedUrl.getQueryParameter("canFlush") == "1") {
                    val intent = Intent()
                    intent.putExtra("refresh", true)
                    setResult(Activity.RESULT_OK, intent)
                }

                if (DensityUtils.isNetworkAvailable(this@WebX5Activity)) {
                    hideNetworkError()
                }

                if (webView_x5 != null) {
                    webView_x5.settings.blockNetworkImage = false
                    // Makes the page visible again after reload() hid it.
                    webView_x5.visibility = View.VISIBLE
                }
                //隐藏loading
                hideLoading()
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Only this older error callback hides the loading state; the newer overload just
                // calls super.
                hideLoading()
                super.onReceivedError(view, errorCode, description, failingUrl)
            }

            //新版本
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
            }
        })

        webView_x5.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength -> }

        // Nothing is loaded when the extra is null or empty. A non-empty "title" extra is shown
        // right away, and onReceivedTitle may replace it later.
        val url = intent.getStringExtra("url")
        if (url != null && url.isNotEmpty()) {
            webView_x5.loadUrl(url)
        }

        val title = intent.getStringExtra("title")
        if (!title.isNullOrEmpty()) {
            title_bar.setTitle(title)
        }
    }

    /**
     * Calls a global JS function by name with no arguments; the returned value goes to a callback
     * that ignores it.
     */
    protected fun invokeJs(functionName: String) {
        webView_x5.evaluateJavascript("javascript:$functionName()", EmptyJsCallback)
    }

    protected fun invokeJs(functionName: String, param: String) {
        // JSONObject.quote turns the parameter into a JS string literal. For example, the
        // parameter a"b produces openUpload("a\"b"). The function name itself is inserted as
        // given.
        webView_x5.evaluateJavascript("javascript:$functionName(${JSONObject.quote(param)})", EmptyJsParamCallback)
    }

    @JavascriptInterface
    override fun setHtmlTitle(title: String) {
        // Bridge methods are called on a thread other than the UI thread, so view changes are
        // posted through ThreadUtils.runOnUiThread.
        ThreadUtils.runOnUiThread {
            title_bar.setTitle(title)
        }
    }

    @JavascriptInterface
    override fun loadingChange(on: String) {
        ThreadUtils.runOnUiThread {
            // Only the exact string "on" shows the loading state; any other value hides it.
            if (on == "on") {
                showLoading(false)
            } else {
                hideLoading()
            }
        }
    }

    @JavascriptInterface
    override fun alertReturnLogin(message: String) {
        // Shows the message, blanks the stored token, opens login, and then asks the application
        // to close all activities.
        UiHelper.showToast(this@WebX5Activity, message)

        //清空token信息
        PreferenceStore.getInstance().putString("token", "")

        startActivity(Intent(this@WebX5Activity, LoginActivity::class.java))
        MyApplication.mApplication?.closeAllActivity()
    }


    @JavascriptInterface
    override fun closeTargetPage(message: String) {
        // An empty message closes the page at once. Otherwise the page closes from the dialog's
        // callback.
        if (TextUtils.isEmpty(message)) {
            finish()
        } else {
            UiHelper.showAlertDialogWithCallback(this@WebX5Activity.supportFragmentManager, "提示", message, false) {
                finish()
            }
        }
    }


    /**
     * Hides the view during the reload so a partly loaded page is not seen; onPageFinished makes
     * it visible again. onActivityResult calls this for request code 7.
     */
    override fun reload() {
        if (webView_x5 != null) {
            webView_x5.visibility = View.INVISIBLE
        }
        webView_x5.reload()
    }

    /**
     * 图片上传返回结果url
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    override fun openUpload(data: String) {
        // The JSON must contain "taskId", or a JSONException is thrown before any picker opens.
        // The id is stored first so that onActivityResult can use it for the upload.
        val jo = JSONObject(data)
        taskId = jo.getString("taskId")

        val list = arrayListOf("拍照", "从手机相册选择")

        ThreadUtils.runOnUiThread { UiHelper.showBottomList(this@WebX5Activity, list) {

            // The tapped label is matched against the two entries. The camera result comes back
            // under PictureConfig.CHOOSE_REQUEST, which onActivityResult handles.
            if (it == list[0]) {
                PictureSelector.create(this@WebX5Activity)
                        .openCamera(PictureMimeType.ofImage())
                        .setOutputCameraPath("/AWayXueXi/CameraImage/")
                        .compress(true)
                        .minimumCompressSize(512)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
            } else if (it == list[1]) {
                UiHelper.openImageGallery(this@WebX5Activity)
            }
        } }
    }

    override fun gainTaskTime(time: String) {
    }

    override fun setDoTaskTime(time: String) {
    }

    /**
     * 任务控件通知
     */
    override fun openTaskInfo(data: String) {
    }

    @JavascriptInterface
    override fun openFeedback(data: String) {
        // A quick unsynchronized check, then a second check under the lock, so only one of two
        // rapid calls shows a list. The handler clears the flag 500 ms later.
        if (feedbackShow) {
            return
        }

        synchronized(this) {
            if (!feedbackShow) {
                feedbackShow = true
                handler.postDelayed({
                    feedbackShow = false
                }, 500)

                try {
                    val jo = JSONObject(data)
                    val method = jo.getString("methodName")
                    val feedbacks = jo.getJSONArray("feedbackList")
                    val strs = ArrayList<String>()

                    // Labels keep the array's order. The tapped label is mapped back with indexOf,
                    // so duplicate labels resolve to the first match: for ["Yes","No","Yes"],
                    // tapping the third item sends the first item's actionCode.
                    for (i in 0 until feedbacks.length()) {
                        val fs = feedbacks.getJSONObject(i)
                        strs.add(fs.getString("actionMessage"))
                    }

                    UiHelper.showBottomButtonList(this@WebX5Activity, strs, "请反馈") {
                        // Sends the chosen entry's actionCode to the page function named by
                        // methodName.
                        invokeJs(method, feedbacks.getJSONObject(strs.indexOf(it)).getString("actionCode"))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    override fun openImg(data: String) {
        // The current index is the last entry whose isCheck is "1", or 0 if none is. For example,
        // isCheck values "0","1","1" give curPos 2. Any missing key throws a JSONException.
        val jo = JSONObject(data)
        val imgs = jo.getJSONArray("imgList")

        val photos = ArrayList<String>()
        var curPos = 0
        for (i in 0 until imgs.length()) {
            if (imgs.getJSONObject(i).getString("isCheck") == "1") {
                curPos = i
            }
            val photo = imgs.getJSONObject(i).getString("imgSrc")
            photos.add(photo)
        }
        startActivity(Intent(this@WebX5Activity, PhotoActivity::class.java).apply {
            putExtra("photoList", photos)
            putExtra("current", curPos)
        })
    }

    @JavascriptInterface
    override fun openFile(url: String) {
        // The loading state is shown on the UI thread, and the download runs on RxJava's io
        // scheduler into the app directory plus "/download". Success opens the file and hides the
        // loading state; an error only hides it. Progress is not used.
        ThreadUtils.runOnUiThread {
            showLoading(false)
        }

        Observable.just(2).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe({
            DownloadHelper.downloadFile(url, DensityUtils.getAppDirPath(this@WebX5Activity)
                    + "/download", object : DownloadHelper.DownloadListener {
                override fun onProgress(progress: Long, length: Long) {
                }

                override fun onSuccess(file: File?) {
                    ThreadUtils.runOnUiThread {
                        DensityUtils.openDownloadedFile(this@WebX5Activity, file)
                        hideLoading()
                    }
                }

                override fun onError(error: String?) {
                    ThreadUtils.runOnUiThread {
                        hideLoading()
                    }
                }
            })
        }, { t: Throwable? ->

        })
    }

    @JavascriptInterface
    override fun openPopup(data: String) {
        // title, mainContent, subcontent and buttonList are all required. A missing key, or a
        // color that Color.parseColor rejects, throws an exception that is caught here, and
        // nothing is shown.
        try {
            val jo = JSONObject(data)
            val title = jo.getString("title")
            val mainContent = jo.getString("mainContent")
            val subTitle = jo.getString("subcontent")
            val buttons = jo.getJSONArray("buttonList")

            // One button shows an alert and two show a confirm dialog. Any other count shows
            // nothing.
            if (buttons.length() == 1) { //单个按钮
                val button = buttons.getJSONObject(0)

                UiHelper.showAlertDialogWithButton(this@WebX5Activity.supportFragmentManager, title, mainContent, button.getString("title"), Color.parseColor(button.getString("color")), false) {
                    // jsMethod is read when the button is tapped; an empty name means no call is
                    // made to the page.
                    val method = button.getString("jsMethod")
                    if (!TextUtils.isEmpty(method)) {
                        invokeJs(method)
                    }
                }
            } else if (buttons.length() == 2) { //两个按钮
                val button1 = buttons.getJSONObject(0)
                val button2 = buttons.getJSONObject(1)

                UiHelper.showConfirmDialog(this@WebX5Activity.supportFragmentManager, title, mainContent, subTitle,
                        button1.getString("title"), Color.parseColor(button1.getString("color")), button2.getString("title"), Color.parseColor(button2.getString("color")),
                        {
                            val method = button1.getString("jsMethod")
                            if (!TextUtils.isEmpty(method)) {
                                invokeJs(method)
                            }
                        },
                        {
                            val method = button2.getString("jsMethod")
                            if (!TextUtils.isEmpty(method)) {
                                invokeJs(method)
                            }
                        })
            }
        } catch (e: java.lang.Exception) {

        }
    }

    @JavascriptInterface
    override fun targetUrl(url: String) {
        // On versions below M the target is another WebX5Activity, otherwise WebActivity. App
        // pages get "&token=" plus the stored token appended to the formatted URL. Request code 7
        // makes onActivityResult reload this page when the child returns refresh=true.
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent(this@WebX5Activity, WebX5Activity::class.java)
        } else {
            Intent(this@WebX5Activity, WebActivity::class.java)
        }
        intent.putExtra("url", DensityUtils.formatUrl(url) + if (WebNavigator.isAppPage(url)) "&token=" + token else "")
        startActivityForResult(intent, 7)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picker and code-7 results are handled only for RESULT_OK, while the finishRequestCode
        // check below runs for every result code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                if (data != null) {
                    var selectList = PictureSelector.obtainMultipleResult(data);
                    if (!selectList.isEmpty()) {
                        // 图片选择结果回调
                        val localMedia = selectList[0]

                        // 例如 LocalMedia 里面返回三种path
                        // 1.media.getPath(); 为原图path
                        // 2.media.getCutPath();为裁剪后path，需判断media.isCut();是否为true
                        // 3.media.getCompressPath();为压缩后path，需判断media.isCompressed();是否为true
                        // 如果裁剪并压缩了，已取压缩路径为准
                        var path = ""
                        // Path preference: the compressed file first, then the cropped file, then
                        // the original. Only the first selected item is used.
                        if (localMedia.isCompressed) {
                            path = localMedia.compressPath;
                        } else if (localMedia.isCut) {
                            path = localMedia.cutPath;
                        } else {
                            path = localMedia.path;
                        }

                        //上传照片
                        if (!TextUtils.isEmpty(taskId)) {
                            showLoading(false)
                            // Uploads to "alEngin/taskUploadFile" under the stored taskId. The
                            // callbacks switch to the UI thread; success passes the returned url
                            // to the page's openUpload function, and failure shows an alert.
                            DensityUtils.uploadFile(taskId!!, "alEngin/taskUploadFile", File(path), localMedia.mimeType, { url ->
                                runOnUiThread {
                                    hideLoading()
                                    invokeJs("openUpload", url)
                                }
                            }, {
                                runOnUiThread {
                                    hideLoading()
                                    alert("上传失败")
                                }
                            })
                        } else {
                            alert("上传失败")
                        }
                    }
                }
            } else if (requestCode == 7) {
                if (data != null && data.getBooleanExtra("refresh", false)) {
                    reload()
                }
            }
        }

        if (requestCode == finishRequestCode) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {

        // The system back key behaves like the title bar's back button: it goes back through page
        // history first.
        if (webView_x5 != null && webView_x5.canGoBack()) {
            webView_x5.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The view is torn down after super.onDestroy, using the fixed order described in
        // destroyWebView.
        destroyWebView()
    }

    /**
     * Shared do-nothing callbacks for evaluateJavascript, so values returned by the page are
     * discarded.
     */
    private object EmptyJsCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
        }
    }

    private object EmptyJsParamCallback : ValueCallback<String?> {
        override fun onReceiveValue(value: String?) {
        }
    }
}
