/*
 * Opens HomeworkResultActivity with a JSON string in the "data" extra and checks the texts it
 * shows. No backend and no login are involved: everything comes from the JSON. The JSON uses
 * unquoted keys and single quotes, which the screen's parser has to accept. The first test covers
 * a practice result and the report button. The second covers a preview, and an unparsable string
 * that still sends "refreshTaskList" while the report button starts nothing.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeworkResultActivityTest {

    private fun open(json: String): HomeworkResultActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeworkResultActivity::class.java).putExtra("data", json)
        return Robolectric.buildActivity(HomeworkResultActivity::class.java, intent).setup().get()
    }

    /**
     * Reads a TextView's text by id on the opened activity.
     */
    private fun HomeworkResultActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aPracticeResultShowsMasteryCountsTimeAndOpensTheReport() {
        val activity = open("{taskId:'E7',contentType:'task.content.object',taskTitle:'第一章 有理数 自主练习题',taskType:'EXERCISES'," +
                "finishQuestionNum:12,totalObjectNum:5,getObjectNum:4,noneObjectNum:1,zwl:80,timeSpan:3725}")
        // The 13-character title keeps its first nine characters and ends in an ellipsis.
        assertEquals("第一章 有理数 自…", activity.text(R.id.tv_task_result_title))
        assertEquals("掌握度", activity.text(R.id.tv_homework_result_percent_title))
        assertEquals("80%", activity.text(R.id.tv_homework_result_percent))
        assertEquals(listOf("5个", "4个", "1个"), listOf(R.id.tv_task_result_total, R.id.tv_task_result_correct, R.id.tv_task_result_wrong).map { activity.text(it) })
        // timeSpan is in seconds: 3725 = 1 h 2 min 5 s, shown as 01:02:05.
        assertEquals("用时：01:02:05", activity.text(R.id.tv_task_result_time))
        assertEquals("题目数：12个", activity.text(R.id.tv_task_result_question_count))

        activity.findViewById<View>(R.id.tv_task_result_report).performClick()
        val report = shadowOf(activity).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, report.component!!.className)
        val task = report.getParcelableExtra<Task>("task")!!
        // The Task handed to the report is built from the JSON's taskType, contentType and taskId.
        assertEquals(listOf("EXERCISES", "task.content.object", "E7"), listOf(task.taskType, task.contentType, task.enginTaskId))
    }

    @Test
    fun aPreviewShowsCorrectRateAndVideosAndABadResultStillRefreshesTheList() {
        val activity = open("{taskId:'E8',contentType:'task.content.object',taskTitle:'预习',taskType:'YUXI',finishQuestionNum:0," +
                "totalObjectNum:2,getObjectNum:1,noneObjectNum:1,zql:75,resCnt:2,itemCnt:8,timeSpan:59}")
        assertEquals("75%", activity.text(R.id.tv_homework_result_percent))
        assertEquals("观看微课：2个", activity.text(R.id.tv_task_result_video_count))
        assertEquals("题目数：8个", activity.text(R.id.tv_task_result_question_count))
        // 59 seconds pads to 00:00:59.
        assertEquals("用时：00:00:59", activity.text(R.id.tv_task_result_time))
        // The goal total is hidden for this type.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_task_result_total).visibility)

        var refreshed = 0
        // The receiver is registered before the broken result is opened, so that result's
        // broadcast is counted.
        LocalBroadcastManager.getInstance(activity).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) { refreshed++ }
        }, IntentFilter("refreshTaskList"))
        val broken = open("not json")
        assertEquals(1, refreshed)
        broken.findViewById<View>(R.id.tv_task_result_report).performClick()
        // Without parsed data, the report button starts no activity.
        assertEquals(null, shadowOf(broken).nextStartedActivity)
    }
}
