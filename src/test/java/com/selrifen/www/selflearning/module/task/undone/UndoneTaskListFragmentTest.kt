/*
 * Checks UndoneTaskListFragment for two students. Open tasks are ordered by deadline and then by
 * release time. A heading row counts them, and its count must match the one stored under
 * UNDONE_TASK_COUNT_KEY. A tapped row starts the detail screen, and for student3 the expired tasks
 * come after their own heading.
 */
package com.selrifen.www.selflearning.module.task.undone

import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UndoneTaskListFragmentTest {

    /**
     * True when every title is found in text and their indexes rise in the given order; e.g.
     * indexes 5, 20, 31 pass, while any title that is not found gives -1 and fails.
     */
    private fun before(text: String, vararg titles: String) =
            titles.map { text.indexOf(it) }.let { idx -> idx.all { it >= 0 } && idx == idx.sorted() }

    @Test
    fun undoneTasksByDeadlineOpenTheDetailAndSortByRelease() {
        val fragment = Screens.show(UndoneTaskListFragment())
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_one)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("整式的加减练习") })
        val text = Screens.shown(list)
        // Open tasks come nearest deadline first: E9 (3 days), E3 (5), E4 (6); none is expired.
        assertTrue(text, before(text, "1.2 有理数", "预习：整式", "整式的加减练习"))
        // A teacher's task names its teacher, the student's own task the student.
        assertNotNull(Screens.text(Screens.rowWith(list, "整式的加减练习"), "陈老师"))
        assertNotNull(Screens.text(Screens.rowWith(list, "1.2 有理数"), "李明"))
        assertFalse(text.contains("这些也要努力完成哦！"))
        val total = PreferenceStore.getInstance().getStringOrNull(UndoneTaskListFragment.UNDONE_TASK_COUNT_KEY)!!
        assertTrue(text, text.startsWith("还有${total}个没做完，加油！"))
        // There is one row per undone task plus the heading row, so a stored count of 3 means 4
        // items.
        assertEquals(total.toInt() + 1, list.adapter!!.itemCount)

        Screens.rowWith(list, "整式的加减练习").performClick()
        val started = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(HomeworkDetailActivity1::class.java.name, started.intent.component!!.className)
        // A request started from a fragment carries the fragment's index in the upper 16 bits, so
        // only the low 16 bits are compared with 4.
        assertEquals(4, started.requestCode and 0xffff)

        // By release time the newest comes first: E4 (1 day ago), E3 (2), E9 (4).
        fragment.switchSortingMethod(-1)
        assertTrue(Screens.waitFor { before(Screens.shown(list), "整式的加减练习", "预习：整式", "1.2 有理数") })
    }

    @Test
    fun expiredUndoneTasksFollowUnderTheirOwnHeading() {
        // student3 left E1 unfinished and never began E2; both are past their deadline.
        val fragment = Screens.show(UndoneTaskListFragment(), "student3")
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_one)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("有理数练习") })
        val text = Screens.shown(list)
        // Four undone tasks: two still open and two expired.
        assertTrue(text, text.startsWith("还有4个没做完，加油！"))
        assertTrue(text, before(text, "预习：整式", "整式的加减练习", "这些也要努力完成哦！", "第一章 小测", "有理数练习"))
        assertEquals("4", PreferenceStore.getInstance().getStringOrNull(UndoneTaskListFragment.UNDONE_TASK_COUNT_KEY))
    }
}
