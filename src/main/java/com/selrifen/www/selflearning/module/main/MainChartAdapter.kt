/*
 * Shows one bar-chart item per chapter in a list, with two bars scaled against a shared maximum
 * and a shortened textbook name under them. setDisplayData must be called before setData, because
 * setData works out the item width only when both display widths are already positive. That width
 * goes to each ViewHolder when it is created and is applied to its bar container. Bar taps are
 * turned into window coordinates and passed to onItemClickListener with the chapter.
 */
package com.selrifen.www.selflearning.module.main

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.view.chart.VerticalBar
import java.util.ArrayList

class MainChartAdapter : RecyclerView.Adapter<MainChartAdapter.ViewHolder>() {

    private var recyclerViewWidth: Int = 0
    private var itemMinWidth: Int = 0
    private var max = 0
    /**
     * Stays 0 until setData computes it, and holders created while it is 0 keep their layout
     * width.
     */
    private var itemRealWidth = 0
    private var chapterList: ArrayList<Chapter> = ArrayList()

    override fun getItemCount(): Int = chapterList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(
            itemRealWidth,
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_main_chart, parent, false)
        )

    /**
     * Does nothing by default; gets the tapped chapter and the tap point in window coordinates.
     */
    var onItemClickListener: (Chapter, Int, Int) -> Unit = { _, _, _ -> }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(chapterList[position], max)
        // Every item but the last draws the dotted line.
        holder.chart.showDottedLine = position != itemCount - 1
        // Setting the listener again on each bind replaces the old one, so a reused holder reports
        // its current position.
        holder.chart.setOnBarClickListener { x, y ->
            val windowLocation = IntArray(2)
            holder.chart.getLocationInWindow(windowLocation)
            // Adds the chart's window offset to the tap point it reports.
            onItemClickListener(chapterList[position], x + windowLocation[0], y + windowLocation[1])
        }
    }

    fun setDisplayData(itemMinWidth: Int, recyclerViewWidth: Int) {
        this.itemMinWidth = itemMinWidth
        this.recyclerViewWidth = recyclerViewWidth
    }

    fun setData(chapterList: ArrayList<Chapter>, max: Int) {
        this.chapterList = chapterList
        this.max = max
        // Example: a width of 1080 with 4 chapters and a minimum of 200 gives 270 each; with 10
        // chapters, 108 is raised to 200.
        if (itemMinWidth > 0 && recyclerViewWidth > 0 && chapterList.isNotEmpty()) {
            //平分RecyclerView宽度，但不小于最小宽度
            itemRealWidth = Math.max(recyclerViewWidth / chapterList.size, itemMinWidth)
        }
    }

    /**
     * The width is applied only here, so a recycled holder keeps the width it was created with.
     */
    class ViewHolder(width: Int, itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val context: Context = itemView.context
        val chart: VerticalBar = itemView.findViewById(R.id.verticalBar)
        val flBar: View = itemView.findViewById(R.id.fl_item_main_chart)

        init {
            chart.axisWidth = DensityUtils.dp2px(context, 0.5f)
            chart.axisBottomMargin = DensityUtils.dp2px(context, 25f)
            chart.axisColor = Color.parseColor("#cccccc")
            chart.dottedLineWidth = DensityUtils.dp2px(context, 0.5f)
            chart.dottedLineColor = Color.parseColor("#cccccc")
            chart.textColor = Color.parseColor("#666666")
            chart.textSize = DensityUtils.dp2px(context, 10f)
            chart.valueTextSize = DensityUtils.dp2px(context, 11f)
            chart.textMaxWidth = DensityUtils.dp2px(context, 50f)
            chart.barWidth = DensityUtils.dp2px(context, 10f)
            chart.isBarClickable = true//这个功能可以用来设置条形的点击功能
            if (width > 0) {
                val layoutParams = flBar.layoutParams
                // Layout params are reassigned only when the width differs.
                if (layoutParams.width != width) {
                    layoutParams.width = width
                    flBar.layoutParams = layoutParams
                }
            }
        }

        fun bind(chapter: Chapter, max: Int) {
            //条形数据：浅绿色，深绿色
            val barList = arrayOf(
                Triple((if (max != 0) chapter.objTotal.toFloat() / max else 0f), "", Color.parseColor("#CDF1E3")),
                Triple((if (max != 0) chapter.zw.toFloat() / max else 0f), percentage(chapter.score, 1), Color.parseColor("#02C57B"))
            )
            //截取教材名称：第一个空格之前，最多5个字符
            val textBookName = chapter.textBookName
            // For example, "Math Book" cuts at the space to "Math", "Geography" has no space and
            // gives "Geogr", and null gives "".
            val posSpace = textBookName?.indexOfFirst { it == ' ' } ?: -1
            val length = if (posSpace < 0) Math.min(5, textBookName?.length ?: 0) else Math.min(5, posSpace)
            val shortName = textBookName?.substring(0, length) ?: ""
            //设置教材名称
            chart.setText(shortName)
            chart.setBarData(barList)
        }
    }
}
