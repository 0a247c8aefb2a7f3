/*
 * Tests ChapterAdapter on its own, in a bare Activity under a plain Application. Tapping a chapter
 * row inserts its subLessons right after it, and a second tap removes them. A sub-lesson's button
 * must report its current position even after rows above it were inserted. The list is measured
 * and laid out by hand before each lookup, since findViewHolderForAdapterPosition only finds rows
 * that were laid out.
 */
package com.selrifen.www.selflearning.module.task.self

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.data.bean.Chapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChapterAdapterTest {

    /**
     * Makes a Chapter with only its code and name set; the book heading row uses an empty code.
     */
    private fun chapter(code: String, name: String) = Chapter().apply { textBookCode = code; textBookName = name }

    @Test
    fun tappingAChapterShowsThenHidesItsSubChapters() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val book = chapter("", "数学")
        val unit = chapter("01010101", "第一章")
        unit.subLessons = arrayListOf(chapter("010101010101", "1.1"), chapter("010101010102", "1.2"))
        val adapter = ChapterAdapter(mutableListOf(book, unit))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = adapter

        fun tapUnit() {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 1600)
            // Row 1 is 第一章; each tap on it toggles 1.1 and 1.2 below it.
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.layout_item_self_learn_chapter).performClick()
            // Running the looper lets any posted list update finish before adapter.data is read.
            shadowOf(Looper.getMainLooper()).idle()
        }

        tapUnit()
        assertEquals(listOf("数学", "第一章", "1.1", "1.2"), adapter.data.map { it.textBookName })
        tapUnit()
        assertEquals(listOf("数学", "第一章"), adapter.data.map { it.textBookName })
    }

    @Test
    fun aSubChapterButtonReportsItsOwnRowAfterAChapterAboveOpens() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val first = chapter("01010101", "第一章").apply { subLessons = arrayListOf(chapter("010101010101", "1.1")) }
        val second = chapter("01010102", "第二章").apply { subLessons = arrayListOf(chapter("010101020101", "2.1")) }
        val adapter = ChapterAdapter(mutableListOf(chapter("", "数学"), first, second))
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        list.adapter = adapter
        var tapped: String? = null
        // The listener reads the row from adapter.data at the reported position, so a stale
        // position would name the wrong chapter.
        adapter.setOnItemClickListener { a, _, position -> tapped = (a.data[position] as Chapter).textBookName }

        // 2.1 is bound in row 3, then moves to row 4 when 第一章 opens above it.
        Screens.row(list, 2).findViewById<View>(R.id.layout_item_self_learn_chapter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        Screens.row(list, 3)
        Screens.row(list, 1).findViewById<View>(R.id.layout_item_self_learn_chapter).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After both opens, data is 数学, 第一章, 1.1, 第二章, 2.1, so row 4 is 2.1; a position kept from
        // its bind at row 3 would report 第二章.
        Screens.row(list, 4).findViewById<View>(R.id.tv_sub_chapter_button).performClick()
        assertEquals("2.1", tapped)
    }
}
