/*
 * Builds the header card of the self-task list and styles it once, when the holder is created. The
 * action view gets a ripple background in the app's green with a 20dp radius. The card gets a
 * white GradientBorderDrawable with a 4dp border that fades from a translucent color to
 * transparent. The count, action and card views are public so that code outside this class can
 * fill them and attach handlers.
 */
package com.selrifen.www.selflearning.module.task.self

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

class TaskTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val countView: TextView = itemView.findViewById(R.id.tv_self_task_title_count)
    val doTaskView: View = itemView.findViewById(R.id.tv_self_task_title_do_task)
    val cardView: View = itemView.findViewById(R.id.view_self_task_title)

    /**
     * Inflates with attachToRoot false, so the parent only supplies layout params and RecyclerView
     * adds the view itself.
     */
    constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.item_self_task_title, parent, false))

    init {
        UiHelper.setRippleBackground(
            doTaskView,
            doTaskView.resources.getColor(R.color.button_green),
            DensityUtils.dpToPxFloat(doTaskView.context, 20f),
            true
        )

        val bgDrawable = GradientBorderDrawable()
        bgDrawable.solidColor = Color.WHITE
        bgDrawable.strokeWidth = DensityUtils.dpToPxFloat(cardView.context, 4f)
        bgDrawable.startColor = Color.parseColor("#0D000000")
        bgDrawable.endColor = Color.TRANSPARENT

        // Only entries 0 and 1 are set, to 15dp each. The other radii keep whatever values the
        // drawable already holds.
        val radii = bgDrawable.cornerRadii
        radii[0] = DensityUtils.dpToPx(cardView.context, 15f)
        radii[1] = DensityUtils.dpToPx(cardView.context, 15f)
        bgDrawable.edgeEnabled[1] = true
        cardView.background = bgDrawable
    }
}
