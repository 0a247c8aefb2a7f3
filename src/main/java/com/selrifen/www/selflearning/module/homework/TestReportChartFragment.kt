/*
 * Shows a test report for one task and one user as a horizontal bar chart of per-item times and a
 * pie chart of correct versus wrong answers. init reads the task and user from the arguments,
 * picks question mode or goal mode, and then requests the statistics on an IO thread. On the main
 * thread, the response's studentResult list is rebuilt into barChartData for the adapter, and
 * exercisesList feeds the pie chart. The isQuestion flag set in init decides the request kind, the
 * row labels, and whether bars respond to clicks.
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
import com.selrifen.www.selflearning.util.formatFloatWithMode
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_test_report_chart.*
import java.math.RoundingMode

class TestReportChartFragment : BaseFragment() {

    private var task: Task? = null
    private var user: User? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    val adapter = HorizontalBarChartAdapter()
    private val barChartData = ArrayList<HashMap<String, String>>()
    private var isQuestion = true //是否为题目模式

    /**
     * 获取x轴最大时间，向上取到30的倍数
     * @param max 当前的最大值
     */
    private fun getXAxisMaxTime(max:Int): Int {
        // Always moves up to the next multiple of 30, even when max already is one: 47 gives 60,
        // 60 gives 90, and 0 gives 30. Because callers pass a non-negative max, the result is at
        // least 30 and is safe to divide by.
        return max + 30 - max % 30
    }

    private fun getStatisticsData() {
        val map = HashMap<String, String>()
        // A missing task or user sends an empty string rather than skipping the request.
        map["taskId"] = task?.enginTaskId ?: ""
        map["userId"] = user?.userId ?: ""
        map["status"] = "2"
        map["type"] = "TESTFLOW"
        map["kind"] = if(isQuestion) "ITE" else "OBJ"

        // The request runs on an IO thread, and the result is observed on the main thread because
        // both refresh methods touch views.
        compositeDisposable += HttpService.createService(TaskApi::class.java)
            .showTaskStudentLearning(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { hideLoading() }
            .subscribe({
                val data = it.data
                // A response without data leaves both charts as they were, but loading is still
                // hidden.
                if (data != null) {
                    refreshContentUI(data.studentResult)
                    refreshEffectUI(data.exercisesList)
                }
                hideLoading()
            }, onError)
    }

    override fun init() {

        linearLayoutManager = LinearLayoutManager(context)
        rv_test_report_bar_chart.layoutManager = linearLayoutManager
        rv_test_report_bar_chart.adapter = adapter

        task = arguments?.getParcelable("task")
        user = arguments?.getParcelable("user")
        // Any other content type, or a missing task, selects goal mode. This must be set before
        // getStatisticsData because it picks the request kind.
        isQuestion = task?.contentType == "task.content.item"

        // Only goal rows carry "content", so only goal mode shows a popup on click.
        if (!isQuestion) {
            // 点击条形时弹出目标内容和时长
            adapter.setOnItemClickListener { x, y, content, value ->
                UiHelper.showGoalPopup(
                    layout_test_report_chart,
                    x,
                    y,
                    arrayOf("目标", content, "时长", UiHelper.formatDuration(value.toLong()))
                )
            }
        }

        getStatisticsData()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun provideContentResId(): Int = R.layout.fragment_test_report_chart

    /**
     * 刷新成功率和错误率的显示
     */
    private fun refreshEffectUI(data: HashMap<String, String>) {
        // A missing rate counts as 0.
        val accuracyRate0_1 : Float = data["accuracyRate"]?.toFloat() ?: 0f
        val errorRate0_1 : Float = data["errorRate"]?.toFloat() ?: 0f

        pie_test_report_chart.startAngle = -90f
        pie_test_report_chart.textSize = DensityUtils.spToPx(context, 12f)
        pie_test_report_chart.textColor = Color.WHITE
        pie_test_report_chart.setData(
            listOf(
                mapOf(
                    "percent" to accuracyRate0_1.toString(),
                    "color" to Color.parseColor("#8DD8BB").toString(),
                    "name" to "正确",
                    "value" to formatFloatWithMode(100f * accuracyRate0_1, 1, RoundingMode.HALF_UP) + "%"
                ),
                mapOf(
                    "percent" to errorRate0_1.toString(),
                    "color" to Color.parseColor("#FF8D8D").toString(),
                    "name" to "错误",
                    "value" to formatFloatWithMode(100f - accuracyRate0_1.times(100f), 1, RoundingMode.HALF_UP) + "%"
                )
            )
        )
        pie_test_report_chart.postInvalidate()
    }

    /**
     * 刷新条形图
     */
    private fun refreshContentUI(data: ArrayList<HashMap<String, String>>) {

        // Without clearing, each response would stack new rows onto the old ones.
        barChartData.clear() //每次都先清空
        var xAxisMaxTime = 0 //x轴最大时间刻度
        data.forEach { xAxisMaxTime = maxOf(xAxisMaxTime, it["time"]?.toInt() ?: 0) }
        xAxisMaxTime = getXAxisMaxTime(xAxisMaxTime) //最大时间再多一点
        for (i in data.indices) {
            // Inserting at index 0 reverses the order, so data[0] ends up as the last row.
            barChartData.add(0, HashMap<String, String>().apply {
                // Bar length is the share of the rounded axis. With times 47 and 20 the axis is
                // 60, so the 47 bar gets 0.78333334.
                this["percent"] = ((data[i]["time"] ?: "0").toFloat() / xAxisMaxTime).toString()
                this["value"] = data[i]["time"]?:"0"
                this["showValue"] = "0"
                if(isQuestion) this["yText"] = "题目${i + 1}"
                else {
                    this["yText"] = "目标${i + 1}"
                    this["content"] = data[i]["objectName"] ?: ""
                }
                // Status 1 gets the green gradient. Any other status, including a missing one,
                // gets the red gradient.
                if(data[i]["testflowStatus"]?.toInt() == 1) {
                    this["startColor"] =  Color.parseColor("#4FD09F").toString()
                    this["endColor"] = Color.parseColor("#A5DFC9").toString()
                }
                else {
                    this["startColor"] =  Color.parseColor("#FF9C8C").toString()
                    this["endColor"] = Color.parseColor("#FEC6B8").toString()
                }
            })
        }

        //数量太少时补齐到至少8个
        if(barChartData.size < 8) {
            // Blank rows are also inserted at the front, so the real rows stay at the end. For
            // example, 3 real rows get 5 blank rows above them.
            for (i in barChartData.size until 8) {
                barChartData.add(0, HashMap<String, String>().apply {
                    this["yText"] = ""
                    this["percent"] = "0"
                    this["value"] = ""
                    this["startColor"] =  Color.parseColor("#FF9C8C").toString()
                    this["endColor"] = Color.parseColor("#FEC6B8").toString()
                })
            }
        }

        //设置时间轴刻度
        val axisWidth = layout_axis.measuredWidth
        // The axis has six intervals. The edge labels tv0 and tv6 get half an interval of width
        // each.
        val oneWidth = axisWidth / 6
        val tv0Params = tv0.layoutParams
        tv0Params.width = oneWidth / 2
        tv0.layoutParams = tv0Params
        tv6.layoutParams = tv0Params
        // The axis maximum is a multiple of 30, so dividing by 6 is exact: 60 gives ticks 10 to
        // 50, and 90 gives ticks 15 to 75.
        tv1.text = (xAxisMaxTime / 6).toString()
        tv2.text = (xAxisMaxTime / 6 * 2).toString()
        tv3.text = (xAxisMaxTime / 6 * 3).toString()
        tv4.text = (xAxisMaxTime / 6 * 4).toString()
        tv5.text = (xAxisMaxTime / 6 * 5).toString()

        adapter.setData(barChartData)
        adapter.notifyDataSetChanged()
        // The last index holds the first data item, so this scroll brings item 1 and the real rows
        // into view.
        linearLayoutManager?.scrollToPosition(barChartData.size - 1) //滚动到最后一项
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
