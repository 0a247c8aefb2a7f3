/*
 * Tests HomeworkDetailActivity1, which shows one teacher task passed in as the "task" extra.
 * task() logs in as student1 and fetches class C1's tasks through the app's own TaskApi, once for
 * finishStatus "0" and once for "1". It then picks the task with the given enginTaskId. The tests
 * check the start button's label and target for each task state: E4 not started, E1 done, E3 a
 * preview. They also check that a recycled question row keeps no questions from an earlier bind.
 */
package com.selrifen.www.selflearning.module.homework

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.module.fragment.SelectQuestionLoadingFragment
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeworkDetailActivity1Test {

    /** The teacher task [id] of C1 as the lists hand it over (all of student1's tasks, via the app's own API). */
    private fun task(id: String): Task {
        TestBackend.loginAs("student1")
        // Both finish states are searched, so finished and unfinished tasks alike can be found.
        // first throws if the id is in neither list.
        return listOf("0", "1").flatMap { finish ->
            HttpService.createService(TaskApi::class.java).listTaskVersion3(mapOf("userId" to "U1", "subjectCode" to "subject.czsx",
                    "classId" to "C1", "isExpire" to "", "finishStatus" to finish)).blockingFirst().data!!["taskList"]!!
        }.first { it.enginTaskId == id }
    }

    /**
     * The Task goes in as a Parcelable extra, as the lists hand it over.
     */
    private fun open(task: Task) = Robolectric.buildActivity(HomeworkDetailActivity1::class.java,
            Intent(RuntimeEnvironment.getApplication(), HomeworkDetailActivity1::class.java).putExtra("task", task)).setup().get()

    @Test
    fun startingATeacherTaskOpensItsAnswerPage() {
        val task = task("E4")
        val activity = open(task)
        val start = activity.findViewById<TextView>(R.id.tv_homework_detail_start)
        assertEquals("开始学习", start.text.toString())
        val rows = activity.findViewById<RecyclerView>(R.id.rv_homework_detail)
        // waitFor's result is asserted here, so a timeout fails the test.
        assertTrue(Screens.waitFor { rows.adapter!!.itemCount > 0 })
        val shown = Screens.shown(rows)
        assertTrue(shown, shown.startsWith("整式的加减练习|待开始|") && shown.contains("共2个目标"))
        // Both times go through the app's DensityUtils.formatTime, so the test follows whatever
        // format it produces.
        assertTrue(shown, shown.contains("下发时间: " + DensityUtils.formatTime(task.homeworkTime) + "|截止时间: " + DensityUtils.formatTime(task.endTime)))

        // Starting opens the answer page for result. The label then turns to "继续学习" and the
        // activity sets RESULT_OK.
        start.performClick()
        val page = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DoTaskWebActivity::class.java.name, page.intent.component!!.className)
        assertTrue(page.intent.getBooleanExtra("isTask", false))
        assertTrue(page.intent.getStringExtra("url")!!.contains("selfLearning/photoHtml/exerciseTask1_0_6.html?userId=U1&taskId=E4&token="))
        assertEquals("继续学习", start.text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The answer page opens the existing task: no new task is created.
        val web = Robolectric.buildActivity(DoTaskWebActivity::class.java, page.intent).setup().get()
        assertTrue(web.supportFragmentManager.fragments.none { it is SelectQuestionLoadingFragment })
    }

    @Test
    fun doneTasksShowTheReportAndPreviewsTheirOwnPage() {
        val done = open(task("E1"))
        // A done task offers "查看报告", and the tap starts ReportActivity.
        done.findViewById<TextView>(R.id.tv_homework_detail_start).apply { assertEquals("查看报告", text.toString()) }.performClick()
        assertEquals(ReportActivity::class.java.name, shadowOf(done).nextStartedActivity.component!!.className)

        val preview = open(task("E3"))
        // The preview task's answer page is yuxiTask.html instead of the exercise page.
        preview.findViewById<TextView>(R.id.tv_homework_detail_start).apply { assertEquals("继续学习", text.toString()) }.performClick()
        assertTrue(shadowOf(preview).nextStartedActivityForResult.intent.getStringExtra("url")!!.contains("photoHtml/yuxiTask.html?userId=U1&taskId=E3"))
    }

    @Test
    fun aRecycledRowShowsOnlyTheLastRowsQuestions() {
        // E2 begun: its 12 questions in rows of five (5, 5, 2)
        val rows = open(task("E2").apply { status = 3 }).findViewById<RecyclerView>(R.id.rv_homework_detail)
        // Four items are expected. Positions 1 and 3 share the view type used below.
        assertTrue(Screens.waitFor { rows.adapter!!.itemCount == 4 })
        val adapter = rows.adapter!!
        // One holder is bound first to a full row and then to the last row, as RecyclerView does
        // when it reuses a view.
        val holder = adapter.createViewHolder(rows, adapter.getItemViewType(1))
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 3)
        val cells = (0 until 5).map { (holder.itemView as ViewGroup).getChildAt(it) as TextView }
        // The last row holds questions 11 and 12, so the three cells left over from the earlier
        // bind must be cleared to "".
        assertEquals(listOf("11", "12", "", "", ""), cells.map { it.text.toString() })
        // The cleared cells must also lose the background the first bind gave them.
        assertTrue(cells.drop(2).all { it.background == null })
    }
}
