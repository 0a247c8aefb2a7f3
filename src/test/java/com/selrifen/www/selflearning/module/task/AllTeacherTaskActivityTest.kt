/*
 * Opens the all-teacher-tasks screen as student1, finds the completed-task list inside the
 * teacher-task fragment and switches its pager to page 1. It then waits until that list shows
 * tasks from both last term and this term.
 */
package com.selrifen.www.selflearning.module.task

import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.Screens
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllTeacherTaskActivityTest {

    @Test
    fun allTeacherTasksSpanEveryTerm() {
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(AllTeacherTaskActivity::class.java).setup().get()
        assertNotNull(Screens.text(activity.window.decorView, "学习任务"))
        val teacher = activity.supportFragmentManager.fragments.first { it is TeacherTaskFragment }
        // The completed list is picked by its taskListType argument, not by page position.
        val completed = teacher.childFragmentManager.fragments.first { it is TeacherTaskListFragment && it.arguments?.getInt("taskListType") == TaskListType.COMPLETED }
        // Selecting page 1 is what brings the completed list on screen before its rows are read.
        teacher.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.vp_teacher_task).currentItem = 1
        val list = completed.requireView().findViewById<RecyclerView>(R.id.rv_one)
        // Last term's E6 is listed beside this term's E1 and E2.
        assertTrue(Screens.waitFor { Screens.shown(list).let { it.contains("衔接复习") && it.contains("第一章 小测") } })
    }
}
