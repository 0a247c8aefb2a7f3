/*
 * Shows DoneTaskListFragment and checks that it lists exactly this term's done tasks, hides the
 * no-data view, and opens ReportActivity with the tapped row's Task from that row's report button.
 */
package com.selrifen.www.selflearning.module.task.done

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DoneTaskListFragmentTest {

    @Test
    fun completedTasksOfTheTermOpenTheirReport() {
        val fragment = Screens.show(DoneTaskListFragment())
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_one)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("有理数练习") })
        val text = Screens.shown(list)
        // Only E2 and E1 are done this term (the exam E5 and last term's E6 are not listed), latest deadline first.
        assertTrue(text, text.indexOf("第一章 小测") in 0 until text.indexOf("有理数练习"))
        // Exactly two items means the adapter adds no heading row here.
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.ll_teacher_task_list_no_data).visibility)

        Screens.rowWith(list, "第一章 小测").findViewById<View>(R.id.tv_layout_homework_watch_report).performClick()
        val report = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        // The report receives the whole Task as a Parcelable, and its id matches the tapped row.
        assertEquals("E2", report.getParcelableExtra<Task>("task")!!.enginTaskId)
    }
}
