/*
 * Renders each row map as a HorizontalBar with a value label beside it. Every bind applies fixed
 * dp sizes and line colours, and applies the gradient colours only when the row has them. setData
 * and setColumnCount only store their values: the caller notifies the adapter, and a bar picks up
 * columnCount at its next bind. A row with content gets a touch listener that records the raw
 * press point in its holder, and a click listener that passes that point to the listener set by
 * setOnItemClickListener.
 */
package com.selrifen.www.selflearning.module.homework

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.view.chart.HorizontalBar

/**
 * One horizontal bar per row. Each row map holds "yText" (label), "percent" (bar length, 0..1),
 * "value" (shown at the bar's end when "showValue" is "1"), "content" (the goal the bar stands
 * for) and "startColor"/"endColor" (ints as strings). Tapping a bar with content reports the
 * touch point on screen with its content and value.
 */
class HorizontalBarChartAdapter : RecyclerView.Adapter<HorizontalBarChartAdapter.BarViewHolder>() {

    private var data: List<Map<String, String>>? = null
    /**
     * Passed unchanged to every bar on bind. It stays 6 until setColumnCount is called.
     */
    private var columnCount = 6
    private var onItemClickListener: ((x: Int, y: Int, content: String, value: String) -> Unit)? = null

    fun setData(data: List<Map<String, String>>) {
        this.data = data
    }

    fun setColumnCount(columnCount: Int) {
        this.columnCount = columnCount
    }

    fun setOnItemClickListener(listener: (x: Int, y: Int, content: String, value: String) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BarViewHolder {
        return BarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_horizontal_bar, parent, false))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: BarViewHolder, position: Int) {
        val row = data?.get(position) ?: return
        val bar = holder.horizontalBar
        val context = bar.context
        bar.setText(row["yText"] ?: "")
        bar.setTextRightMargin(DensityUtils.dp2px(context, 7f))
        bar.setTextSize(DensityUtils.dp2px(context, 11f))
        bar.setBarWidth(DensityUtils.dp2px(context, 15f))
        bar.setAxisWidth(DensityUtils.dp2px(context, 1f))
        bar.setAxisColor(context.resources.getColor(R.color.line))
        bar.setGridLineWidth(DensityUtils.dp2px(context, 0.5f))
        bar.setGridLineColor(context.resources.getColor(R.color.line))
        bar.setTextMaxWidth(DensityUtils.dp2px(context, 30f))
        // A colour that is missing or not an integer string leaves the bar with whatever colour it
        // had, which on a recycled holder is the previous row's.
        row["startColor"]?.toIntOrNull()?.let { bar.setStartColor(it) }
        row["endColor"]?.toIntOrNull()?.let { bar.setEndColor(it) }
        // The bar takes a percent (0-100); rows hold a fraction.
        bar.setValue(((row["percent"]?.toFloatOrNull() ?: 0f) * 100f).toString())
        bar.setColumnCount(columnCount)
        // Any showValue other than "1" clears the label, so a recycled holder never shows an
        // earlier row's value.
        holder.valueText.text = if (row["showValue"] == "1") row["value"] ?: "" else ""

        val content = row["content"]
        if (content.isNullOrEmpty()) {
            // All three are reset, so a holder recycled from a row with content stops reacting to
            // taps.
            holder.itemView.setOnTouchListener(null)
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        } else {
            // The popup is placed at the touch point in window coordinates.
            holder.itemView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    holder.touchX = event.rawX.toInt()
                    holder.touchY = event.rawY.toInt()
                }
                // Returning false leaves the event unconsumed, so the click listener still fires
                // when the finger is lifted.
                false
            }
            holder.itemView.setOnClickListener {
                // touchX and touchY hold the last ACTION_DOWN on this holder, and that press comes
                // before the click.
                onItemClickListener?.invoke(holder.touchX, holder.touchY, content, row["value"] ?: "")
            }
        }
    }

    class BarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val horizontalBar: HorizontalBar = itemView.findViewById(R.id.horizontalBar_item)!!
        val valueText: TextView = itemView.findViewById(R.id.tv_horizontal_bar_value)!!
        /**
         * Raw screen pixels, written by the touch listener and read by the click listener of the
         * same holder.
         */
        var touchX = 0
        var touchY = 0
    }
}
