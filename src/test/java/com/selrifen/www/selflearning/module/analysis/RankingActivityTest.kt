/*
 * Logs in as student1 and opens RankingActivity. It then reads its two RankingFragment pages,
 * sorted by their "order" argument: grade first, then hard work. rows() lays out the list so that
 * each row has a bound view, then maps each name to its score text. The test expects the same
 * three class members on both pages. It checks student1's grade as a percentage and each hard-work
 * score as a time.
 */
package com.selrifen.www.selflearning.module.analysis

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RankingActivityTest {

    /** name -> score text of every row of the page. */
    private fun rows(page: RankingFragment): Map<String, String> {
        val rv = page.requireView().findViewById<RecyclerView>(R.id.rv_one)
        // Without a layout the RecyclerView binds no rows, and findViewHolderForAdapterPosition
        // returns null. 2000 px is tall enough for the three rows expected here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 2000)
        // associate keeps the last score if two rows share a name.
        return (0 until (rv.adapter?.itemCount ?: 0)).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }.associate {
            it.findViewById<TextView>(R.id.tv_item_ranking_name).text.toString() to it.findViewById<TextView>(R.id.tv_item_ranking_score).text.toString()
        }
    }

    @Test
    fun theClassIsRankedByGradeAndByHardWork() {
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(RankingActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val pages = activity.supportFragmentManager.fragments.filterIsInstance<RankingFragment>()
                .sortedBy { it.requireArguments().getInt("order") }
        assertEquals(2, pages.size)
        // Each poll lays the lists out again, until both pages have three rows.
        waitFor { pages.all { rows(it).size == 3 } }
        val grade = rows(pages[0])
        val hardWork = rows(pages[1])
        assertEquals(setOf("李明", "王芳", "张伟"), grade.keys)
        // student1 has mastered 5 of the class's 9 goals
        assertEquals("55.6%", grade["李明"])
        // For example "05:07" or "1:05:07". The map's text is the failure message.
        assertTrue(hardWork.toString(), hardWork.values.all { it.matches(Regex("(\\d+:)?\\d\\d:\\d\\d")) })
    }
}
