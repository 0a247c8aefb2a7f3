package com.selrifen.www.selflearning.adapter

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.data.bean.Task

/**
 * Task rows (item_homework_1): a tap on the row opens the task, a tap on "watch report" its report.
 */
class HomeworkListAdapter : RecyclerView.Adapter<HomeworkViewHolder>() {

    private var taskList: List<Task>? = null
    private var onReportClickListener: (Task) -> Unit = {}
    private var onItemClickListener: (Int, Task) -> Unit = { _, _ -> }

    /**
     * Only replaces the list; the caller notifies the adapter.
     */
    fun setData(taskList: List<Task>?) {
        this.taskList = taskList
    }

    fun setOnReportClickListener(listener: (Task) -> Unit) {
        onReportClickListener = listener
    }

    fun setOnItemClickListener(listener: (position: Int, task: Task) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = taskList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeworkViewHolder = HomeworkViewHolder(parent)

    override fun onBindViewHolder(holder: HomeworkViewHolder, position: Int) {
        val task = taskList?.get(position) ?: return
        holder.bind(task)
        holder.watchReportText.setOnClickListener { onReportClickListener(task) }
        holder.itemView.setOnClickListener { onItemClickListener(position, task) }
    }
}
