/*
 * Tests WebActivity and WebX5Activity, screens that load a backend page into a WebView and
 * register themselves as its JavaScript interface "android". The page's calls are made directly on
 * the activity, and their effects are read back: the title, the screens started and their request
 * codes, the JavaScript evaluated into the view, dialogs found by the tag "dialog", and the back
 * stack. Several tests check where the login token and the bridge go: backend pages get both,
 * another site's pages get neither, and links to another site open a new screen instead of
 * replacing the current page.
 */
package com.selrifen.www.selflearning.module.web

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.DialogFragment
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.PhotoActivity
import com.selrifen.www.selflearning.Screens.alert
import com.selrifen.www.selflearning.Screens.follow
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.Screens.text
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.util.UiHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebActivityTest {

    /**
     * Starts WebActivity on a backend page with the title 消息详情 but does not log in; each test logs
     * in first when it needs a token.
     */
    private fun open(page: String): WebActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
                .putExtra("url", TestBackend.start() + page).putExtra("title", "消息详情")
        return Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
    }

    /**
     * Returns the last JavaScript the activity evaluated in its WebView, or null if it evaluated
     * none.
     */
    private fun js(web: WebActivity) = shadowOf(web.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript

    @Test
    fun pageDrivesTheScreenThroughTheBridge() {
        val login = TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/showMessage.html?messageId=M2")
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/showMessage.html?messageId=M2", shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // The bridge object is the activity itself.
        assertEquals(web, shadowOf(web.findViewById<WebView>(R.id.webView)).getJavascriptInterface("android"))
        assertNotNull(text(web.window.decorView, "消息详情"))
        web.setHtmlTitle("通知")
        settle(0)
        assertNotNull(text(web.window.decorView, "通知"))

        web.targetUrl("selfLearning/photoHtml/next.html")
        val next = shadowOf(web).nextStartedActivityForResult
        // A backend page opened from this one starts a new WebActivity for result 7.
        assertEquals(7, next.requestCode)
        // Robolectric records a screen started for a result in both queues, so the plain started
        // intent is the same one.
        assertEquals(next.intent, shadowOf(web).nextStartedActivity)
        // A relative target is joined to the backend base, and ?&token= plus the login's token is
        // appended.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/next.html?&token=" + login.token, next.intent.getStringExtra("url"))
        // the opened page asked for a refresh (canFlush=1): this one reloads
        shadowOf(web).receiveResult(next.intent, Activity.RESULT_OK, Intent().putExtra("refresh", true))
        // A refresh result hides the WebView while the page reloads.
        assertEquals(View.INVISIBLE, web.findViewById<View>(R.id.webView).visibility)

        web.openPopup("""{"title":"提示","mainContent":"确定提交吗?","subcontent":"","buttonList":[
            {"title":"取消","color":"#999999","jsMethod":""},{"title":"提交","color":"#1CB177","jsMethod":"submitAll"}]}""")
        settle(0)
        (web.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView().findViewById<View>(R.id.tv_my_dialog_right).performClick()
        settle(0)
        // The right button runs its own jsMethod, submitAll, with no arguments.
        assertEquals("javascript:submitAll()", js(web))

        web.openFeedback("""{"methodName":"feedback","feedbackList":[{"actionMessage":"太难了","actionCode":"hard"},{"actionMessage":"太简单","actionCode":"easy"}]}""")
        settle(0)
        text(web.window.decorView, "太简单")!!.performClick()
        settle()
        // The tapped entry's actionCode, easy, is passed to the page method named by methodName.
        assertEquals("javascript:feedback('easy')", js(web))

        web.openImg("""{"imgList":[{"imgSrc":"a.png","isCheck":"0"},{"imgSrc":"b.png","isCheck":"1"}]}""")
        val photos = shadowOf(web).nextStartedActivity
        assertEquals(PhotoActivity::class.java.name, photos.component!!.className)
        assertEquals(arrayListOf("a.png", "b.png"), photos.getStringArrayListExtra("photoList"))
        // current is the index of the image whose isCheck is "1", so b.png at index 1.
        assertEquals(1, photos.getIntExtra("current", 0))

        // a file link: fetched into the app's download folder, then handed to a viewer
        web.openFile(TestBackend.start() + "alEngin/res/weike-G201.mp4")
        // The viewer is started after the file is fetched rather than at once, so the test waits
        // for it.
        assertTrue(waitFor { shadowOf(web).peekNextStartedActivity() != null })
        val viewer = shadowOf(web).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The file is handed to the viewer by a content URI, not a file path.
        assertEquals("content", viewer.data!!.scheme)
        assertTrue(File(web.getExternalFilesDir(null), "download/weike-G201.mp4").exists())

        // a link followed inside the page: back goes back in the page, not out of the screen
        val view = web.findViewById<WebView>(R.id.webView)
        // A same-site link is loaded in this WebView instead of in a new screen.
        shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : android.webkit.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(TestBackend.start() + "selfLearning/photoHtml/b.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/b.html", shadowOf(view).lastLoadedUrl)
        // the engine's history of the two loaded pages (a real WebView keeps it itself)
        shadowOf(view).pushEntryToHistory(TestBackend.start() + "selfLearning/photoHtml/showMessage.html?messageId=M2")
        shadowOf(view).pushEntryToHistory(TestBackend.start() + "selfLearning/photoHtml/b.html")
        // With history to go back to, back calls goBack once and leaves the activity open.
        web.onBackPressed()
        assertEquals(1, shadowOf(view).goBackInvocations)
        assertTrue(!web.isFinishing)
        // An empty message closes the screen at once, with no dialog.
        web.closeTargetPage("")
        assertTrue(web.isFinishing)
    }

    @Test
    fun closingWithAMessageAsksFirstAndReturnLoginClearsTheToken() {
        TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/a.html")
        // A non-empty message is first shown in an alert, and the screen stays open until that
        // alert is confirmed.
        web.closeTargetPage("已提交")
        settle(0)
        assertTrue(!web.isFinishing)
        val dialog = web.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        dialog.requireView().findViewById<View>(R.id.tv_alert_dialog_confirm).performClick()
        settle()
        assertTrue(web.isFinishing)

        web.alertReturnLogin("登录已失效")
        // The token is empty or gone once the login screen is asked for.
        assertTrue(com.selrifen.www.selflearning.util.PreferenceStore.getInstance().getStringOrNull("token").isNullOrEmpty())
        assertEquals(com.selrifen.www.selflearning.module.login.LoginActivity::class.java.name, shadowOf(web).nextStartedActivity.component!!.className)
    }

    @Test
    fun bottomListsCloseOnceHoweverOftenTheyAreTapped() {
        TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/a.html")
        val picked = ArrayList<String>()
        // The callback collects every item the list hands back, so a double delivery would show as
        // two entries.
        UiHelper.showBottomList(web, arrayListOf("拍照", "从手机相册选择")) { picked += it }
        settle()
        UiHelper.showBottomButtonList(web, arrayListOf("太难了"), "请反馈") { picked += it }
        settle()
        // the feedback list cancelled, then back during its slide: the list below stays
        web.findViewById<View>(R.id.tv_bottom_button_list_dialog_cancel).performClick()
        web.onBackPressed()
        settle()
        // Only the first list's entry remains on the back stack.
        assertEquals(1, web.supportFragmentManager.backStackEntryCount)
        // an item tapped twice, then back during the slide: picked once
        text(web.window.decorView, "拍照")!!.apply { performClick(); performClick() }
        web.onBackPressed()
        settle()
        assertEquals(listOf("拍照"), picked)
        // Both lists are gone, and the extra back key did not finish the activity.
        assertEquals(0, web.supportFragmentManager.backStackEntryCount)
        assertTrue(!web.isFinishing)
    }

    @Test
    fun theTokenAndTheBridgeStayWithTheAppsOwnPages() {
        TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/showMessage.html?messageId=M2")
        val view = web.findViewById<WebView>(R.id.webView)
        // a secure page takes no plain-http scripts
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.settings.mixedContentMode)
        // the page opens a page of another site: it goes without the login token, and gets no bridge
        web.targetUrl("https://www.other.test/page.html?a=1")
        val other = shadowOf(web).nextStartedActivity
        // The URL is passed on exactly as given, with no token appended.
        assertEquals("https://www.other.test/page.html?a=1", other.getStringExtra("url"))
        val page = Robolectric.buildActivity(WebActivity::class.java, other).setup().get()
        assertNull(shadowOf(page.findViewById<WebView>(R.id.webView)).getJavascriptInterface("android"))
        // a link to another site opens in a new screen; this page keeps its place
        follow(view, "https://www.other.test/b.html")
        // The current page's URL is still the last one loaded.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/showMessage.html?messageId=M2", shadowOf(view).lastLoadedUrl)
        assertEquals("https://www.other.test/b.html", shadowOf(web).nextStartedActivity.getStringExtra("url"))
    }

    @Test
    fun aPopupWithoutButtonsOrFieldsLetsTheNextOneShow() {
        TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/a.html")
        // The first popup has an empty buttonList and the second has none at all; neither must
        // keep the third from showing.
        web.openPopup("""{"title":"提示","mainContent":"已保存","subcontent":"","buttonList":[]}""")
        web.openPopup("""{"title":"提示","mainContent":"已保存"}""")
        web.openPopup("""{"title":"提示","mainContent":"已提交","subcontent":"","buttonList":[{"title":"知道了","color":"#1CB177","jsMethod":""}]}""")
        settle(0)
        // A dialog is present after all three calls have settled.
        assertNotNull(web.supportFragmentManager.findFragmentByTag("dialog"))
    }

    /** The page asks for a photo and the gallery hands back an empty picture, which the server does not take: the alert shown. */
    private fun uploadAnEmptyPicture(web: Activity, page: WebBridgeListener): String {
        // Each screen passes itself twice: once as the Activity that shows the views and once as
        // the WebBridgeListener the page calls.
        page.openUpload("""{"taskId":"T1"}""")
        settle(0)
        text(web.window.decorView, "从手机相册选择")!!.performClick()
        assertTrue(waitFor { shadowOf(web).peekNextStartedActivityForResult() != null })
        val pick = shadowOf(web).nextStartedActivityForResult
        assertEquals(188, pick.requestCode)
        // A zero-byte PNG file is the picture the server refuses.
        val file = File(web.cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        // PictureSelector.putIntentResult builds the result intent the gallery would return,
        // holding one LocalMedia for the file.
        shadowOf(web).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = file.path; mimeType = "image/png" })))
        return alert(web)
    }

    @Test
    fun aFailedPhotoUploadTakesTheLoadingAwayAndSaysSo() {
        TestBackend.loginAs("student1")
        val web = open("selfLearning/photoHtml/a.html")
        assertEquals("上传失败", uploadAnEmptyPicture(web, web))
        // The check accepts both GONE and INVISIBLE; it only requires that the loading view is not
        // VISIBLE.
        assertTrue(web.findViewById<View>(R.id.fl_activity_loading).visibility != View.VISIBLE)
    }

    @Test
    fun theX5ScreenKeepsTokenAndBridgeHomeAndTakesTheLoadingAwayAfterAFailedUpload() {
        TestBackend.loginAs("student1")
        val intent = Intent(RuntimeEnvironment.getApplication(), WebX5Activity::class.java).putExtra("url", TestBackend.start() + "selfLearning/photoHtml/a.html")
        val web = Robolectric.buildActivity(WebX5Activity::class.java, intent).setup().get()
        web.targetUrl("https://www.other.test/page.html?a=1")
        // The other site's URL reaches the new screen unchanged, with no token.
        assertEquals("https://www.other.test/page.html?a=1", shadowOf(web).nextStartedActivity.getStringExtra("url"))
        // a link to another site opens in a new screen; this page keeps its place
        val view = web.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView_x5)
        // The X5 WebView has its own WebResourceRequest type, so the request is built from that
        // interface.
        view.webViewClient.shouldOverrideUrlLoading(view, object : com.tencent.smtt.export.external.interfaces.WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://www.other.test/b.html")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The X5 view wraps a system WebView, whose shadow shows that the first page is still the
        // last one loaded.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/a.html", shadowOf(view.view as WebView).lastLoadedUrl)
        assertEquals("https://www.other.test/b.html", shadowOf(web).nextStartedActivity.getStringExtra("url"))
        assertEquals("上传失败", uploadAnEmptyPicture(web, web))
        assertTrue(web.findViewById<View>(R.id.fl_activity_loading).visibility != View.VISIBLE)
    }

    @Test
    fun aPageOfAnotherSiteGetsNoBridgeInTheX5Screen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebX5Activity::class.java).putExtra("url", "https://www.other.test/page.html")
        val web = Robolectric.buildActivity(WebX5Activity::class.java, intent).setup().get()
        // Opened straight on another site's page, the X5 screen registers no "android" interface,
        // and this test does not log in.
        assertNull(shadowOf(web.findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView_x5).view as WebView).getJavascriptInterface("android"))
    }
}
