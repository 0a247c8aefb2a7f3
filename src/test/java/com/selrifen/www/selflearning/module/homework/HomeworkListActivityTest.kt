/*
 * Tests HomeworkListActivity's three HomeworkListFragment tabs. The tabs are told apart by their
 * "finish" and "overdue" arguments: unfinished, done and expired. list(page) maps a tab index to
 * that tab's RecyclerView. The test checks which task titles land in each tab, and that tapping a
 * row starts HomeworkDetailActivity1 for result with that Task. It also checks that a
 * "refreshTaskList" broadcast sent after switching to class C2 empties the done tab.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeworkListActivityTest {

    @Test
    fun threeTabsListUnfinishedDoneAndExpiredTeacherTasks() {
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(HomeworkListActivity::class.java).setup().get()
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<HomeworkListFragment>()
        // Page 0 matches finish "0" and not overdue. Page 1 matches finish "1" and not overdue.
        // Page 2 matches finish "0" and overdue.
        fun list(page: Int) = pages.first { it.arguments?.getString("finish") == (if (page == 1) "1" else "0") && it.arguments?.getBoolean("overdue") == (page == 2) }
                .requireView().findViewById<RecyclerView>(R.id.rv_one)
        assertTrue(Screens.waitFor { Screens.shown(list(0)).contains("整式的加减练习") })
        val open = Screens.shown(list(0))
        // The unfinished tab holds the preview but none of the done tasks.
        assertTrue(open, open.contains("预习：整式") && !open.contains("有理数练习") && !open.contains("1.2 有理数"))

        val pager = activity.findViewById<ViewPager>(R.id.vp_homework)
        // Each tab is selected before its list is awaited.
        pager.currentItem = 1
        assertTrue(Screens.waitFor { Screens.shown(list(1)).let { it.contains("有理数练习") && it.contains("衔接复习") } })
        pager.currentItem = 2
        val expired = pages.first { it.arguments?.getBoolean("overdue") == true }.requireView()
        // The expired tab shows its no-data image, and none of its rows is a practice.
        assertTrue(Screens.waitFor { expired.findViewById<View>(R.id.iv_no_data_one).visibility == View.VISIBLE })
        assertFalse(Screens.shown(list(2)).contains("练习"))

        Screens.rowWith(list(0), "整式的加减练习").performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(HomeworkDetailActivity1::class.java.name, started.intent.component!!.className)
        // The tapped row hands over task E4.
        assertEquals("E4", started.intent.getParcelableExtra<Task>("task")!!.enginTaskId)

        // A refresh that finds nothing empties the list: the other class has no done task.
        UserClassRepository.getInstance().updateCurrentClass("C2", "八年级(2)班")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("refreshTaskList"))
        val done = pages.first { it.arguments?.getString("finish") == "1" }.requireView()
        assertTrue(Screens.waitFor { done.findViewById<View>(R.id.iv_no_data_one).visibility == View.VISIBLE })
        // The done rows from C1 must be removed, not left on screen.
        assertEquals(0, list(1).adapter!!.itemCount)
    }
}
