/*
 * Checks the task history screen for student1: this term's done and open tasks in deadline order,
 * a sort toggle between deadline and release time, a term switch through the term list, and a
 * class switch through SelectClassFragment. Each step waits for the list text before asserting,
 * since the lists fill from the test backend after the activity is set up. The end of the first
 * test checks that a reply to an earlier request does not overwrite the term chosen after it.
 */
package com.selrifen.www.selflearning.module.task.all

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.main.SelectClassFragment
import com.selrifen.www.selflearning.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AllTaskListActivityTest {

    @Test
    fun historyShowsTheTermsTasksAndSwitchesTermAndSort() {
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(AllTaskListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_task)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("整式的加减练习") })
        val term = activity.findViewById<TextView>(R.id.tv_all_task_list_title_term)
        assertEquals("2026-2027学年第一学期", term.text.toString())
        assertNotNull(Screens.text(activity.window.decorView, "七年级(1)班"))
        val text = Screens.shown(list)
        // Done and open tasks of the term together, latest deadline first.
        assertTrue(text, listOf("整式的加减练习", "预习：整式", "第一章 小测", "有理数练习").map { text.indexOf(it) }.let { it.all { i -> i >= 0 } && it == it.sorted() })
        // 衔接复习 belongs to last term, so it must not show among this term's tasks.
        assertFalse(text.contains("衔接复习"))
        assertNotNull(Screens.text(Screens.rowWith(list, "有理数练习"), "陈老师"))

        val sort = activity.findViewById<TextView>(R.id.tv_all_task_list_title_sort)
        sort.performClick()
        // One tap switches the sort from deadline to release time, and the label shows the new
        // order.
        assertEquals("下发时间", sort.text.toString())
        assertTrue(Screens.waitFor { Screens.shown(list).contains("整式的加减练习") })

        // Last term holds only E6.
        term.performClick()
        // The term list must be showing before its rows can be tapped.
        Screens.waitFor { activity.findViewById<View>(R.id.fl_term_list).visibility == View.VISIBLE }
        Screens.rowWith(activity.findViewById(R.id.rv_term_list), "2025-2026学年第二学期").performClick()
        assertTrue(Screens.waitFor { Screens.shown(list).contains("衔接复习") })
        assertEquals("2025-2026学年第二学期", term.text.toString())
        assertFalse(Screens.shown(list).contains("整式的加减练习"))

        // The sort switched back asks for last term by deadline; this term, chosen again before
        // that answer comes, stays shown when it comes.
        term.performClick()
        Screens.waitFor { activity.findViewById<View>(R.id.fl_term_list).visibility == View.VISIBLE }
        sort.performClick()
        Screens.rowWith(activity.findViewById(R.id.rv_term_list), "2026-2027学年第一学期").performClick()
        // One second of settling gives the earlier last-term reply time to arrive, so the asserts
        // below see whether it replaced this term's list.
        Screens.settle(1000)
        assertTrue(Screens.shown(list).contains("整式的加减练习"))
        assertFalse(Screens.shown(list).contains("衔接复习"))
    }

    @Test
    fun anotherClassIsChosenFromTheTitle() {
        // student1 is in two classes, so the class name in the title opens the class list.
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(AllTaskListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_task)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("整式的加减练习") && Screens.text(activity.window.decorView, "七年级(1)班") != null })
        (Screens.text(activity.window.decorView, "七年级(1)班")!!.parent as View).performClick()
        assertTrue(Screens.waitFor { activity.supportFragmentManager.fragments.any { it is SelectClassFragment && it.view != null } })
        val classes = activity.supportFragmentManager.fragments.first { it is SelectClassFragment }.requireView().findViewById<RecyclerView>(R.id.rv_school_list)
        assertTrue(Screens.waitFor { Screens.shown(classes).contains("八年级(2)班") })
        Screens.rowWith(classes, "八年级(2)班").performClick()
        // The task list reloads for the chosen class; 三角形练习 shows only for 八年级(2)班 here.
        assertTrue(Screens.waitFor { Screens.shown(list).contains("三角形练习") })
        assertNotNull(Screens.text(activity.window.decorView, "八年级(2)班"))
        assertFalse(Screens.shown(list).contains("整式的加减练习"))
    }
}
