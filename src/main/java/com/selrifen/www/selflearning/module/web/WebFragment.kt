/*
 * Hosts a WebView that loads the URL passed in the fragment's arguments and, when
 * WebNavigator.isAppPage accepts that URL, registers this fragment with page script under the name
 * "android" so the page can call the bridge methods below. Those methods show the loading
 * indicator, dialogs, an image viewer, file downloads, photo upload and new web pages, and several
 * answer the page through invokeJs. Results from the activities they start come back through
 * onActivityResult. A photo picked for upload is sent using the taskId that openUpload saved
 * earlier, and a request-code-7 result can reload the page. The WebView is torn down in both
 * onDestroyView and onDestroy.
 */
package com.selrifen.www.selflearning.module.web

import android.annotation.SuppressLint
import android.annotation.TargetApi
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
import kotlinx.android.synthetic.main.activity_web.*
import java.io.File
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
open class WebFragment : BaseFragment(), WebBridgeListener {

    /**
     * Set by openUpload from the page's JSON and read when the camera result arrives; if it is
     * still null or empty at that point, the upload is reported as failed without sending
     * anything.
     */
    private var taskId: String? = null
    /**
     * Request code used for HomeworkResultActivity; onActivityResult has no branch for 0, so that
     * activity's result is not acted on here.
     */
    private val taskResultRequestCode = 0

    override fun provideContentResId(): Int {
        return R.layout.activity_web
    }

    override fun init() {
        val title = arguments?.getString("title")
        // A non-empty "title" argument fixes the title bar text, and onReceivedTitle then ignores
        // titles sent by the page.
        title?.let {
            showTitleBar()
            title_bar.setTitle(it)
        }
        if (arguments?.getBoolean("showStatusBar") == true) {
            showStatusBar()
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, receivedTitle: String?) {
                super.onReceivedTitle(view, receivedTitle)
                if (!title.isNullOrEmpty() && title.isNotEmpty()) {
                    return
                }
                if (receivedTitle != null) {
                    if (webView != null) {
                        val url = webView.url
                        // A received title contained in the current URL, such as the bare address
                        // reported for a page without a title element, is not shown.
                        if (!url.contains(receivedTitle)) {
                            title_bar.setTitle(receivedTitle)
                        }
                    }
                }
            }
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val webSettings = webView.settings
        // JavaScript must be on for both the page scripts and the "android" bridge registered
        // below.
        webSettings.javaScriptEnabled = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.builtInZoomControls = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.displayZoomControls = false
        webSettings.defaultTextEncodingName = "UTF-8"

        webSettings.loadsImagesAutomatically = true  //支持自动加载图片


        webSettings.saveFormData = false
        webSettings.savePassword = false
        webSettings.blockNetworkImage = false
        webSettings.javaScriptCanOpenWindowsAutomatically = true  //支持通过JS打开新窗口
        webSettings.domStorageEnabled = true  //设置适应Html5的一些方法
        //缓存模式如下：
        //    1.LOAD_CACHE_ONLY:不使用网络,只读取本地缓存数据
        //    2.LOAD_DEFAULT:根据cache-control决定是否从网络上取数据
        //    3.LOAD_NO_CACHE:不使用缓存,只从网络获取数据
        //    4.LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Overrides the false set above, so images wait until onPageFinished unblocks them and
        // text appears first.
        webSettings.blockNetworkImage = true

        // Keeps page text at 100 percent regardless of the system font scale.
        webSettings.textZoom = 100

        // 5.0以上允许https页面加载http图片等，不加载http脚本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Decided once from the starting URL; other sites never load in this WebView because
        // shouldOverrideUrlLoading sends them to a new WebActivity, so the bridge is only exposed
        // to app pages.
        if (WebNavigator.isAppPage(arguments?.getString("url"))) webView.addJavascriptInterface(this, "android")
        webView.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (webView != null) {
                    val webSettings = webView.settings
                    webSettings.blockNetworkImage = false
                    // Passing true also deletes cached files on disk, which matches the
                    // LOAD_NO_CACHE mode set above.
                    webView.clearCache(true)
                    // Shows the view again after reload() hid it.
                    webView.visibility = View.VISIBLE
                }
                hideLoading()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoading(false)
                hideNetworkError()
            }

            // Legacy callback: only these four network codes show the network error view; any
            // other error just hides the loading indicator.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                hideLoading()
                if (errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    showNetworkError()
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // 其他网站的页面在新页面打开，不带android桥
                    if (WebNavigator.isAppPage(request?.url?.toString())) view?.loadUrl(request?.url?.toString())
                    else startActivity(Intent(activity, WebActivity::class.java).putExtra("url", request?.url?.toString()))
                }
                // Returning true means the WebView never follows a link on its own; every
                // navigation goes through the branch above.
                return true
            }

            @TargetApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (error != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    when (error.description) {
                        "net::ERR_INTERNET_DISCONNECTED" -> showNetworkError()
                    }
                }
            }
        }
        // Download requests from the page are ignored; files are fetched only through openFile.
        webView.setDownloadListener { _, _, _, _, _ -> }

        // Back steps through WebView history first and finishes the host activity only when there
        // is no page left to go back to.
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {

                val webViewAlias = webView
                if (webViewAlias != null && webViewAlias.canGoBack()) {
                    webViewAlias.goBack()
                } else {
                    activity?.finish()
                }
            }
        })
        val url = arguments?.getString("url")
        webView.loadUrl(DensityUtils.formatUrl(url))
    }

    private fun invokeJs(functionName: String) {
        // Calls a global function in the page with no arguments and discards its return value;
        // evaluateJavascript must run on the UI thread, so callers that start on a background
        // thread post here first.
        webView.evaluateJavascript("javascript:$functionName()") { }
    }

    private fun invokeJs(functionName: String, param: String) {
        // JSONObject.quote turns the parameter into one double-quoted, escaped string literal,
        // e.g. a"b becomes "a\"b", so the call reads openUpload("a\"b").
        webView.evaluateJavascript("javascript:$functionName(${JSONObject.quote(param)})") { }
    }

    @JavascriptInterface
    override fun loadingChange(status: String) {
        // Bridge methods are called on a WebView background thread, so UI work is posted to the
        // main thread; "on" shows the indicator and any other value hides it.
        ThreadUtils.runOnUiThread(Runnable {
            if (status == "on") {
                showLoading(false)
            } else {
                hideLoading()
            }
        })
    }

    @JavascriptInterface
    override fun closeTargetPage(executor: String) {

    }

    override fun setDoTaskTime(time: String) {

    }

    override fun gainTaskTime(time: String) {

    }

    @JavascriptInterface
    override fun alertReturnLogin(message: String) {
        // Does nothing once the fragment is detached. Otherwise it clears the stored token and
        // closes every activity before opening the login screen through the app's own URI scheme,
        // so that screen starts with no saved session.
        val context = context ?: return
        UiHelper.showToast(context, message)

        PreferenceStore.getInstance().putString("token", "")
        MyApplication.mApplication?.closeAllActivity()

        val uri = Uri.Builder().scheme("away").authority("com.selrifen.www.selflearning").appendPath("/login").build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    override fun reload() {
        if (webView != null) {
            // Hidden until onPageFinished makes the reloaded page visible again.
            webView.visibility = View.INVISIBLE
        }
        webView.reload()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored; CHOOSE_REQUEST comes from the camera started in
        // openUpload, and 7 comes from targetUrl.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    data?.let {
                        val selectList = PictureSelector.obtainMultipleResult(data)
                        if (selectList.isNotEmpty()) {

                            // Only the first selected item is used.
                            val media = selectList[0]
                            // Prefers the compressed file, then the cropped one, then the
                            // original.
                            val path = when {
                                media.isCompressed -> {
                                    media.compressPath
                                }
                                media.isCut -> {
                                    media.cutPath
                                }
                                else -> { // 原图
                                    media.path
                                }
                            }

                            if (!taskId.isNullOrEmpty()) {
                                showLoading(false)
                                val file = File(path)
                                // Both callbacks switch to the UI thread. On success, the uploaded
                                // file's URL is passed to the page's openUpload function; on
                                // failure, an alert is shown.
                                DensityUtils.uploadFile(taskId, "alEngin/taskUploadFile", file, media.mimeType, { url ->
                                    ThreadUtils.runOnUiThread(Runnable {
                                        hideLoading()
                                        invokeJs("openUpload", url)
                                    })
                                }) {
                                    ThreadUtils.runOnUiThread(Runnable {
                                        hideLoading()
                                        alert("上传失败")
                                    })
                                }
                            } else {
                                alert("上传失败")
                            }
                        }
                    }
                }
                // Request code 7 is used by targetUrl; the child page reloads this one only if it
                // returns refresh=true.
                7 -> {
                    data?.let {
                        val refresh = it.getBooleanExtra("refresh", false)
                        if (refresh) {
                            reload()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // destroyWebView also runs from onDestroyView; its null check and the try around destroy
        // let it be called twice.
        destroyWebView()
    }

    @JavascriptInterface
    override fun openFeedback(data: String) {
        try {
            val jsonObject = JSONObject(data)
            val methodName = jsonObject.getString("methodName")
            val feedbackList = jsonObject.getJSONArray("feedbackList")
            val list = ArrayList<String>()
            for (i in 0 until feedbackList.length()) {
                list.add(feedbackList.getJSONObject(i).getString("actionMessage"))
            }
            UiHelper.showBottomButtonListFromFragment(this, list, "请反馈") {
                // The choice is mapped back by text, so duplicate messages resolve to the first
                // match; with ["A","B","A"], picking the third entry sends the actionCode of index
                // 0.
                val item: JSONObject = feedbackList.getJSONObject(list.indexOf(it))
                invokeJs(methodName, item.getString("actionCode"))
            }
        } catch (e: Exception) {

        }
    }

    @JavascriptInterface
    override fun openFile(url: String) {
        showLoading(false)
        // The emitted 2 is unused; the Observable only moves the download onto an IO thread, and
        // the subscription is kept in compositeDisposable.
        compositeDisposable += Observable.just(2).observeOn(Schedulers.io()).subscribe {
            // Saves into a download folder under the app storage path and opens the file on the UI
            // thread once it has downloaded.
            DownloadHelper.downloadFile(url, DensityUtils.getStoragePath(context) + "/download", object : DownloadHelper.DownloadListener {
                override fun onSuccess(file: File?) {
                    ThreadUtils.runOnUiThread(Runnable {
                        DensityUtils.openFile(activity, file)
                        hideLoading()
                    })
                }

                override fun onProgress(totalBytes: Long, downloadedBytes: Long) {

                }

                // On failure the indicator is hidden and nothing is reported to the user or the
                // page.
                override fun onError(errorMessage: String?) {
                    ThreadUtils.runOnUiThread(Runnable {
                        hideLoading()
                    })
                }
            })
        }
    }

    @JavascriptInterface
    override fun openImg(data: String) {
        val jsonObject = JSONObject(data)
        val jsonArray = jsonObject.getJSONArray("imgList")

        val list = ArrayList<String>()
        // Stays -1 unless an entry has isCheck "1", and the last such entry wins.
        var index = -1
        for (i in 0 until jsonArray.length()) {

            val isCheck = jsonArray.getJSONObject(i).getString("isCheck")
            if (isCheck == "1") {
                index = i
            }
            val page = jsonArray.getJSONObject(i).getString("imgSrc")
            list.add(page)
        }

        val openPhoto = Intent(activity, PhotoActivity::class.java)
        openPhoto.putExtra("photoList", list)
        // With three images and the second one checked, the viewer opens at index 1; with none
        // checked, it opens at 0.
        openPhoto.putExtra("current", if (index != -1) index else 0)
        startActivity(openPhoto)
    }

    @JavascriptInterface
    override fun openPopup(data: String) {
        try {
            val jsonObject = JSONObject(data)
            val title = jsonObject.getString("title")
            val mainContent = jsonObject.getString("mainContent")
            val subcontent = jsonObject.getString("subcontent")
            val buttonList = jsonObject.getJSONArray("buttonList")
            if (buttonList.length() == 1) {
                val buttonItem = buttonList.getJSONObject(0)
                UiHelper.showAlertDialogWithButton(childFragmentManager, title, mainContent,
                        buttonItem.getString("title"), Color.parseColor(buttonItem.getString("color")), false, {
                    // Each button runs its own jsMethod, with no argument, when one is given.
                    val methodName = buttonItem.getString("jsMethod")
                    if (!TextUtils.isEmpty(methodName)) {
                        invokeJs(methodName)
                    }
                })
            } else if (buttonList.length() == 2) {
                val buttonItem = buttonList.getJSONObject(0)
                val buttonItem2 = buttonList.getJSONObject(1)
                UiHelper.showConfirmDialog(childFragmentManager, title, mainContent, subcontent,
                        buttonItem.getString("title"), Color.parseColor(buttonItem.getString("color")),
                        buttonItem2.getString("title"), Color.parseColor(buttonItem2.getString("color")), {
                    val methodName = buttonItem.getString("jsMethod")
                    if (!TextUtils.isEmpty(methodName)) {
                        invokeJs(methodName)
                    }
                }, {
                    val methodName = buttonItem2.getString("jsMethod")
                    if (!TextUtils.isEmpty(methodName)) {
                        invokeJs(methodName)
                    }
                })
            }
        } catch (e: Exception) {

        }

    }

    @JavascriptInterface
    override fun openTaskInfo(data: String) {
        val intent = Intent(activity, HomeworkResultActivity::class.java)
        // The page's JSON is passed through unparsed under "data".
        intent.putExtra("data", data)
        startActivityForResult(intent, taskResultRequestCode)
    }

    @JavascriptInterface
    override fun openUpload(data: String) {
        val jsonObject = JSONObject(data)
        // Reads data.taskId and stores it before any choice is made, so onActivityResult can tag
        // the later upload.
        taskId = jsonObject.getJSONObject("data").getString("taskId")
        val list = arrayListOf("拍照", "从手机相册选择")
        ThreadUtils.runOnUiThread { UiHelper.showBottomList(baseActivity, list) {
            if (it == list[0]) {
                // The camera result returns through onActivityResult as CHOOSE_REQUEST.
                PictureSelector.create(this)
                        .openCamera(PictureMimeType.ofImage())
                        .setOutputCameraPath("/AWayXueXi/CameraImage/")
                        .compress(true)
                        .minimumCompressSize(512) // 消息图片大于512K时才压缩
                        .forResult(PictureConfig.CHOOSE_REQUEST)
            } else if (it == list[1]) {
                // The gallery picker is started with the host activity rather than this fragment.
                UiHelper.openImageGallery(baseActivity)
            }
        } }
    }

    @JavascriptInterface
    override fun setHtmlTitle(title: String) {
        ThreadUtils.runOnUiThread(Runnable {
            title_bar.setTitle(title)
        })
    }

    @JavascriptInterface
    override fun targetUrl(data: String) {
        // The target opens in a new WebActivity with request code 7, so a refresh flag it returns
        // can reload this page.
        val targetUrl = DensityUtils.formatUrl(data)
        val intent = Intent(activity, WebActivity::class.java)
        if (isStartPageHost(targetUrl)) {
            val token = PreferenceStore.getInstance().getStringOrNull("token")
            intent.putExtra("url", targetUrl + "&token=" + token)
        } else {
            intent.putExtra("url", targetUrl)
        }
        startActivityForResult(intent, 7)
    }

    /**
     * Compares hosts case-insensitively, so A.com matches a.com; a missing start URL, target URL
     * or host returns false.
     */
    private fun isStartPageHost(url: String?): Boolean {
        val startUrl = DensityUtils.formatUrl(arguments?.getString("url")) ?: return false
        val startHost = Uri.parse(startUrl).host ?: return false
        val targetHost = Uri.parse(url ?: return false).host ?: return false
        return startHost.equals(targetHost, ignoreCase = true)
    }

    override fun onDestroyView() {
        destroyWebView()
        super.onDestroyView()
    }

    private fun destroyWebView() {

        // 先从父布局中移除，再销毁
        val view = webView
        if (view != null) {
            // The view is detached from its parent before it is destroyed.
            val parentWb = view.parent
            if (parentWb != null) {
                (parentWb as ViewGroup).removeView(view)
            }
            // Stops loading, turns off script, clears history, loads a blank page and removes its
            // children before destroy; any throwable from destroy is swallowed.
            view.stopLoading()
            view.settings.javaScriptEnabled = false
            view.clearHistory()
            view.loadUrl("about:blank")
            view.removeAllViews()
            try {
                view.destroy()
            } catch (ex: Throwable) {

            }
        }

    }
}
