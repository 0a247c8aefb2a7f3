package com.selrifen.www.selflearning.module.web

import android.content.Intent
import android.webkit.WebView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.exam.ExamResultActivity
import com.selrifen.www.selflearning.module.homework.HomeworkResultActivity
import com.selrifen.www.selflearning.Screens.settle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebFragmentTest {

    @Test
    fun tabPageLoadsOnTheServerAndOpensPagesAndTaskResults() {
        val token = TestBackend.loginAs("student1").token
        val intent = Intent(RuntimeEnvironment.getApplication(), ExamResultActivity::class.java).putExtra("teacherTaskId", "E5").putExtra("examName", "期中考试")
        val host = Robolectric.buildActivity(ExamResultActivity::class.java, intent).setup().get()
        settle(0)
        val page = host.supportFragmentManager.fragments.filterIsInstance<WebFragment>().first()
        val view = page.requireView().findViewById<WebView>(R.id.webView)
        assertEquals(page, shadowOf(view).getJavascriptInterface("android"))
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/exam_statistics.html?teacherTaskId=E5&studentId=U1&token=$token",
                shadowOf(view).lastLoadedUrl)

        // a page of the same host gets the token added; another host does not
        page.targetUrl("/selfLearning/photoHtml/item_details.html?itemId=I1")
        assertEquals(TestBackend.start() + "selfLearning/photoHtml/item_details.html?itemId=I1&token=$token",
                shadowOf(host).nextStartedActivityForResult.intent.getStringExtra("url"))
        page.targetUrl("https://other.test/page.html?a=1")
        assertEquals("https://other.test/page.html?a=1", shadowOf(host).nextStartedActivityForResult.intent.getStringExtra("url"))

        page.openTaskInfo("{\"taskId\":\"E2\",\"taskType\":\"TESTFLOW\"}")
        val result = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(HomeworkResultActivity::class.java.name, result.component!!.className)
        assertEquals("{\"taskId\":\"E2\",\"taskType\":\"TESTFLOW\"}", result.getStringExtra("data"))
    }
}
