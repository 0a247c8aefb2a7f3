/*
 * Tests the home tab as student1, plus the old class tab with no stored user. Screens.main
 * supplies a MainActivity. The first test waits for the counts, checks the question total, mastery
 * percentage and banner size, clicks the shortcut buttons, and then binds banner pages by hand to
 * click the buttons on a task card and on the closing slide. Each click is checked through the
 * next started intent.
 */
package com.selrifen.www.selflearning.module.main

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.module.task.self.ChapterActivity
import com.selrifen.www.selflearning.util.PreferenceStore
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {

    @Test
    fun homeTabShowsTermTasksGrowthAndMastery() {
        val main = Screens.main()
        val view = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        // waitFor returns whether its condition came true, so a timeout fails here instead of at a
        // later assertion.
        assertTrue(Screens.waitFor { text(R.id.tv_all_question_count).isNotEmpty() && text(R.id.tv_main_term_learned_percent).isNotEmpty() })

        assertEquals("50", text(R.id.tv_all_question_count))
        // 5 of the 9 goals of the term's book are mastered: 55.55...% shown rounded down.
        assertEquals("本学期知识点掌握情况55.5%", text(R.id.tv_main_term_learned_percent))
        // The two open teacher tasks of this term (E3, E4) plus the closing "self learning" slide.
        assertTrue(Screens.waitFor { view.findViewById<Banner>(R.id.banner_main).realCount == 3 })

        view.findViewById<TextView>(R.id.tv_main_wrong_book).performClick()
        val web = shadowOf(main).nextStartedActivity
        // The wrong-book address carries the user and the subject and ends with a token, which
        // this test does not pin.
        assertTrue(web.getStringExtra("url")!!.contains("selfLearning/photoHtml/wrongBook.html?userId=U1&subjectCode=subject.czsx&token="))
        view.findViewById<TextView>(R.id.tv_main_self_learning).performClick()
        assertEquals(ChapterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Banner pages 1..2 are the task cards (nearest deadline first), page 3 the closing slide.
        @Suppress("UNCHECKED_CAST")
        val pages = view.findViewById<Banner>(R.id.banner_main).adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates a view holder for the given adapter position and binds it without scrolling the
        // banner; the fragment's root serves only as the parent for inflation.
        fun page(position: Int) = pages.createViewHolder(view as ViewGroup, pages.getItemViewType(position)).also { pages.bindViewHolder(it, position) }.itemView
        page(1).findViewById<TextView>(R.id.tv_main_task_button).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(HomeworkDetailActivity1::class.java.name, detail.component!!.className)
        // The card's button passes its Task as the parcelable "task" extra, and the first card
        // holds E3.
        assertEquals("E3", detail.getParcelableExtra<Task>("task")!!.enginTaskId)
        // The closing slide follows open tasks too, so it does not say there are none.
        assertEquals("自主学习", ((page(3) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
        page(3).findViewById<TextView>(R.id.tv_main_banner_default_button).performClick()
        assertEquals(ChapterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theOldClassTabOpensWithNoStoredUser() {
        val main = Screens.main()
        // Blanking currentUser after the main screen exists reproduces the case of no stored user.
        PreferenceStore.getInstance().putString("currentUser", "")
        val old = MainFragment()
        main.showFragment(old)
        // A non-null view means the fragment was created without throwing.
        assertTrue(Screens.waitFor { old.view != null })
        // init ran to its end: the list has its adapter
        assertTrue(old.requireView().findViewById<RecyclerView>(R.id.rv_main).adapter is MainAdapter)
    }
}
