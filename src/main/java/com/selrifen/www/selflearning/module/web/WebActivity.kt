/*
 * Hosts a WebView page and, for pages that WebNavigator.isAppPage accepts, registers this activity
 * with page scripts as the "android" bridge. Its @JavascriptInterface methods open native dialogs,
 * an image viewer, photo uploads, file downloads and child WebActivity pages. Results go back to
 * the page through invokeJs, which runs a named JavaScript function through evaluateJavascript.
 * init sets up the WebView settings and clients and loads the "url" extra; the clients switch the
 * loading indicator, image blocking and the network-error view as pages start, finish or fail.
 * Child pages and upload picks report back through onActivityResult, which uses the taskId that
 * openUpload stored. Fullscreen video swaps the WebView for a container and flips the orientation,
 * and onConfigurationChanged hides or shows the bars to match.
 */
package com.selrifen.www.selflearning.module.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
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
import com.selrifen.www.selflearning.util.plusAssign

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_web.*

import org.json.JSONObject

open class WebActivity : TransparentStatusBarActivity(), WebBridgeListener {

    companion object {
        /**
         * Request code 0. Any result that comes back with this code makes onActivityResult set
         * RESULT_OK and finish, whatever the result code was.
         */
        @JvmField
        protected val closeRequestCode = 0
    }

    override fun setDoTaskTime(time:String) {

    }

    override fun gainTaskTime(time:String){

    }

    @JavascriptInterface
    override fun openImg(data:String) {
        // Expects {"imgList":[{"imgSrc":..., "isCheck":...}]}. The last entry whose isCheck is "1"
        // becomes the start index, and the index is 0 when no entry is marked. For example, with
        // three images where only the second is "1", PhotoActivity opens at current=1. A missing
        // key throws JSONException, and nothing here catches it.
        val jsonObj = JSONObject(data)
        val imgList = jsonObj.getJSONArray("imgList")
        val imgListUrl = ArrayList<String>()
        var checkedIndex = 0
        for (i in 0 until imgList.length()) {
            if (imgList.getJSONObject(i).getString("isCheck") == "1") {
                checkedIndex = i
            }
            imgListUrl.add(imgList.getJSONObject(i).getString("imgSrc"))
        }
        val intent = Intent(this,PhotoActivity::class.java)
        intent.putExtra("photoList",imgListUrl)
        intent.putExtra("current",checkedIndex)
        startActivity(intent)
    }

    override fun openTaskInfo(data:String){

    }

    /**
     * Allows only one popup at a time. It is cleared by a button callback, by parse failures, and
     * when the button count is neither 1 nor 2.
     */
    var dialogShow = false

    @JavascriptInterface
    override fun openPopup(data:String) {
        // Bridge methods are called on a WebView background thread. The first check skips the lock
        // in the common case, and the second check inside the lock stops two racing calls from
        // both showing a dialog.
        if (dialogShow) return
        synchronized(this) {
            if (dialogShow) return

            dialogShow = true
            try {
                // 解析JSON数据
                val jsonObj = JSONObject(data)
                val title = jsonObj.getString("title")
                val mainContent = jsonObj.getString("mainContent")
                val subContent = jsonObj.getString("subcontent")
                val buttonList = jsonObj.getJSONArray("buttonList")
                // Reads title, mainContent, subcontent (lowercase c) and buttonList. One button
                // shows an alert without subContent, two buttons show a confirm dialog, and any
                // other count shows nothing.
                if (buttonList.length() == 1) {
                    val button = buttonList.getJSONObject(0)
                    UiHelper.showAlertDialogWithButton(
                        supportFragmentManager,
                        title,
                        mainContent,
                        button.getString("title"),
                        Color.parseColor(button.getString("color")),
                        false
                    ) {
                        //点击确定按钮
                        val jsMethod = button.getString("jsMethod")
                        if (!TextUtils.isEmpty(jsMethod)) {
                            // This exact string reloads the page natively instead of being
                            // evaluated as JavaScript.
                            if (jsMethod == "returnOpenPopup1()")
                                reload()
                            else
                            invokeJs(jsMethod)
                        }
                        // Clearing the flag after the click lets the next openPopup call show its
                        // dialog.
                        dialogShow = false
                    }
                } else if (buttonList.length() == 2) {
                    val button1 = buttonList.getJSONObject(0)
                    val button2 = buttonList.getJSONObject(1)
                    UiHelper.showConfirmDialog(supportFragmentManager,
                        title,
                        mainContent,
                        subContent,
                        button1.getString("title"),
                        Color.parseColor(button1.getString("color")),
                        button2.getString("title"),
                        Color.parseColor(button2.getString("color")),
                        {
                            val jsMethod = button1.getString("jsMethod")
                            if (!TextUtils.isEmpty(jsMethod))
                                invokeJs(jsMethod)
                            dialogShow = false
                        }, {
                            val jsMethod = button2.getString("jsMethod")
                            if (!TextUtils.isEmpty(jsMethod))
                                invokeJs(jsMethod)
                            dialogShow = false
                        })
                } else dialogShow = false


            } catch (e: Exception) {
                // Covers JSON errors and also Color.parseColor rejecting a bad colour string, so
                // that one malformed popup does not block all later popups.
                dialogShow = false
            }
        }
    }

    /**
     * Stored by openUpload and read when the picked image returns in onActivityResult. If it is
     * still null or empty, the pick ends in the upload-failed alert.
     */
    private var taskId: String? = null

    @JavascriptInterface
    override fun openUpload(data: String) {
        taskId = JSONObject(data).getString("taskId")
        val list: ArrayList<String> = arrayListOf("拍照", "从手机相册选择")
        // The bottom list is shown on the UI thread because bridge calls arrive on a background
        // thread. The chosen text is matched against the list: the first entry opens the camera
        // and the second opens the gallery.
        ThreadUtils.runOnUiThread { UiHelper.showBottomList(this@WebActivity, list) {
            if (it == list[0]) {
                // The camera result returns with PictureConfig.CHOOSE_REQUEST. Images under the
                // 512 threshold are left uncompressed, so onActivityResult then picks their
                // original path.
                PictureSelector.create(this@WebActivity)
                    .openCamera(PictureMimeType.ofImage())
                    .setOutputCameraPath("/AWayXueXi/CameraImage/") //自定义拍照图片存储路径
                    .compress(true) //是否压缩处理
                    .minimumCompressSize( 512) //小于多少友的图片不进行压缩
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            } else if (it == list[1]) {
                UiHelper.openImageGallery(this@WebActivity)
            }
        } }
    }

    @JavascriptInterface
    override fun openFile(url: String) {
        // The value 2 only starts the chain. The first map step shows the loading view on the main
        // thread, then subscribe switches to the IO scheduler to run the download. The listener
        // hides the loading view on the UI thread on both success and error.
        compositeDisposable.plusAssign(
            Observable.just(2)
                .observeOn(AndroidSchedulers.mainThread())
                .map{
                    showLoading(false)
                }
                .observeOn(Schedulers.io()).subscribe({

                    DownloadHelper.downloadFile(
                        url, DensityUtils.getStoragePath(this) + "/download",
                        object : DownloadHelper.DownloadListener {
                            override fun onProgress(currentLength: Long, totalLength: Long) {
                            }

                            override fun onSuccess(file: File?) {
                                DensityUtils.openFile(this@WebActivity, file)
                                ThreadUtils.runOnUiThread {
                                    hideLoading()
                                }
                            }

                            override fun onError(error: String?) {
                                ThreadUtils.runOnUiThread {
                                    hideLoading()
                                }
                            }
                        })

                }, {

                })
        )
    }

    @JavascriptInterface
    override fun setHtmlTitle(title: String) {
        ThreadUtils.runOnUiThread {
            // The title bar is a view, so it is updated on the UI thread.
            title_bar.setTitle(title)
        }
    }

    @JavascriptInterface
    override fun targetUrl(url: String) {
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        val intent = Intent(this, WebActivity::class.java)
        // Opens a child WebActivity for request code 7. App pages get the stored token appended as
        // a token parameter, and other pages get no token. The child can send back a "refresh"
        // flag that onActivityResult uses to reload this page.
        intent.putExtra("url", DensityUtils.getUrlWithParams(url) + if (WebNavigator.isAppPage(url)) "&token=${token}" else "")
        startActivityForResult(intent, 7)
    }

    @JavascriptInterface
    override fun closeTargetPage(message: String) {
        // A null or empty message closes the page at once. Otherwise the page closes only after
        // the notice dialog's callback runs.
        if (TextUtils.isEmpty(message))
            finish()
        else {
            UiHelper.showAlertDialogWithCallback(
                supportFragmentManager,
                "提示",
                message,
                false
            ) {
                finish()
            }
        }
    }

    /**
     * Created while the activity is built, so the delayed reset runs on that thread's looper.
     */
    val handler = Handler()
    /**
     * Debounces openFeedback. The flag stays set for 500 ms whatever the outcome, so a second call
     * 200 ms after the first returns early, while a call at 600 ms goes through.
     */
    var feedbackShow = false;

    @JavascriptInterface
    override fun openFeedback(data: String) {
        if (feedbackShow) return
        synchronized(this) {
            if (feedbackShow) return
            feedbackShow = true

            handler.postDelayed({
                feedbackShow = false
            }, 500L)

            try {
                // Expects methodName and feedbackList entries of {actionMessage, actionCode}. The
                // tapped text is mapped back with indexOf, so when two actionMessage values are
                // the same, the first entry's actionCode is sent. The page's methodName function
                // then receives that code as a quoted string.
                val jsonObj = JSONObject(data)
                val methodName = jsonObj.getString("methodName")
                val feedbackList = jsonObj.getJSONArray("feedbackList")
                val feedbackArrayList = ArrayList<String>()
                for (j in 0 until feedbackList.length()) {
                    feedbackArrayList.add(feedbackList.getJSONObject(j).getString("actionMessage"))
                }
                UiHelper.showBottomButtonList(this, feedbackArrayList, "请反馈") {
                    //点击返回值
                    val actionCode =
                        feedbackList.getJSONObject(feedbackArrayList.indexOf(it)).getString("actionCode")
                    invokeJs(methodName, actionCode)
                }

            } catch (e: Exception) {
                // A failure is only logged; the delayed handler still clears feedbackShow.
                e.printStackTrace()
            }

        }
    }

    @JavascriptInterface
    override fun alertReturnLogin(message: String) {
        UiHelper.showToast(this, message)
        PreferenceStore.getInstance().putString("token", "")
        startActivity(Intent(this, LoginActivity::class.java))
        MyApplication.mApplication?.closeAllActivity()
    }

    @JavascriptInterface
    override fun loadingChange(on:String) {
        ThreadUtils.runOnUiThread {
            // Only the exact value "on" shows the loading view; any other value, including an
            // empty string, hides it.
            if ("on" == on) {
                showLoading(false)
            } else {
                hideLoading()
            }
        }
    }

    override fun init() {
        // The title-bar back button walks the WebView history before it finishes the activity,
        // which matches onBackPressed.
        title_bar.setLeftBack(View.OnClickListener {
            if (webView.canGoBack())
                webView.goBack()
            else
                finish()
        })

        webView.webChromeClient = object : WebChromeClient() {
            //当WebView页面的Title发生改变
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (title != null && webView != null) {
                    // Titles that appear inside the current URL are skipped, so a URL-like title
                    // does not replace the text in the bar.
                    if (!webView.url.contains(title)) {
                        title_bar.setTitle(title)
                    }
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            // Enters fullscreen video: rotates the screen, hides the WebView and shows the player
            // view in fl_web_container. fullScreen toggles from the current orientation, so
            // portrait goes to landscape here and back to portrait in onHideCustomView.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                fullScreen()

                webView.visibility = View.GONE
                fl_web_container.visibility = View.VISIBLE
                fl_web_container.addView(view)
                super.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                //退出全屏显示，恢复竖屏显示
                fullScreen()

                webView.visibility = View.VISIBLE
                fl_web_container.removeAllViews()
                fl_web_container.visibility = View.GONE
                super.onHideCustomView()
            }
        }

        // Renders the WebView into a hardware layer.
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.builtInZoomControls = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.displayZoomControls = false
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.loadsImagesAutomatically = true
        webSettings.saveFormData = false
        webSettings.savePassword = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.databaseEnabled = true
        webSettings.setAppCachePath(DensityUtils.getCachePath() + "webCache/")
        webSettings.setAppCacheEnabled(true)
        // Images stay blocked while a page loads; onPageFinished lifts the block and onPageStarted
        // sets it again for each new load.
        webSettings.blockNetworkImage = true
        webSettings.textZoom = 100
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an HTTPS page load some HTTP sub-resources on API 21 and
            // above.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE;
        }
        // The bridge is registered only when the initial URL is an app page, and page scripts
        // reach it as window.android. It stays attached for the WebView's lifetime, so
        // shouldOverrideUrlLoading sends non-app links to a new activity instead.
        if (WebNavigator.isAppPage(intent.getStringExtra("url"))) webView.addJavascriptInterface(this, "android")
        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView?, url: String?) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val parseUrl = Uri.parse(url)
                // A finished URL carrying canFlush=1 sets refresh=true as the result. The parent
                // WebActivity handles that under request code 7 and reloads.
                val flag = parseUrl.getQueryParameter("canFlush")
                if(flag=="1"){
                    setResult(Activity.RESULT_OK, Intent().apply { putExtra("refresh", true) })
                }
                // Also shows the WebView again after reload() made it INVISIBLE.
                if (webView != null) {
                    webView.settings.blockNetworkImage = false
                    webView.visibility = View.VISIBLE
                }
                hideLoading()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading(false)
                hideNetworkError()
                if (webView != null) {
                    webView.settings.blockNetworkImage = true
                }
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                hideLoading()
                // Legacy callback. Only timeout, IO, connect and host-lookup failures show the
                // network-error view; other codes just hide the loading view.
                if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showNetworkError()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returns true in every case, so the WebView never navigates by itself. App pages
                // load in place, and other links open in a new WebActivity whose initial URL
                // decides whether it gets the bridge.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (view != null) {
                        // 其他网站的页面在新页面打开，不带android桥
                        if (WebNavigator.isAppPage(request?.url?.toString())) view.loadUrl(request?.url?.toString())
                        else startActivity(Intent(this@WebActivity, WebActivity::class.java).putExtra("url", request?.url?.toString()))
                    }
                }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request-based callback shows the network-error view only for the
                        // disconnected description, and only on API 23 and above.
                        if (error.description == "net::ERR_INTERNET_DISCONNECTED") {
                            showNetworkError()
                        }
                    }
                }
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength -> }

        // Loads only a non-empty URL. A "title" extra sets the bar text until onReceivedTitle
        // replaces it.
        val newWebUrl = intent.getStringExtra("url")
        if (newWebUrl != null && newWebUrl.isNotEmpty()) {
            webView.loadUrl(newWebUrl)
        }
        val newTitle = intent.getStringExtra("title")
        if (!TextUtils.isEmpty(newTitle)) {
            title_bar.setTitle(newTitle)
        }
    }

    override fun reload() {
        if (webView != null) {
            // The WebView stays hidden until onPageFinished shows it, so the old content is not
            // shown while the page reloads.
            webView.visibility = View.INVISIBLE
        }
        webView.reload()
    }

    override fun setContentResId(): Int = R.layout.activity_web


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Refresh and upload results are acted on only with RESULT_OK. closeRequestCode is checked
        // further down, whatever the result.
        if (resultCode == RESULT_OK) {
            if(requestCode == 7){
                if(data!=null){
                    val canFlush = data.getBooleanExtra("refresh", false)
                    if(canFlush){
                        reload()
                    }
                }
            }else if(requestCode==PictureConfig.CHOOSE_REQUEST){
                if(data!=null){
                    // 圖片選擇結果回調
                    val selectList = PictureSelector.obtainMultipleResult(data)

                    if(!selectList.isEmpty()){
                        val localMedia = selectList[0]

                        // The path is chosen in the order compressed, then cropped, then original.
                        // A camera shot that was compressed therefore uploads compressPath.
                        val file: String? =
                            if (localMedia.isCompressed)
                                localMedia.compressPath
                            else if (localMedia.isCut)
                                localMedia.cutPath
                            else
                                localMedia.path

                        // The upload callbacks may run off the main thread, so both switch to it.
                        // On success the response text is passed to the page's openUpload
                        // function.
                        if (!TextUtils.isEmpty(taskId)) {
                            showLoading(false)
                            DensityUtils.uploadFile(
                                taskId!!, "alEngin/taskUploadFile", File(file),
                                localMedia.mimeType, {
                                    //callback
                                    runOnUiThread {
                                        hideLoading()
                                        invokeJs("openUpload", it)
                                    }
                                }, {
                                    runOnUiThread {
                                        hideLoading()
                                        alert("上传失败")
                                    }
                                }
                            )
                        } else {
                            alert("上传失败")
                        }
                    }

                }
            }
        }
        // Passes RESULT_OK up to the caller and closes, so a chain of pages started with code 0
        // closes one after another.
        if (requestCode == closeRequestCode) {
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onBackPressed() {
        if (webView != null && webView.canGoBack())
            webView.goBack()
        else
            super.onBackPressed()
    }

    /**
     * Appends "()", so functionName must be a bare name such as "refreshList". The result callback
     * ignores the return value.
     */
    protected fun invokeJs(functionName: String) {
        webView.evaluateJavascript("javascript:$functionName()") { }
    }

    protected fun invokeJs(functionName: String, param: String) {
        // 转义参数，使其保持在单引号字符串内
        val escapedParam = param.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
        webView.evaluateJavascript("javascript:$functionName('$escapedParam')") { }
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        when (config.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                view_status_bar_replace.visibility = View.GONE
                title_bar.visibility = View.GONE
            }
            Configuration.ORIENTATION_PORTRAIT -> {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
                view_status_bar_replace.visibility = View.VISIBLE
                title_bar.visibility = View.VISIBLE
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        destroyWebView()
    }

    private fun destroyWebView() {
        // The WebView is detached, stopped and has JavaScript turned off so the bridge gets no
        // more calls. Its history is then cleared and a blank page loaded before destroy. Any
        // error thrown by destroy is swallowed.
        if (webView != null) {
            (webView.parent as ViewGroup?)?.removeView(webView)
            webView.stopLoading()
            webView.settings.javaScriptEnabled = false
            webView.clearHistory()
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            try {
                webView.destroy()
            } catch (ex: Throwable) {

            }
        }
    }

    //切换横竖屏
    private fun fullScreen() {
        // Toggles against the current orientation, so two calls return the screen to where it
        // started.
        val orientation = resources.configuration.orientation
        requestedOrientation = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

    }
}
