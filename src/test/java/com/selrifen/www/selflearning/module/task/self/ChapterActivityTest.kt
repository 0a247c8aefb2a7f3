/*
 * Exercises ChapterActivity, which lists a textbook heading row followed by its chapters and
 * starts a task flow from a chapter's button. open logs in student1, starts the activity with a
 * task type and waits for the list to fill; pressLesson lays the list out by hand and clicks the
 * start button of a named row. Task type 0 leads to LessonAnalysisActivity and stores the chosen
 * code. Type 1 asks through LearnGoalCountAlertFragment how many goals to take and passes that
 * count on to DoTaskWebActivity. An empty mastery reply leads to the no-data view.
 */
package com.selrifen.www.selflearning.module.task.self

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam
import com.selrifen.www.selflearning.module.analysis.LessonAnalysisActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.net.ReplyServer
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChapterActivityTest {

    /**
     * Builds the activity for student1 with the given taskType extra and returns once the list
     * holds more than one row, the heading plus a chapter; the wait's result is not checked, so a
     * list that never fills shows up in the caller's asserts.
     */
    private fun open(taskType: Int): ChapterActivity {
        TestBackend.loginAs("student1")
        val intent = Intent(RuntimeEnvironment.getApplication(), ChapterActivity::class.java)
                .putExtra("title", "自主学习").putExtra("taskType", taskType)
        val activity = Robolectric.buildActivity(ChapterActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_chapter)
        waitFor { (list.adapter?.itemCount ?: 0) > 1 }
        return activity
    }

    /** Presses the start button of the lesson row named [name]. */
    private fun pressLesson(activity: ChapterActivity, name: String) {
        val list = activity.findViewById<RecyclerView>(R.id.rv_chapter)
        // indexOfFirst gives -1 for an unknown name, findViewHolderForAdapterPosition(-1) then
        // yields null, and the !! below throws.
        val position = (list.adapter as ChapterAdapter).data.indexOfFirst { it.textBookName == name }
        // An exact layout 4000 px tall binds enough rows that the target row has a view holder;
        // rows outside the laid-out area have none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.tv_sub_chapter_button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun pickingALessonOpensItsGoalAnalysisAndIsRemembered() {
        val activity = open(0)
        val data = (activity.findViewById<RecyclerView>(R.id.rv_chapter).adapter as ChapterAdapter).data
        // header row = the book, then its lessons
        assertEquals("七年级数学上册", data[0].textBookName)
        assertEquals("第一章 有理数", data[1].textBookName)

        pressLesson(activity, "第二章 整式的加减")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LessonAnalysisActivity::class.java.name, started.component!!.className)
        assertEquals("SX7A01000200", started.getStringExtra("code"))
        assertEquals(0, started.getIntExtra("taskType", -1))
        // The chosen code is also kept in PreferenceStore as the user's last textbook.
        assertEquals("SX7A01000200", PreferenceStore.getInstance().getStringOrNull("userLastTextBookCode"))
    }

    @Test
    fun fillingGapsAsksHowManyGoalsThenOpensTheTaskPage() {
        val activity = open(1)
        val data = (activity.findViewById<RecyclerView>(R.id.rv_chapter).adapter as ChapterAdapter).data
        // student1 has mastered 4 of the 5 goals of chapter 1
        val open: Chapter = data.first { it.textBookName == "第一章 有理数" }
        assertEquals(5, open.objTotal)
        assertEquals(4, open.zw)
        pressLesson(activity, open.textBookName!!)
        waitFor { activity.supportFragmentManager.findFragmentByTag("dialog") != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog") as LearnGoalCountAlertFragment
        // The looper runs again so that pending main-thread work on the dialog is done before its
        // count is read.
        ShadowLooper.idleMainLooper()
        val count = dialog.requireView().findViewById<TextView>(R.id.tv_learn_goal_count_dialog_count).text.toString()
        dialog.requireView().findViewById<View>(R.id.tv_learn_goal_count_dialog_confirm).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertNotNull(started)
        assertEquals(DoTaskWebActivity::class.java.name, started.component!!.className)
        assertEquals(1, started.getIntExtra("newTaskType", -1))
        val param = started.getParcelableExtra<CreateTaskParam>("createTaskParam")!!
        assertEquals(open.textBookCode, param.bcCode)
        // The count shown in the dialog is passed on unchanged as objectCnt, and the two are
        // compared as text.
        assertEquals(count, param.objectCnt)
    }

    @Test
    fun chaptersWithoutResultDataShowTheNoDataPage() {
        val server = ReplyServer()
        try {
            // Every getTextbookMastery call is answered with status 1 and an empty data object.
            server.replies["getTextbookMastery"] = "{\"status\":1,\"data\":{}}"
            PreferenceStore.getInstance().putString("currentUser", "no-chapter-user")
            UserClassRepository.getInstance().updateCurrentClass("no-chapter-class", "九年级(9)班")
            val intent = Intent(RuntimeEnvironment.getApplication(), ChapterActivity::class.java).putExtra("title", "自主学习")
            val activity = Robolectric.buildActivity(ChapterActivity::class.java, intent).setup().get()
            assertTrue(waitFor { activity.findViewById<View>(R.id.iv_no_data).visibility == View.VISIBLE })
        } finally {
            // The server is stopped in finally, so a failed wait does not leave it running for
            // later tests.
            server.stop()
        }
    }
}
