package com.selrifen.www.selflearning.module.task.undone

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.adapter.HomeworkViewHolder
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.module.task.TaskListTitleViewHolder
import com.selrifen.www.selflearning.util.UiHelper

/**
 * Unfinished tasks by deadline: a title with the total, the tasks still open, then (under
 * "这些也要努力完成哦！") the expired ones.
 */
class UndoneTaskSortByDeadlineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Open plus expired tasks on the server, shown in the title.
     */
    var totalCount = 0

    private var expiredList: List<Task> = ArrayList()
    private var notExpiredList: List<Task> = ArrayList()
    private var onItemClickListener: (Task) -> Unit = {}

    private val TYPE_TITLE = 1
    private val TYPE_TASK = 2
    private val TYPE_EXPIRED_TITLE = 3

    /**
     * The expired tasks. Keeps the caller's list, so adding to it and notifying shows new pages.
     */
    fun setData(expiredList: List<Task>) {
        this.expiredList = expiredList
    }

    fun setNotExpiredData(notExpiredList: List<Task>) {
        this.notExpiredList = notExpiredList
    }

    fun setOnItemClickListener(listener: (Task) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * The task shown at an adapter position, or null for a title row.
     */
    private fun getTask(position: Int): Task? {
        if (position < 1) return null
        val index = position - 1
        if (index < notExpiredList.size) return notExpiredList[index]
        // One divider row sits between the open and the expired tasks.
        val expiredIndex = index - notExpiredList.size - 1
        return if (expiredIndex >= 0 && expiredIndex < expiredList.size) expiredList[expiredIndex] else null
    }

    override fun getItemCount(): Int {
        if (notExpiredList.isEmpty() && expiredList.isEmpty()) return 0
        return 1 + notExpiredList.size + if (expiredList.isEmpty()) 0 else expiredList.size + 1
    }

    override fun getItemViewType(position: Int): Int = when {
        position == 0 -> TYPE_TITLE
        getTask(position) == null -> TYPE_EXPIRED_TITLE
        else -> TYPE_TASK
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_TITLE -> TaskListTitleViewHolder(parent)
        TYPE_EXPIRED_TITLE -> ExpiredTitleViewHolder(parent)
        else -> HomeworkViewHolder(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TaskListTitleViewHolder) {
            holder.titleView.text = UiHelper.buildStyledText(
                    Text(16, Color.parseColor("#666666"), "还有"),
                    Text(24, Color.parseColor("#FF3B30"), totalCount.toString()),
                    Text(16, Color.parseColor("#666666"), "个没做完，加油！"))
        } else if (holder is HomeworkViewHolder) {
            val task = getTask(position) ?: return
            holder.bind(task)
            holder.itemView.setOnClickListener { onItemClickListener(task) }
        }
    }
}
