/*
 * Holds the views of the default banner card and styles them once, when the holder is created,
 * instead of on each bind. The card background gets a gradient border drawable and the button gets
 * a rounded solid fill. Both views are public vals, so callers can reach them after construction.
 */
package com.selrifen.www.selflearning.module.main

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

class BannerDefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val defaultButton: TextView = itemView.findViewById(R.id.tv_main_banner_default_button)
    val cardBg: View = itemView.findViewById(R.id.view_task_default_card_bg)

    init {

        // The 3dp gradient border, the 8dp radius in all four corner slots and all four edges
        // enabled are set up the same way in TaskCardViewHolder, so changing one card's frame
        // means changing the other as well.
        val bgDrawable = GradientBorderDrawable()
        bgDrawable.strokeWidth = DensityUtils.dp2pxF(itemView.context, 3f)
        bgDrawable.startColor = Color.parseColor("#1c000000")
        bgDrawable.endColor = Color.parseColor("#00000000")
        bgDrawable.cornerRadii[0] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[1] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[2] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[3] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.edgeEnabled[0] = true
        bgDrawable.edgeEnabled[1] = true
        bgDrawable.edgeEnabled[2] = true
        bgDrawable.edgeEnabled[3] = true

        cardBg.background = bgDrawable

        // Sizes go through DensityUtils, so the 17.5dp corner radius and the 3dp stroke scale with
        // screen density.
        UiHelper.setRoundedColorBackground(defaultButton, Color.parseColor("#FF72B7FF"), DensityUtils.dp2pxF(defaultButton.context, 17.5f))
    }
}
