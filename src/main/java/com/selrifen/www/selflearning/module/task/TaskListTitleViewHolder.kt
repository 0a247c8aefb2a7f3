/*
 * Holds one section-title row of the task list. The secondary constructor inflates
 * item_task_list_title against the parent without attaching it, and the primary one looks up the
 * title text and its container. init gives the container a fixed-colour background with 6dp
 * rounded corners, once per holder.
 */
package com.selrifen.www.selflearning.module.task

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper

class TaskListTitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView: TextView = itemView.findViewById(R.id.tv_task_list_title)
    private val titleContainer: View = itemView.findViewById(R.id.fl_item_task_list_title)

    init {
        UiHelper.setRoundedColorBackground(
            titleContainer,
            Color.parseColor("#FFF0FAF6"),
            DensityUtils.dpToPxFloat(itemView.context, 6f)
        )
    }

    /**
     * attachToRoot is false because RecyclerView attaches item views itself. The parent is still
     * passed so the row's layout params are resolved against it.
     */
    constructor(parent: ViewGroup) : this(
        LayoutInflater.from(parent.context).inflate(R.layout.item_task_list_title, parent, false)
    )
}
