/*
 * Loads one student's exercise statistics for a task and draws them as two charts: a vertical bar
 * chart counting outcomes per mastery status, and a horizontal bar list of time spent per target.
 * init reads the task and user from the arguments, styles the vertical chart, wires the list
 * adapter and only then starts the request. The response arrives on the main thread and goes first
 * to refreshEffectData, then to refreshContentData. Both charts take rows as string maps holding a
 * fraction of the axis maximum, the raw value and colour ints written as text.
 */
package com.selrifen.www.selflearning.module.homework

import android.graphics.Color
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskStatisticsResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.chart.VerticalBarChart
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_practice_report_chart.*

class PracticeReportChartFragment: BaseFragment() {

    // Set from the fragment arguments in init; a missing task or user turns into empty ids in the
    // request.
    private var task: Task? = null
    private var user: User? = null
    private var isQuestion: Boolean = false

    private var linearLayoutManager: LinearLayoutManager? = null

    // Rebuilt on every refreshContentData call and handed to the adapter, so it must be cleared
    // before it is refilled.
    private val barChartData: ArrayList<HashMap<String, String>> = arrayListOf()
    private val adapter = HorizontalBarChartAdapter()

    // Rounds up to the next multiple of 30 strictly above the input, so the result is never zero:
    // 95 gives 95+30-5=120, 90 also gives 120, 0 gives 30.
    private fun getXAxisMaxTime(maxTime: Int): Int {
        return maxTime + 30 - maxTime % 30
    }

    // Rounds up to a multiple of 6 (below 30) or 30 (otherwise), so six equal y-axis steps come
    // out whole: 17 gives 18, 45 gives 60, 0 gives 6.
    private fun getYAxisMax(maxValue: Int): Int {
        val unit = if(maxValue < 30) 1 * 6 else 5 * 6
        return maxValue + unit - maxValue % unit
    }

    private fun getStatisticsData() {
        // kind is "ITE" when the task content is an item and "OBJ" otherwise; status and type are
        // fixed.
        val params = hashMapOf(
            "taskId" to (task?.enginTaskId ?: ""),
            "userId" to (user?.userId ?: ""),
            "status" to "2",
            "type" to "EXERCISES",
            "kind" to (if(isQuestion) "ITE" else "OBJ")
        )
        // The request runs on the io scheduler and is handled on the main thread. The disposable
        // is added to compositeDisposable. On failure, doOnError hides the loading view before
        // onError runs.
        compositeDisposable += HttpService.createService(TaskApi::class.java)
            .showTaskStudentLearning(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { hideLoading() }
            .subscribe({ response: BaseResponse<TaskStatisticsResponse> ->
                response.data?.let {
                    // When data is null neither chart is refreshed, but loading is still hidden.
                    refreshEffectData(it.studentResultCounts)
                    refreshContentData(it.exercisesRows)
                }
                hideLoading()
            }, onError)
    }

    override fun init() {
        task = arguments?.getParcelable("task")
        user = arguments?.getParcelable("user")
        // True only for the exact content type string.
        isQuestion = task?.contentType == "task.content.item"

        // Sizes are given in dp and converted to pixels for the current screen density.
        verticalBarChart.axisWidth = DensityUtils.dp2pxF(context, 1f)
        verticalBarChart.axisColor = axisLineColor
        verticalBarChart.gridLineColor = Color.parseColor("#eeeeee")
        verticalBarChart.gridLineWidth = DensityUtils.dp2pxF(context, 0.5f)
        verticalBarChart.barWidth = DensityUtils.dp2pxF(context, 15f)
        verticalBarChart.yTextMaxWidth = DensityUtils.dp2pxF(context, 26f)
        verticalBarChart.textRightMargin = DensityUtils.dp2pxF(context, 9f)
        verticalBarChart.textTopMargin = DensityUtils.dp2pxF(context, 7f)
        verticalBarChart.textColor = resources.getColor(R.color.font_black)
        verticalBarChart.textSize = DensityUtils.dp2pxF(context, 11f)
        // Seven labels, matched by position to the seven entries that refreshEffectData builds.
        verticalBarChart.xAxisTexts = arrayListOf("首次掌握","训练后掌握", "学微课后掌握", "相关练习后掌握", "深度学习后掌握", "还是不会", "未知")

        // A tapped row opens a popup at the tap point with the target name and its time formatted
        // as a duration.
        adapter.setOnItemClickListener { x, y, content, value ->
            UiHelper.showGoalPopup(
                ll_practice_report_chart,
                x,
                y,
                arrayOf("目标", content, "时长", UiHelper.formatDuration(value.toLong()))
            )
        }
        linearLayoutManager = LinearLayoutManager(context)
        rv_practice_report_content_chart.layoutManager = linearLayoutManager
        rv_practice_report_content_chart.adapter = adapter

        // Runs last, so the chart and adapter are set up before any response can reach them.
        getStatisticsData()

    }

    // Counts arrive as strings keyed by status code; a missing key counts as 0, and a non-numeric
    // string makes toInt throw.
    private fun refreshEffectData(result: HashMap<String, String>) {
        val masterValue = result["P2_1"]?.toInt() ?: 0
        val trainMasterValue = result["P3_1"]?.toInt() ?: 0
        val handoutsMasterValue = result["P4_1"]?.toInt() ?: 0
        val relatedMasterValue = result["P5_1"]?.toInt() ?: 0
        val complexMasterValue = result["P6_1"]?.toInt() ?: 0
        val unknownValue = result["P0_0"]?.toInt() ?: 0
        val noMasterValue = result["P100_1"]?.toInt() ?: 0
        // 0 is part of the array, so the input is never negative and the result is at least 6,
        // which keeps the divisions below from dividing by zero.
        val maxValue = getYAxisMax(arrayOf(0, masterValue, trainMasterValue, handoutsMasterValue, relatedMasterValue,
            complexMasterValue,unknownValue,noMasterValue).max() ?: 0)

        val yAxisTexts = arrayListOf<String>()
        for (i in 0..6) {
            // maxValue is a multiple of 6, so the top label equals it: 18 gives 0, 3, 6 … 18.
            yAxisTexts.add((i * (maxValue/6)).toString())
        }
        verticalBarChart.yAxisTexts = yAxisTexts

        // Each bar's percent is its count divided by the axis maximum: 9 of 18 gives "0.5".
        verticalBarChart.data = arrayListOf(
            hashMapOf("percent" to (masterValue/maxValue.toFloat()).toString(), "value" to masterValue.toString(), "color" to Color.parseColor("#A1E497").toString()),//绿色
            hashMapOf("percent" to (trainMasterValue/maxValue.toFloat()).toString(), "value" to trainMasterValue.toString(), "color" to Color.parseColor("#63D5B2").toString()),//绿色
            hashMapOf("percent" to (handoutsMasterValue/maxValue.toFloat()).toString(), "value" to handoutsMasterValue.toString(), "color" to Color.parseColor("#4EBECD").toString()),
            hashMapOf("percent" to (relatedMasterValue/maxValue.toFloat()).toString(), "value" to relatedMasterValue.toString(), "color" to Color.parseColor("#60ACFC").toString()),
            hashMapOf("percent" to (complexMasterValue/maxValue.toFloat()).toString(), "value" to complexMasterValue.toString(), "color" to Color.parseColor("#809DE9").toString()),
            hashMapOf("percent" to (unknownValue/maxValue.toFloat()).toString(), "value" to unknownValue.toString(), "color" to Color.parseColor("#F9B862").toString()),//橘色
            hashMapOf("percent" to (noMasterValue/maxValue.toFloat()).toString(), "value" to noMasterValue.toString(), "color" to Color.parseColor("#dddddd").toString())
        )
        // Redraws the chart with the new labels and data.
        verticalBarChart.postInvalidate()
    }

    private fun refreshContentData(result: ArrayList<HashMap<String, String>>) {
        barChartData.clear()
        var maxTime = 0
        result.forEach {
            // The longest time sets the x-axis scale; rows without a time count as 0.
            maxTime = maxTime.coerceAtLeast(it["time"]?.toInt() ?: 0)
        }
        val xAxisMax = getXAxisMaxTime(maxTime)
        for (index in result.indices) {
            val data = HashMap<String, String>()

            data["yText"] = "目标${index + 1}"
            data["content"] = result[index]["objectName"] ?: ""
            // The bar length is a fraction of the rounded maximum: a time of 60 against 120 gives
            // "0.5".
            data["percent"] = ((result[index]["time"]?.toFloat() ?: 0f) / xAxisMax).toString()
            data["value"] = result[index]["time"] ?: "0"
            data["showValue"] = "0"

            // The status code picks a gradient; a missing or unmatched code falls into the orange
            // else branch.
            when(result[index]["excecisesStatus"]) {
                "P100_1" -> {
                    data["startColor"] = Color.parseColor("#DDDDDD").toString()
                    data["endColor"] = Color.parseColor("#ECECEC").toString()
                }
                "P2_1" -> {
                    data["startColor"] = Color.parseColor("#A1E497").toString()
                    data["endColor"] = Color.parseColor("#CDEBC9").toString()
                }
                "P3_1" -> {
                    data["startColor"] = Color.parseColor("#63D5B2").toString()
                    data["endColor"] = Color.parseColor("#B7F2E0").toString()
                }
                "P4_1" -> {
                    data["startColor"] = Color.parseColor("#4EBECD").toString()
                    data["endColor"] = Color.parseColor("#B9EEF5").toString()
                }
                "P5_1" -> {
                    data["startColor"] = Color.parseColor("#60ACFC").toString()
                    data["endColor"] = Color.parseColor("#B1D7FF").toString()
                }
                "P6_1" -> {
                    data["startColor"] = Color.parseColor("#809DE9").toString()
                    data["endColor"] = Color.parseColor("#C7D6FF").toString()
                }
                else -> {
                    data["startColor"] = Color.parseColor("#F9B862").toString()
                    data["endColor"] = Color.parseColor("#FFE7C7").toString()
                }
            }

            // Inserting at the front reverses the order, so target 1 ends up in the last position.
            barChartData.add(0,data)
        }

        // Pads the list to 8 rows with empty zero-length bars, also placed at the front: 3 targets
        // get 5 blank rows above them.
        if (barChartData.size < 8) {
            for (index in barChartData.size until 8){
                val data = HashMap<String, String>()

                data["yText"] = ""
                data["percent"] = "0"
                data["value"] = ""
                data["startColor"] = Color.parseColor("#FF9C8C").toString()
                data["endColor"] = Color.parseColor("#FEC6B8").toString()

                barChartData.add(0,data)
            }
        }

        // Splits the axis width into sixths; tv0 and tv6 share the same params object and get half
        // a sixth each.
        val unit = (layout_axis.measuredWidth / 6)
        val lp = tv0.layoutParams
        lp.width = unit / 2
        tv0.layoutParams = lp
        tv6.layoutParams = lp
        // Integer division: an xAxisMax of 120 gives tick labels 20, 40, 60, 80, 100.
        tv1.text = (xAxisMax / 6).toString()
        tv2.text = (xAxisMax / 6 * 2).toString()
        tv3.text = (xAxisMax / 6 * 3).toString()
        tv4.text = (xAxisMax / 6 * 4).toString()
        tv5.text = (xAxisMax / 6 * 5).toString()

        adapter.setData(barChartData)
        adapter.notifyDataSetChanged()
        // Scrolls to the last row, where target 1 sits after the reversal.
        linearLayoutManager?.scrollToPosition(barChartData.size - 1)
    }

    override fun provideContentResId(): Int = R.layout.fragment_practice_report_chart

    // Read in init, which runs after construction, so it is already set despite being declared
    // further down.
    private val axisLineColor = Color.parseColor("#dddddd")

    // Only calls the superclass; compositeDisposable is not touched here.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
