/*
 * Logs in as student1 and opens ExamListActivity, expecting a single exam row. Tapping the row
 * starts ExamResultActivity, which is built from that same intent. webViews() walks each
 * fragment's view tree and collects every WebView. The test reads each WebView's last loaded URL
 * from its Robolectric shadow and checks that the statistics page and the item-details page both
 * load. Each must carry the task id, student U1 and the login token in its query.
 */
package com.selrifen.www.selflearning.module.exam

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ExamListActivityTest {

    /**
     * The walk recurses into ViewGroups only. A WebView ends the walk for its branch, and other
     * views add nothing.
     */
    private fun webViews(v: View): List<WebView> = if (v is WebView) listOf(v)
            else if (v is ViewGroup) (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) } else emptyList()

    @Test
    fun anExamOpensItsAnalysisAndQuestionPages() {
        // The login result is kept because its token must appear in the page URLs.
        val login = TestBackend.loginAs("student1")
        val list = Robolectric.buildActivity(ExamListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.rv_one)
        waitFor { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, rv.adapter!!.itemCount)
        // The layout makes the row at position 0 exist as a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 1600)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("期中考试(数学)", row.findViewById<TextView>(R.id.tv_item_exam_name).text.toString())
        row.performClick()

        val intent = shadowOf(list).nextStartedActivity
        assertEquals("期中考试(数学)", intent.getStringExtra("examName"))
        // Built from the tap's intent, so the result screen gets the exam's extras.
        val result = Robolectric.buildActivity(ExamResultActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        // Fragments without a view add nothing. A WebView that never loaded counts as "".
        val urls = result.supportFragmentManager.fragments.flatMap { f -> f.view?.let { webViews(it) } ?: emptyList() }
                .map { shadowOf(it).lastLoadedUrl ?: "" }
        // The expected query uses the teacherTaskId that the list put into the intent.
        val query = "?teacherTaskId=${intent.getStringExtra("teacherTaskId")}&studentId=U1&token=${login.token}"
        assertTrue(urls.toString(), urls.contains(TestBackend.start() + "selfLearning/photoHtml/exam_statistics.html" + query))
        assertTrue(urls.toString(), urls.contains(TestBackend.start() + "selfLearning/photoHtml/item_details.html" + query))
    }
}
