/*
 * Opens the self-learning page of the task tab and checks its slogan, that its list starts with
 * the term heading and that it holds task E9. It then taps E9's button and checks that the answer
 * page is started for a result, with isTask true and a URL carrying user U1, task E9 and a token.
 */
package com.selrifen.www.selflearning.module.task.self

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.module.task.TaskFragment
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SelfTaskFragmentTest {

    @Test
    fun selfLearningPageListsOwnTasksAndContinuesOne() {
        val main = Screens.main()
        main.findViewById<TextView>(R.id.tv_main_tab_task).performClick()
        val tasks = main.supportFragmentManager.fragments.first { it is TaskFragment }
        // Moving the pager to page 1 brings SelfTaskFragment into the task fragment's child
        // manager before it is looked up.
        tasks.requireView().findViewById<ViewPager>(R.id.vp_task).currentItem = 1
        val self = tasks.childFragmentManager.fragments.first { it is SelfTaskFragment }
        val view = self.requireView()
        assertEquals("学习6小时成绩长6分", view.findViewById<TextView>(R.id.tv_self_task_slogan).text.toString())
        val list = view.findViewById<RecyclerView>(R.id.rv_one)
        assertTrue(Screens.waitFor { Screens.shown(list).contains("1.2 有理数") })
        assertTrue(Screens.shown(list).startsWith("本学期自主学习"))

        // E9 is open: its button reopens its answer page (the task exists, nothing is created).
        Screens.rowWith(list, "1.2 有理数").findViewById<TextView>(R.id.tv_item_self_task_button).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(DoTaskWebActivity::class.java.name, started.intent.component!!.className)
        // Only the URL's path and query up to token= are checked, so the token value itself may be
        // anything.
        assertTrue(started.intent.getStringExtra("url")!!.contains("selfLearning/photoHtml/exerciseTask1_0_6.html?userId=U1&taskId=E9&token="))
        assertTrue(started.intent.getBooleanExtra("isTask", false))
    }
}
