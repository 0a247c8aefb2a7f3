/*
 * Shows a list of horizontal bar chart rows in a RecyclerView. Each row inflates the same bar
 * layout, and the ViewHolder looks up its HorizontalBar once so that binding can style it. The
 * item count is fixed and binding never reads the position, so every row is styled the same way.
 */
package com.selrifen.www.selflearning.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.view.chart.HorizontalBar

class BarChartAdapter : RecyclerView.Adapter<BarChartAdapter.ViewHolder>() {


        private val colors = arrayOf(
            Color.parseColor("#F9B862"),
            Color.parseColor("#FFE7C7"),
            Color.parseColor("#A1E497"),
            Color.parseColor("#CDEBC9"),
            Color.parseColor("#63D5B2"),
            Color.parseColor("#B7F2E0"),
            Color.parseColor("#4EBECD"),
            Color.parseColor("#B9EEF5"),
            Color.parseColor("#60ACFC"),
            Color.parseColor("#B1D7FF"),
            Color.parseColor("#809DE9"),
            Color.parseColor("#C7D6FF"),
            Color.parseColor("#DDDDDD"),
            Color.parseColor("#ECECEC")
        )


    /**
     * Every row gets the same styling, because the position is not used. Sizes are given in dp and
     * converted to pixels for the view's context, so the bar, text, axis and grid lines keep the
     * same physical size on screens of any density.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.horizontalBar.setText("")
        holder.horizontalBar.setTextRightMargin(DensityUtils.dp2px(holder.horizontalBar.context, 7f))
        holder.horizontalBar.setTextSize(DensityUtils.dp2px(holder.horizontalBar.context, 11f))
        holder.horizontalBar.setBarWidth(DensityUtils.dp2px(holder.horizontalBar.context, 15f))
        holder.horizontalBar.setAxisWidth(DensityUtils.dp2px(holder.horizontalBar.context, 1f))
        holder.horizontalBar.setAxisColor(holder.horizontalBar.context.resources.getColor(R.color.line))
        holder.horizontalBar.setGridLineWidth(DensityUtils.dp2px(holder.horizontalBar.context, 0.5f))
        holder.horizontalBar.setGridLineColor(holder.horizontalBar.context.resources.getColor(R.color.line))
        holder.horizontalBar.setTextMaxWidth(DensityUtils.dp2px(holder.horizontalBar.context, 30f))
        // The start and end colours are set as a pair for the bar fill.
        holder.horizontalBar.setStartColor(Color.parseColor("#F9B862"))
        holder.horizontalBar.setEndColor(Color.parseColor("#FFE7C7"))
        holder.horizontalBar.setValue("")
        // The column count of 6 is applied after all the sizes and colours have been set.
        holder.horizontalBar.setColumnCount(6)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_horizontal_bar, parent, false))
    }

    override fun getItemCount(): Int {
        // The count is fixed at 10 and does not come from any data.
        return 10
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val horizontalBar: HorizontalBar

        init {
            // The lookup runs once, when the holder is created, so it is not repeated on each
            // bind.
            horizontalBar = itemView.findViewById(R.id.horizontalBar_item)
        }
    }
}
