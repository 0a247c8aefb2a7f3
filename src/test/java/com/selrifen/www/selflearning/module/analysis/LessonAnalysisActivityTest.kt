/*
 * Tests LessonAnalysisActivity for chapter code SX7A01000100, logged in as student1. open() passes
 * the name, code and taskType extras and drains the main looper. It then sorts the
 * LessonAnalysisFragment pages by their "type" argument and waits until the first page lists five
 * goals. One test selects every goal and inspects the intent that starts a practice. The other
 * checks how the goals split over the pages, and that starting with nothing selected is refused.
 */
package com.selrifen.www.selflearning.module.analysis

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class LessonAnalysisActivityTest {

    /** Opens chapter 1's analysis; returns the activity and its four pages (all, mastered, not mastered, unknown). */
    private fun open(taskType: Int): Pair<LessonAnalysisActivity, List<LessonAnalysisFragment>> {
        // The login comes first, so the screen's requests carry student1's token and current
        // class.
        TestBackend.loginAs("student1")
        val intent = Intent(RuntimeEnvironment.getApplication(), LessonAnalysisActivity::class.java)
                .putExtra("name", "第一章 有理数").putExtra("code", "SX7A01000100").putExtra("taskType", taskType)
        val activity = Robolectric.buildActivity(LessonAnalysisActivity::class.java, intent).setup().get()
        // Draining the looper lets the pages be added before the fragment manager is searched.
        ShadowLooper.idleMainLooper()
        // Sorting puts the lowest "type" first, whatever order the fragment manager holds the
        // pages in.
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<LessonAnalysisFragment>()
                .sortedBy { it.requireArguments().getInt("type") }
        waitFor { rows(pages[0]) == 5 }
        return Pair(activity, pages)
    }

    /**
     * Returns 0 while no adapter is set, so waitFor can poll before the data arrives.
     */
    private fun rows(page: LessonAnalysisFragment) =
            page.requireView().findViewById<RecyclerView>(R.id.rv_lesson_analysis).adapter?.itemCount ?: 0

    @Test
    fun selectingAllGoalsStartsAPracticeOnThem() {
        // taskType 0 gives the label "开始练习" and newTaskType 0. Calling open(2) gives "开始预习"
        // instead.
        val (activity, pages) = open(0)
        val all = pages[0].requireView()
        assertEquals("开始练习", all.findViewById<TextView>(R.id.tv_lesson_analysis_practice).text.toString())
        all.findViewById<TextView>(R.id.tv_lesson_select_all).performClick()
        all.findViewById<TextView>(R.id.tv_lesson_analysis_practice).performClick()

        // The practice is started for result, with request code 6.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(6, started.requestCode)
        assertEquals(DoTaskWebActivity::class.java.name, started.intent.component!!.className)
        assertEquals(0, started.intent.getIntExtra("newTaskType", -1))
        val param = started.intent.getParcelableExtra<CreateTaskParam>("createTaskParam")!!
        // Select-all takes every goal, in list order.
        assertEquals(listOf("G101", "G102", "G103", "G104", "G105"), param.getContentIds())
        assertEquals("SX7A01000100", param.bcCode)
        // The version id is the first six characters of the chapter code: SX7A01000100 gives
        // SX7A01.
        assertEquals("SX7A01", param.getVersionId())
        assertEquals("k7a01", param.getDomainPassWord())
    }

    @Test
    fun pagesSplitTheGoalsAndAnEmptySelectionIsRefused() {
        val (activity, pages) = open(2)
        // student1: G105 not mastered, the other four mastered, none unknown
        assertEquals(listOf(5, 4, 1, 0), pages.map { rows(it) })
        val all = pages[0].requireView()
        assertEquals("开始预习", all.findViewById<TextView>(R.id.tv_lesson_analysis_practice).text.toString())
        // With nothing selected, the click shows "请选择目标" in the page's alert view and starts no
        // activity.
        all.findViewById<TextView>(R.id.tv_lesson_analysis_practice).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("请选择目标", all.findViewById<TextView>(R.id.tv_alert_fragment).text.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
