/*
 * Drives DoTaskWebActivity for student3, from the creation of a new task to its answer page and
 * exit. start hands over a CreateTaskParam with no URL and isTask false, then waits until the
 * WebView has loaded a URL holding taskId=. The first test reads that id back to find the task on
 * the server. The tests then call the activity's bridge methods directly, as the page would, and
 * read back the JavaScript it evaluates into the WebView or the screen it starts.
 */
package com.selrifen.www.selflearning.module.web

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.module.homework.HomeworkResultActivity
import com.selrifen.www.selflearning.net.HttpService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Creates tasks for student3 only (no other test uses that account's own tasks). */
@RunWith(RobolectricTestRunner::class)
class DoTaskWebActivityTest {

    /**
     * Collects the text of every TextView under v, depth first, so the title bar's time can be
     * found without knowing its view id.
     */
    private fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())

    /**
     * Returns the activity and the last URL loaded, or an empty string if no URL was loaded; the
     * 6000 ms wait for a task URL is not asserted.
     */
    private fun start(newTaskType: Int, goal: String): Pair<DoTaskWebActivity, String> {
        TestBackend.loginAs("student3")
        val param = CreateTaskParam().apply { setContentIds(listOf(goal)); bcCode = "SX7A01000200"; setUserId("U3") }
        val intent = Intent(RuntimeEnvironment.getApplication(), DoTaskWebActivity::class.java)
                .putExtra("isTask", false).putExtra("url", "").putExtra("createTaskParam", param).putExtra("newTaskType", newTaskType)
        val activity = Robolectric.buildActivity(DoTaskWebActivity::class.java, intent).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        waitFor(6000) { web.lastLoadedUrl?.contains("taskId=") == true }
        return Pair(activity, web.lastLoadedUrl ?: "")
    }

    @Test
    fun aNewTaskIsStoredThenAnsweredInThePage() {
        val (activity, url) = start(0, "G201")
        // The task id is everything after taskId= up to the next & or the end of the URL.
        val taskId = Regex("taskId=([^&]+)").find(url)!!.groupValues[1]
        assertTrue(url, url.startsWith(TestBackend.start() + "selfLearning/photoHtml/exerciseTask1_0_6.html?userId=U3&taskId="))
        // the server now lists it among student3's own tasks
        val own = HttpService.createService(TaskApi::class.java)
                .getNewListTask(mapOf("userId" to "U3", "classId" to "C1", "autonomyType" to "1")).blockingFirst().data!!.taskList!!
        assertTrue(own.any { it.enginTaskId == taskId })

        // the page plays its part through the "android" bridge
        val web = shadowOf(activity.findViewById<WebView>(R.id.webView))
        activity.setDoTaskTime("65")
        // 65 seconds shows as 01:05, one minute and five seconds.
        waitFor(6000) { "01:05" in texts(activity.findViewById(R.id.title_bar)) }
        assertTrue("01:05" in texts(activity.findViewById(R.id.title_bar)))
        // The time asked for comes back as the same 65 seconds the page set.
        activity.gainTaskTime(taskId)
        waitFor(6000) { web.lastEvaluatedJavascript?.startsWith("javascript:gainTaskTimeReturn") == true }
        assertEquals("javascript:gainTaskTimeReturn('65')", web.lastEvaluatedJavascript)
        activity.openObjPopup("这个目标已掌握")
        ShadowLooper.idleMainLooper()
        // Confirming the objective popup makes the activity call the page's nextDoTask.
        activity.supportFragmentManager.findFragmentByTag("dialog")!!.requireView().findViewById<View>(R.id.tv_alert_dialog_confirm).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:nextDoTask()", web.lastEvaluatedJavascript)
        activity.openTaskInfo("{\"taskId\":\"$taskId\",\"taskType\":\"EXERCISES\"}")
        val result = shadowOf(activity).nextStartedActivityForResult
        assertEquals(HomeworkResultActivity::class.java.name, result.intent.component!!.className)
        assertEquals(0, result.requestCode)
    }

    @Test
    fun aPreviewOpensThePreviewPageAndLeavingAsksFirst() {
        val (activity, url) = start(2, "G202")
        assertTrue(url, url.contains("selfLearning/photoHtml/yuxiTask.html?userId=U3&taskId="))
        // no timer started by the page: the time asked for is 0
        activity.gainTaskTime("")
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:gainTaskTimeReturn('0')", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastEvaluatedJavascript)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog")!!.requireView()
        assertEquals("确定要退出吗?", dialog.findViewById<TextView>(R.id.tv_my_dialog_message).text.toString())
        // The right-hand button confirms leaving, so the activity finishes.
        dialog.findViewById<View>(R.id.tv_my_dialog_right).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }
}
