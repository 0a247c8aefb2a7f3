/*
 * Shows a fixed-text section header that is built in code instead of inflated. The ViewGroup
 * constructor creates a bare TextView, so the text, the 14sp size and the gray color are always
 * applied. If the primary constructor receives a view that is not a TextView, that view gets only
 * the margins.
 */
package com.selrifen.www.selflearning.module.task.undone

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.util.DensityUtils

class ExpiredTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    constructor(parent: ViewGroup): this(TextView(parent.context))

    init {
        if (itemView is TextView) {
            itemView.textSize = 14f
            itemView.setTextColor(Color.parseColor("#666666"))
            itemView.text = "这些也要努力完成哦！"
        }
        // Replaces any layout params already on the view. Both sizes wrap their content, with 10dp
        // above and below and 14.5dp on the left.
        val layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.MarginLayoutParams.WRAP_CONTENT,
            ViewGroup.MarginLayoutParams.WRAP_CONTENT
        )
        layoutParams.topMargin = DensityUtils.dpToPx(itemView.context, 10f)
        layoutParams.bottomMargin = DensityUtils.dpToPx(itemView.context, 10f)
        layoutParams.leftMargin = DensityUtils.dpToPx(itemView.context, 14.5f)
        itemView.layoutParams = layoutParams
    }
}
