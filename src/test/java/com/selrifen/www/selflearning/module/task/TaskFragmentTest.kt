/*
 * Opens the task tab of the main screen and checks its two pages. The teacher page has three tab
 * labels, read from each tab's custom view, and its unfinished list must come to show a known
 * task. The self-learning page is reached by a touch on the IOSTab switch, and the touch position
 * decides the page. The switch is measured by hand because nothing lays it out in the test.
 */
package com.selrifen.www.selflearning.module.task

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.view.IOSTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskFragmentTest {

    @Test
    fun tasksTabShowsTeacherListsAndSwitchesToSelfLearning() {
        val main = Screens.main()
        main.findViewById<TextView>(R.id.tv_main_tab_task).performClick()
        val tasks = main.supportFragmentManager.fragments.first { it is TaskFragment }
        val view = tasks.requireView()
        val teacher = tasks.childFragmentManager.fragments.first { it is TeacherTaskFragment }
        val tabs = teacher.requireView().findViewById<TabLayout>(R.id.tabLayout_teacher_task)
        assertEquals(listOf("未完成", "已完成", "已过期"), (0 until tabs.tabCount).map {
            tabs.getTabAt(it)!!.customView!!.findViewById<TextView>(R.id.tv_tab_text).text.toString() })
        // Page 0 of the teacher pager lists this term's unfinished teacher tasks.
        val unfinished = teacher.childFragmentManager.fragments.first { it is TeacherTaskListFragment && it.arguments?.getInt("taskListType") == TaskListType.UNFINISHED }
        assertTrue(Screens.waitFor { Screens.shown(unfinished.requireView().findViewById<RecyclerView>(R.id.rv_one)).contains("整式的加减练习") })

        // A press on the right half of the iOS-style switch shows the self-learning page.
        val tab = view.findViewById<IOSTab>(R.id.iosTab)
        // Measured 400 by 60 px, the switch has its halfway point at x = 200.
        tab.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
        val now = SystemClock.uptimeMillis()
        // A single ACTION_DOWN at x = 300, right of 200, is enough to switch pages; no ACTION_UP
        // follows.
        tab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300f, 30f, 0))
        assertEquals(1, view.findViewById<ViewPager>(R.id.vp_task).currentItem)
        // line_task must be visible once page 1 is current.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.line_task).visibility)
    }
}
