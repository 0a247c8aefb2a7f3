/*
 * Robolectric tests that open ReportActivity with a Task passed as the "task" extra and check
 * which report fragment is placed in fl_report for each task type, what the practice report header
 * shows, where its wrong-questions button leads, and whether the prep report chart shows an alert
 * under a comma-decimal locale. Each test logs in with TestBackend.loginAs before building any
 * screen, because the report data comes from that backend. Report data arrives asynchronously, so
 * every check follows a waitFor on a view or fragment that fills in once loading ends.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.imageChecksReleased
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.module.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    /**
     * Builds a Task from the three values and drives the activity through setup (create, start,
     * resume), so its views and first fragment work exist before the caller reads them.
     */
    private fun open(type: String, taskId: String, contentType: String = "task.content.object"): ReportActivity {
        val task = Task().apply { taskType = type; enginTaskId = taskId; this.contentType = contentType }
        val intent = Intent(RuntimeEnvironment.getApplication(), ReportActivity::class.java).putExtra("task", task)
        return Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
    }

    /**
     * Returns whatever fragment sits in the report container, or null when the activity placed
     * none.
     */
    private fun shown(activity: ReportActivity) = activity.supportFragmentManager.findFragmentById(R.id.fl_report)

    @Test
    fun aPracticeReportShowsTheHeaderAndOpensTheWrongQuestions() {
        TestBackend.loginAs("student1")
        val activity = open("EXERCISES", "E1")
        val completion = { activity.findViewById<TextView>(R.id.tv_practice_report_completion)?.text?.toString() ?: "" }
        // The completion text stays empty until the report has loaded, so the fragment check and
        // every header assertion wait on it.
        waitFor { completion().isNotEmpty() }
        assertTrue(shown(activity) is PracticeReportFragment)
        assertEquals("李明", activity.findViewById<TextView>(R.id.tv_practice_report_user_name).text.toString())
        assertEquals("已完成", completion())
        assertTrue(activity.findViewById<TextView>(R.id.tv_practice_report_user_correct_proportion).text.startsWith("掌握率: "))
        // The message is reported only when the check fails.
        assertTrue("the avatar's check gave its connection back", imageChecksReleased())

        activity.findViewById<View>(R.id.tv_practice_report_question_wrong).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        val url = web.getStringExtra("url")!!
        // The address starts with the backend base and carries user U1 and task E1; whatever lies
        // between that prefix and the closing isWrong=1 is not pinned by the test.
        assertTrue(url, url.startsWith(TestBackend.start() + "selfLearning/photoHtml/showErrorItem.html?userId=U1&taskId=E1&"))
        assertTrue(url, url.endsWith("&isWrong=1"))
    }

    @Test
    fun theReportFollowsTheTaskType() {
        TestBackend.loginAs("student1")
        val prep = open("YUXI", "E3")
        val test = open("TESTFLOW", "E2", "task.content.item")
        val other = open("OTHER", "E1")
        // All three screens load at once; the wait covers only the two types expected to place a
        // fragment, because the third never gets one.
        waitFor { shown(prep) != null && shown(test) != null }
        assertTrue(shown(prep) is PrepReportFragment)
        assertTrue(shown(test) is TestReportFragment)
        // A task type that matches no report leaves the container empty instead of failing.
        assertEquals(null, shown(other))
    }

    @Test
    fun thePrepReportsTimeSharesShowWhereTheDecimalMarkIsAComma() {
        // The default locale is global, so it is saved here and put back in finally to keep
        // GERMANY from leaking into later tests.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            TestBackend.loginAs("student1")
            // E3: 180 s of questions and 240 s of video, 42.9 % and 57.1 %
            val prep = open("YUXI", "E3")
            // The chart is a child of the prep report fragment and may not exist yet, so it is
            // looked up again on every call.
            val chart = { shown(prep)?.childFragmentManager?.fragments?.firstOrNull { it is PrepReportChartFragment } as PrepReportChartFragment? }
            waitFor { (chart()?.adapter?.itemCount ?: 0) > 0 }
            // Extra settling gives the chart's posted work time to finish after its adapter fills,
            // before the alert's visibility is read.
            settle(200)
            val alert = chart()!!.requireView().findViewById<TextView>(R.id.tv_alert_fragment)
            // The alert text is the failure message, so a failing run shows which alert appeared.
            assertEquals(alert.text.toString(), View.GONE, alert.visibility)
        } finally {
            Locale.setDefault(saved)
        }
    }
}
