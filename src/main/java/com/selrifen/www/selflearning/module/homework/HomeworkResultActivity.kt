/*
 * Shows a task's result screen from a JSON string that the launching intent carries under "data".
 * init first styles the title and the three rounded badge views and routes the back and exit
 * buttons to exit(). It then parses the JSON and fills the percent, count rows, elapsed time and
 * question count, with labels and sources that depend on taskType. Any parsing failure is caught
 * and printed, so later steps inside the try, including the report button listener, are skipped.
 * Either way, a local "refreshTaskList" broadcast is sent at the end of init.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import kotlinx.android.synthetic.main.activity_homework_result.*
import org.json.JSONObject

class HomeworkResultActivity : TransparentStatusBarActivity() {

    /**
     * Appends a one-character unit to the count, then styles the digits bold at 18dp and the unit
     * at 14dp. For count 7 the string has length 2, so [0,1) is bold and 18dp and [1,2) is 14dp.
     * The ranges only hold while the suffix stays exactly one character.
     */
    private fun getCountString(count: Int): CharSequence {
        val str = SpannableString("${count}个")
        str.setSpan(StyleSpan(Typeface.BOLD), 0, str.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        str.setSpan(
            AbsoluteSizeSpan(18, true),
            0,
            str.length - 1,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        str.setSpan(
            AbsoluteSizeSpan(14, true),
            str.length - 1,
            str.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        return str
    }

    private fun exit() {
        finish()

    }

    override fun init() {
        hideStatusBar()
        hideTitleBar()
        setStatusBarTextDark(false)
        // Moves the title down by the status bar height so it starts below that area. The cast
        // runs outside the try, so a parent that does not give margin params would throw here.
        var layoutParams = tv_task_result_title.layoutParams
        layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = UiHelper.getStatusBarHeight(this)
        tv_task_result_title.layoutParams = layoutParams
        UiHelper.setRippleBackground(
            tv_task_result_time,
            Color.parseColor("#CCFFFEF8"),
            DensityUtils.dp2px(this, 12.75f).toFloat(),
            false
        )
        UiHelper.setRippleBackground(
            tv_task_result_question_count,
            Color.parseColor("#CCFFFEF8"),
            DensityUtils.dp2px(this, 12.75f).toFloat(),
            false
        )
        UiHelper.setRippleBackground(
            tv_task_result_video_count,
            Color.parseColor("#CCFFFEF8"),
            DensityUtils.dp2px(this, 12.75f).toFloat(),
            false
        )
        iv_task_result_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                exit()
            }
        })
        tv_task_result_exit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                exit()
            }
        })

        // A missing extra makes the JSONObject constructor fail inside the try, where it is
        // caught.
        val jsonData = intent.getStringExtra("data")

        try {
            val jsonObject = JSONObject(jsonData)
            val taskId = jsonObject.getString("taskId")
            val contentType = jsonObject.getString("contentType")
            var taskTitle = jsonObject.getString("taskTitle") ?: ""
            // Titles longer than 10 characters are cut to 9 plus an ellipsis, so an 11-character
            // title shows as 10. A title of exactly 10 stays whole.
            if (taskTitle.length > 10) {
                taskTitle = taskTitle.substring(0, 9) + "…"
            }
            tv_task_result_title.text = taskTitle
            val taskType = jsonObject.getString("taskType")
            // This is a var because the YUXI branch replaces it with "itemCnt".
            var finishQuestionNum = jsonObject.getInt("finishQuestionNum")
            val totalObjectNum = jsonObject.getInt("totalObjectNum")
            val getObjectNum = jsonObject.getInt("getObjectNum")
            val noneObjectNum = jsonObject.getInt("noneObjectNum")
            var percent = 0

            // EXERCISES and TESTFLOW fill the same three count rows and both read "zwl"; only
            // their labels differ. YUXI hides those rows, shows the video count and reads "zql".
            // Any other type keeps percent at 0 and the layout's own labels.
            if (taskType == "EXERCISES") {
                percent = jsonObject.getInt("zwl")
                tv_homework_result_percent_title.text = "掌握度"
                tv_task_result_total.text = getCountString(totalObjectNum)
                tv_task_result_correct.text = getCountString(getObjectNum)
                tv_task_result_wrong.text = getCountString(noneObjectNum)
                tv_task_result_total_title.text = "目标总数"
                tv_task_result_correct_title.text = "已掌握目标"
                tv_task_result_wrong_title.text = "未掌握目标"
            } else if (taskType == "TESTFLOW") {
                percent = jsonObject.getInt("zwl")
                tv_homework_result_percent_title.text = "正确率"
                tv_task_result_total.text = getCountString(totalObjectNum)
                tv_task_result_correct.text = getCountString(getObjectNum)
                tv_task_result_wrong.text = getCountString(noneObjectNum)
                tv_task_result_total_title.text = "总数"
                tv_task_result_correct_title.text = "正确数"
                tv_task_result_wrong_title.text = "错误数"
            } else if (taskType == "YUXI") {
                tv_task_result_video_count.visibility = View.VISIBLE

                tv_task_result_total_title.visibility = View.GONE
                tv_task_result_correct_title.visibility = View.GONE
                tv_task_result_wrong_title.visibility = View.GONE
                tv_task_result_total.visibility = View.GONE
                tv_task_result_correct.visibility = View.GONE
                tv_task_result_wrong.visibility = View.GONE

                val resCnt = jsonObject.getInt("resCnt")
                finishQuestionNum = jsonObject.getInt("itemCnt")
                percent = jsonObject.getInt("zql")

                tv_task_result_video_count.text = "观看微课：${resCnt}个"
            }
            tv_homework_result_percent.text = "$percent%"
            // timeSpan is split into seconds-based parts. For 3725, hour is 1, minutes is 2 and
            // seconds is 5, which shows as "01:02:05". Hours of 100 or more print without padding.
            val timeSpan = jsonObject.getLong("timeSpan")
            val hour = timeSpan / 3600
            val minutes = timeSpan % 3600 / 60
            val seconds = timeSpan % 60
            tv_task_result_time.text = "用时：${if (hour < 10) "0$hour" else hour}:${
                if (minutes < 10) "0$minutes" else minutes
            }:${if (seconds < 10) "0$seconds" else seconds}"
            tv_task_result_question_count.text = "题目数：${finishQuestionNum}个"

            // The listener captures taskId, contentType and taskType from this parse. It is only
            // attached if every earlier read succeeded.
            tv_task_result_report.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val intent = Intent(this@HomeworkResultActivity, ReportActivity::class.java)
                    val bundle = Bundle()
                    val task = Task()
                    task.taskType = taskType
                    task.contentType = contentType
                    task.enginTaskId = taskId
                    bundle.putParcelable("task", task)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            })


        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This is sent after the try, whatever the outcome, so listeners for "refreshTaskList" are
        // told even when parsing failed.
        val intent = Intent("refreshTaskList")
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)


    }

    /**
     * Back leaves through exit(), the same path as the two buttons.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        exit()
    }

    override fun setContentResId(): Int {
        return R.layout.activity_homework_result
    }
}
