/*
 * Drives the new-task panel opened from the unfinished-task list in a Robolectric-hosted main
 * screen. A tap on the self-task entry adds NewTaskFragment, which must show the slogan already
 * stored in PreferenceStore; picking the preview entry starts ChapterActivity. The panel is then
 * closed by one back key, and later by two back keys in a row. Each close is checked by advancing
 * the main looper 300 ms and asserting that no NewTaskFragment remains while the list fragment is
 * still added, so the order of clicks, looper advances and assertions matters.
 */
package com.selrifen.www.selflearning.module.task

import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.module.task.self.ChapterActivity
import com.selrifen.www.selflearning.module.task.undone.UndoneTaskListFragment
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NewTaskFragmentTest {

    @Test
    fun startButtonOffersTheThreeTaskTypesWithTheSlogan() {
        // The list's host activity is the main screen, whose fragment manager receives the panel.
        val undone = Screens.show(UndoneTaskListFragment())
        val main = undone.requireActivity()
        // The main screen stores the slogan of the system parameters.
        assertTrue(Screens.waitFor { PreferenceStore.getInstance().getStringOrNull("soulSoothe") != null })
        undone.requireView().findViewById<TextView>(R.id.tv_to_do_self_task).performClick()
        // The panel counts as shown only once its view exists, so the later findViewById calls on
        // it cannot meet a null view.
        assertTrue(Screens.waitFor { main.supportFragmentManager.fragments.any { it is NewTaskFragment && it.view != null } })
        val panel = main.supportFragmentManager.fragments.first { it is NewTaskFragment }
        assertEquals("每天进步一点点，坚持就是胜利。", panel.requireView().findViewById<TextView>(R.id.tv_soul_soothe).text.toString())

        panel.requireView().findViewById<android.view.View>(R.id.layout_new_prep).performClick()
        // nextStartedActivity removes the intent from the shadow's queue, so each started screen
        // is read once.
        val chapter = shadowOf(main).nextStartedActivity
        assertEquals(ChapterActivity::class.java.name, chapter.component!!.className)
        assertEquals("预习", chapter.getStringExtra("title"))
        // Preview maps to task type 2; the default of -1 makes a missing extra fail the check.
        assertEquals(2, chapter.getIntExtra("taskType", -1))
        // The panel shrinks for 200 ms, then leaves.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(main.supportFragmentManager.fragments.none { it is NewTaskFragment })

        // Opened again, the back key closes the panel the same way.
        undone.requireView().findViewById<TextView>(R.id.tv_to_do_self_task).performClick()
        assertTrue(Screens.waitFor { main.supportFragmentManager.fragments.any { it is NewTaskFragment && it.view != null } })
        // 300 ms of looper time pass before the back key, so the key comes after the panel
        // appeared rather than in the same frame.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        main.onBackPressed()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(main.supportFragmentManager.fragments.none { it is NewTaskFragment })
        // Back removed only the panel; the list below it is still attached.
        assertTrue(undone.isAdded)

        // A second back key while it shrinks starts no second shrink: only the panel leaves.
        undone.requireView().findViewById<TextView>(R.id.tv_to_do_self_task).performClick()
        assertTrue(Screens.waitFor { main.supportFragmentManager.fragments.any { it is NewTaskFragment && it.view != null } })
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        main.onBackPressed()
        main.onBackPressed()
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(main.supportFragmentManager.fragments.none { it is NewTaskFragment })
        assertTrue(undone.isAdded)
    }
}
