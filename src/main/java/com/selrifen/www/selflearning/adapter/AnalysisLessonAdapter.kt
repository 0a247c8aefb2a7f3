package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.UiHelper

/**
 * Goals of a lesson with their mastery mark (status 1 mastered, -1 not mastered, other unknown).
 * When selectable, a tap toggles the row's "selected" key, which the caller reads to build a task.
 */
class AnalysisLessonAdapter : RecyclerView.Adapter<AnalysisLessonAdapter.GoalViewHolder>() {

    private var list: List<MutableMap<String, Any>>? = null
    private var selectable = false

    /**
     * Only replaces the list; the caller notifies the adapter.
     */
    fun setData(list: List<MutableMap<String, Any>>) {
        this.list = list
    }

    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GoalViewHolder {
        return GoalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_analysis_lesson, parent, false))
    }

    override fun onBindViewHolder(holder: GoalViewHolder, position: Int) {
        val goal = list?.get(position) ?: return
        // Gson reads JSON numbers of a map as Double, so the status is compared as a number.
        when (goal["status"]?.toString()?.toDoubleOrNull()?.toInt()) {
            1 -> holder.markImage.setImageResource(R.mipmap.ic_legend_correct)
            -1 -> holder.markImage.setImageResource(R.mipmap.ic_legend_wrong)
            else -> holder.markImage.setImageResource(R.mipmap.ic_legend_unknown)
        }
        UiHelper.setHtmlText(holder.contentText, "${position + 1}、${goal["objectDesc"] ?: ""}")
        holder.selectBox.visibility = if (selectable) View.VISIBLE else View.GONE
        holder.selectBox.isChecked = goal["selected"] == true
        holder.itemView.setOnClickListener {
            if (selectable) {
                goal["selected"] = goal["selected"] != true
                notifyItemChanged(position)
            }
        }
    }

    class GoalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectBox: CheckBox = itemView.findViewById(R.id.cb_item_analysis_lesson)!!
        val markImage: ImageView = itemView.findViewById(R.id.iv_item_analysis_lesson_mark)!!
        val contentText: TextView = itemView.findViewById(R.id.tv_item_analysis_lesson)!!
    }
}
