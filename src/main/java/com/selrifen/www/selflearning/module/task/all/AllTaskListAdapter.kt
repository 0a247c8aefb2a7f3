package com.selrifen.www.selflearning.module.task.all

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.module.task.TaskListTitleViewHolder

/**
 * All tasks of a class in one term: a title row with the term, then one row per task. A task with
 * a report (status 2 or 3, as in HomeworkViewHolder) opens its report, any other its detail.
 */
class AllTaskListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var taskList: List<Task>? = null
    private var selectedTerm: TermData.Term? = null
    private var onTaskClickListener: (Task) -> Unit = {}
    private var onTaskItemClickListener: (Int, Task) -> Unit = { _, _ -> }

    private val TYPE_TITLE = 1

    /**
     * Only replaces the list; the caller notifies the adapter.
     */
    fun setData(taskList: List<Task>?) {
        this.taskList = taskList
    }

    fun setSelectedTerm(term: TermData.Term) {
        selectedTerm = term
    }

    fun setOnTaskClickListener(listener: (Task) -> Unit) {
        onTaskClickListener = listener
    }

    fun setOnTaskItemClickListener(listener: (position: Int, task: Task) -> Unit) {
        onTaskItemClickListener = listener
    }

    // The title row shows only with at least one task.
    override fun getItemCount(): Int = if (taskList.isNullOrEmpty()) 0 else taskList!!.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TYPE_TITLE else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_TITLE) TaskListTitleViewHolder(parent) else TaskItemViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TaskListTitleViewHolder) {
            holder.titleView.text = "${selectedTerm?.semesterValue ?: ""}学习任务"
            return
        }
        val task = taskList?.get(position - 1) ?: return
        (holder as TaskItemViewHolder).bind(task)
        holder.itemView.setOnClickListener {
            if (task.status == 2 || task.status == 3) {
                onTaskClickListener(task)
            } else {
                onTaskItemClickListener(position - 1, task)
            }
        }
    }
}
