/*
 * Robolectric tests for the web-page fragments, run inside a hosted exam-result screen or on their
 * own. They check the address the WebView loads, which carries the logged-in token. They check how
 * targetUrl and openTaskInfo start other screens, and that links to other sites open WebActivity.
 * An upload of an empty picture must end in an alert with the loading overlay hidden, and the
 * WebView must be destroyed with its page. TestBackend.loginAs has to run before the activity is
 * built, because the token and student id are read into the first loaded address.
 * uploadAnEmptyPicture is shared by both fragment kinds, each passed as both the fragment and its
 * own bridge.
 */
package com.selrifen.www.selflearning.module.web

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.exam.ExamResultActivity
import com.selrifen.www.selflearning.module.homework.HomeworkResultActivity
import com.selrifen.www.selflearning.Screens.follow
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.Screens.show
import com.selrifen.www.selflearning.Screens.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {

    @Test
    fun tabPageLoadsOnTheServerAndOpensPagesAndTaskResults() {
        // The token kept here is expected at the end of every same-host address below.
        val token = TestBackend.loginAs("student1").token
        // teacherTaskId E5 from this extra reappears in the query of the page the fragment loads.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResultActivity::class.java).putExtra("teacherTaskId", "E5").putExtra("examName", "期中考试")
        val host = Robolectric.buildActivity(ExamResultActivity::class.java, intent).setup().get()
        settle(0)
        // first() throws if the screen holds no WebFragment, which fails the test at once.
        val page = host.supportFragmentManager.fragments.filterIsInstance<WebFragment>().first()
        val view = page.requireView().findViewById<WebView>(R.id.webView)
        // The fragment registers itself as the JavaScript interface named "android", so page
        // script calls its methods directly.
        assertEquals(page, shadowOf(view).getJavascriptInterface("android"))
        // Expected address: base host, then the page path, then teacherTaskId from the extra, then
        // studentId U1 for student1, then the token last.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/exam_statistics.html?teacherTaskId=E5&studentId=U1&token=$token",
                shadowOf(view).lastLoadedUrl)

        // a page of the same host gets the token added; another host does not
        page.targetUrl("/selfLearning/photoHtml/item_details.html?itemId=I1")
        // targetUrl loads nothing in this WebView; it starts a screen for result with the address
        // in "url". The relative path is joined to the base host, and the token follows with "&"
        // because the query already exists.
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/item_details.html?itemId=I1&token=$token",
                shadowOf(host).nextStartedActivityForResult.intent.getStringExtra("url"))
        // An address on another host is passed on unchanged, so the token is not sent there.
        page.targetUrl("https://other.test/page.html?a=1")
        assertEquals("https://other.test/page.html?a=1", shadowOf(host).nextStartedActivityForResult.intent.getStringExtra("url"))

        // The page's JSON is handed on whole as the "data" extra.
        page.openTaskInfo("{\"taskId\":\"E2\",\"taskType\":\"TESTFLOW\"}")
        val result = shadowOf(host).nextStartedActivityForResult.intent
        // A TESTFLOW task opens the homework result screen even though the host is the exam result
        // screen.
        assertEquals(HomeworkResultActivity::class.java.name, result.component!!.className)
        assertEquals("{\"taskId\":\"E2\",\"taskType\":\"TESTFLOW\"}", result.getStringExtra("data"))
    }

    /** The page asks for a photo and the camera hands back an empty picture, which the server does not take: the alert shown. */
    private fun uploadAnEmptyPicture(page: BaseFragment, bridge: WebBridgeListener): String {
        // The page first asks for an upload for task T1, so the picture that comes back has a task
        // to go to.
        bridge.openUpload("""{"data":{"taskId":"T1"}}""")
        // A zero-byte file in the cache directory, so the upload is rejected.
        val file = File(page.requireContext().cacheDir, "empty.png").apply { writeBytes(ByteArray(0)) }
        // Hands the result straight to onActivityResult as if the picker had returned one
        // LocalMedia pointing at the empty file.
        page.onActivityResult(188, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(LocalMedia().apply { path = file.path; mimeType = "image/png" })))
        val alert = page.requireView().findViewById<TextView>(R.id.tv_alert_fragment)
        // The upload answers asynchronously, so waitFor polls until the alert appears; the
        // assertion fails if it never does.
        assertTrue(waitFor { alert.visibility == View.VISIBLE })
        return alert.text.toString()
    }

    @Test
    fun linksToOtherSitesGoWithoutTheBridgeAFailedUploadSaysSoAndTheWebViewGoesWithThePage() {
        // Only the login matters here; the token is not compared in this test.
        TestBackend.loginAs("student1")
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResultActivity::class.java).putExtra("teacherTaskId", "E5").putExtra("examName", "期中考试")
        // The controller is kept so the screen can be destroyed at the end.
        val screen = Robolectric.buildActivity(ExamResultActivity::class.java, intent).setup()
        settle(0)
        val page = screen.get().supportFragmentManager.fragments.filterIsInstance<WebFragment>().first()
        val view = page.requireView().findViewById<WebView>(R.id.webView)
        // Mixed-content compatibility mode lets an https page load some http resources.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.settings.mixedContentMode)
        // a link to another site opens in a screen of its own (no bridge there); this page keeps its place
        val start = shadowOf(view).lastLoadedUrl
        // follow simulates the page navigating to a link on another site.
        follow(view, "https://www.other.test/b.html")
        // The page's own address is unchanged, so the link was not loaded in place.
        assertEquals(start, shadowOf(view).lastLoadedUrl)
        val other = shadowOf(screen.get()).nextStartedActivity
        assertEquals(WebActivity::class.java.name, other.component!!.className)
        assertEquals("https://www.other.test/b.html", other.getStringExtra("url"))

        // The same fragment is passed as page and as bridge, since it implements WebBridgeListener
        // itself.
        assertEquals("上传失败", uploadAnEmptyPicture(page, page))
        // After the failure, the loading overlay must not be left covering the page.
        assertTrue(page.requireView().findViewById<View>(R.id.fl_fragment_loading).visibility != View.VISIBLE)

        // Destroying the activity takes the fragment through its teardown, which must destroy the
        // WebView.
        screen.destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
    }

    @Test
    fun theX5PageTakesTheLoadingAwayAfterAFailedUploadAndGoesWithItsWebView() {
        // show hosts a bare WebX5Fragment with a relative page address as its "url" argument; no
        // login is done here.
        val page = show(WebX5Fragment().apply { arguments = Bundle().apply { putString("url", "selfLearning/photoHtml/exam_statistics.html?teacherTaskId=E5") } })
        // The X5 WebView's inner view is taken as a platform WebView so its Robolectric shadow can
        // be read.
        val view = page.requireView().findViewById<com.tencent.smtt.sdk.WebView>(R.id.webView_x5).view as WebView
        assertEquals("上传失败", uploadAnEmptyPicture(page, page))
        assertTrue(page.requireView().findViewById<View>(R.id.fl_fragment_loading).visibility != View.VISIBLE)
        // commitNow runs the removal and the fragment's teardown synchronously, so the check right
        // after sees the WebView destroyed.
        page.requireActivity().supportFragmentManager.beginTransaction().remove(page).commitNow()
        assertTrue(shadowOf(view).wasDestroyCalled())
    }
}
