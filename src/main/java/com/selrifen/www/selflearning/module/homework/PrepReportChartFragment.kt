/*
 * Shows a preparation report made of two charts: a horizontal bar list of per-goal correct rates
 * and a pie of practice time against micro-lesson viewing time. init reads the task and user from
 * the fragment arguments, sets up the list and its click popup, and then starts one request built
 * from those two values. When the response arrives on the main thread, its data feeds
 * refreshCorrectRateUI and refreshTimeUI, which turn it into string maps for the bar adapter and
 * the pie view. The bar rows live in barChartData, which each refresh clears and refills.
 */
package com.selrifen.www.selflearning.module.homework

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.floatPercentage
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.util.roundFloatWithMode
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_prep_report_chart.*
import java.math.RoundingMode

class PrepReportChartFragment: BaseFragment() {

    private var task: Task? = null
    private var user: User? = null

    private var linearLayoutManager: LinearLayoutManager? = null
    val adapter = HorizontalBarChartAdapter()
    private val barChartData = ArrayList<HashMap<String, String>>()

    /**
     * 获取预习报告统计数据
     */
    private fun getStatisticsData(){
        // A missing task or user sends an empty string for that id instead of skipping the
        // request.
        val param = HashMap<String, String>().apply {
            put("taskId", task?.enginTaskId ?: "")
            put("userId", user?.userId ?: "")
            put("status", "2")
            put("type", "YUXI")
            put("kind", "OBJ")
        }
        // The disposable joins compositeDisposable, so the base class's handling of that
        // collection decides when the request is dropped.
        compositeDisposable += HttpService.createService(TaskApi::class.java).showTaskStudentLearning(param)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // This runs before the shared onError handler, so the loading state ends on
                    // failure as well as on success.
                    hideLoading()
                }
                .subscribe(
                        {
                            // With null data neither chart is refreshed, but the loading state
                            // still ends below.
                            it.data?.let {
                                //刷新正确率UI
                                refreshCorrectRateUI(it.studentResult)
                                //预习报告时间统计UI
                                refreshTimeUI(it.studentContentList)
                            }
                            hideLoading()
                        },
                        onError
                )
    }

    override fun provideContentResId() = R.layout.fragment_prep_report_chart

    override fun init() {

        this.linearLayoutManager = LinearLayoutManager(context)


        // Matches the columnCount of 5 that refreshCorrectRateUI uses to space the axis labels.
        adapter.setColumnCount(5)

        this.rv_prep_report_bar_chart.layoutManager = linearLayoutManager
        this.rv_prep_report_bar_chart.adapter = adapter
        // The arguments must be read before getStatisticsData, because the request parameters come
        // from task and user.
        task = arguments?.getParcelable("task")
        user = arguments?.getParcelable("user")
        adapter.setOnItemClickListener { x, y, goal, value ->
            UiHelper.showGoalPopup(this.layout_prep_report_chart,x,y, arrayOf("目标",goal,"正确率",value))
        }
        getStatisticsData()
    }

    /**
     * 刷新正确率柱状图UI
     * @param list ArrayList<HashMap<String, String>>
     */
    private fun refreshCorrectRateUI(list: ArrayList<HashMap<String, String>>) {
        barChartData.clear()
        list.indices.forEach {
            val data = HashMap<String, String>()
            // A missing rate counts as 0. A non-numeric string makes toFloat throw.
            val value = (list[it]["rightRate"] ?: "0").toFloat()
            // The bar fraction is the rate divided by 100. For example, a rightRate of "85" gives
            // "0.85".
            data["percent"] = (value / 100f).toString()
            data["value"] = value.floatPercentage(1)
            data["showValue"] = "1"
            data["yText"] = "目标"+(it + 1)
            data["content"] = list[it]["objectDesc"] ?: ""
            data["startColor"] = Color.parseColor("#4FD09F").toString()
            data["endColor"] = Color.parseColor("#A5DFC9").toString()
            // Inserting at index 0 reverses the order, so goal 1 ends up as the last row.
            barChartData.add(0,data)
        }
        // Pads the list to at least 8 rows with blank zero bars, also inserted at the front. Three
        // goals get five blanks ahead of them, eight rows in total.
        if(barChartData.size<8){
            (barChartData.size until 8).forEach {
                val data = HashMap<String, String>()
                data["yText"] = ""
                data["percent"] = "0"
                data["value"] = ""
                data["startColor"] = Color.parseColor("#4FD09F").toString()
                data["endColor"] = Color.parseColor("#A5DFC9").toString()
                barChartData.add(0,data)
            }

        }
        //根据坐标轴宽度计算刻度间距

        val layoutWidth = layout_axis.measuredWidth
        val correctRateWidth = tv_correct_rate.measuredWidth

        val columnCount = 5
        // This is integer division. A 600px axis with a 100px rate label gives 100px per column,
        // so tv0 becomes 50px wide.
        val lineSpace = (layoutWidth - correctRateWidth) / columnCount
        tv0.layoutParams = tv0.layoutParams.apply {
            width = lineSpace / 2
        }

        // tv100 is given the same LayoutParams object as tv0, so both share one width.
        tv100.layoutParams = tv0.layoutParams

        adapter.setData(barChartData)
        adapter.notifyDataSetChanged()
        // Because of the reversal, the last position is goal 1, so this scroll brings the first
        // goal into view.
        linearLayoutManager?.scrollToPosition(barChartData.size - 1)
    }

    /**
     * 预习报告时间统计UI
     * @param map HashMap<String, String>
     */
    private fun refreshTimeUI(map: HashMap<String, String>) {
        //练习题目时间
        val taskTime = (map["itemuserTime"])?.toFloat() ?: 0f
        //观看微课时间
        val videoTime = (map["weikeUserTime"])?.toFloat() ?: 0f
        //总时间
        val totalTime = taskTime + videoTime
        //练习题目时间占比
        val taskPercent = (if (totalTime == 0f) 0f else (taskTime * 100) / totalTime).roundFloatWithMode(1, RoundingMode.HALF_UP)
        //观看微课时间占比
        val videoPercent = (100f - taskPercent).roundFloatWithMode(1, RoundingMode.HALF_UP)
        pie_prep_report_chart.startAngle = -90f
        pie_prep_report_chart.textSize = DensityUtils.spToPx(context, 12f)
        pie_prep_report_chart.textColor = Color.WHITE
        // The two labels are rounded to one decimal, and the video share is 100 minus the task
        // share so they add to 100. With 30 and 90, the labels are 25.0% and 75.0%. The task
        // share and the slice fractions fall back to 0 when the total time is 0.
        pie_prep_report_chart.setData(listOf(
                mapOf(
                        "percent" to (if (totalTime == 0f) 0f else taskTime / totalTime).toString(),
                        "color" to Color.parseColor("#8DD8BB").toString(),
                        "name" to "练习题目",
                        "value" to ("$taskPercent" + "%")
                ),
                mapOf(
                        "percent" to (if (totalTime == 0f) 0f else videoTime / totalTime).toString(),
                        "color" to Color.parseColor("#FF8D8D").toString(),
                        "name" to "观看微课",
                        "value" to ("$videoPercent" + "%")
                )
        ))
        // Requests a redraw of the pie after its data and text settings change.
        pie_prep_report_chart.postInvalidate()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
