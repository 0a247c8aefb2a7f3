/*
 * Lists tasks in a RecyclerView with one summary header row before them. setData stores the task
 * list, a total string and a list type code. Position 0 is the header and gets a
 * TaskListTitleViewHolder; every other row gets a HomeworkViewHolder and shows task n-1. The
 * header wording depends on the list type, with total shown as the large coloured number. Clicks
 * on a row, or on its report text, go to the callbacks passed to the two listener setters.
 */
package com.selrifen.www.selflearning.module.task

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.adapter.HomeworkViewHolder
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.util.UiHelper

class TaskListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var taskList: List<Task>? = null
    fun getData(): List<Task>? = taskList

    /**
     * Starts as a no-op, so report clicks made before a listener is set are ignored.
     */
    private var onItemReportClickListener: (task: Task) -> Unit = {}
    /**
     * Set on items click listener which global to all items
     */
    fun setOnTaskReportClickListener(onItemReportClickListener: (task: Task) -> Unit) {
        this.onItemReportClickListener = onItemReportClickListener
    }

    /**
     * Receives the adapter position, which counts the header row, so the first task arrives with
     * position 1.
     */
    private var onItemStudyClickListener: (position: Int,task: Task) -> Unit = { _, _ ->}
    /**
     * Set on items click listener which global to all items
     */
    fun setOnTaskStudyClickListener(onItemStudyClickListener: (position: Int,task: Task) -> Unit) {
        this.onItemStudyClickListener = onItemStudyClickListener
    }


    /**
     * Stays COMPLETED until the three-argument setData is called. The one-argument overload keeps
     * the previous type and total.
     */
    private var taskListType = TaskListType.COMPLETED;
    private var total: String = "0"

    /**
     * Every position other than 0 falls back to the default view type of 0, which
     * onCreateViewHolder treats as a task row.
     */
    private val TYPE_TITLE = 1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else {
            super.getItemViewType(position)
        }
    }


    /**
     * 更新数据
     * @param taskList task
     */
    fun setData(taskList: List<Task>?, total: String, @TaskListTypeCode taskListType: Int) {
        // Only stores the values. No notify call is made here, so the rows change after the caller
        // requests a refresh.
        this.taskList = taskList
        this.total = total
        this.taskListType = taskListType
    }

    fun setData(taskList: List<Task>?) {
        this.taskList = taskList
    }

    /**
     * Adds one row for the header, so 4 tasks give 5 rows. A null list yields 0 rows, which hides
     * the header as well.
     */
    override fun getItemCount(): Int = if (taskList != null) taskList!!.size + 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HomeworkViewHolder -> {
                // Shifts by one to skip the header, so position 1 reads taskList[0]. With a null
                // list the task is null, and the click handlers below do nothing.
                val task = if (taskList != null) taskList?.get(position - 1) else null
                if (task != null) {
                    holder.bind(task)
                }

                holder.watchReportText?.setOnClickListener {
                    if (task != null) {
                        onItemReportClickListener(task)
                    }
                }
                // The position is captured when the row is bound and stays that value until the
                // row is bound again.
                holder.itemView.setOnClickListener {
                    if (task != null) {
                        onItemStudyClickListener(position, task)
                    }
                }
            }

            is TaskListTitleViewHolder -> {
                // Each branch builds the text pieces in reading order, with total as the 24dp
                // highlighted piece. For example, COMPLETED with total "3" gives 已经完成, 3, 个，给你点赞.
                // Any type code other than COMPLETED or EXPIRED uses the unfinished-task wording.
                val texts =
                        when (taskListType) {
                            TaskListType.COMPLETED -> {
                                Array(3) { Text() }.apply {
                                    this[0].setText("已经完成")
                                    this[0].setTextColor(Color.parseColor("#666666"))
                                    this[0].setTextSizeInDp(16)
                                    this[1].setText(total)
                                    this[1].setTextColor(Color.parseColor("#1CB177"))
                                    this[1].setTextSizeInDp(24)
                                    this[2].setText("个，给你点赞")
                                    this[2].setTextSizeInDp(16)
                                    this[2].setTextColor(Color.parseColor("#666666"))
                                }
                            }
                            TaskListType.EXPIRED -> {
                                Array(2) { Text() }.apply {
                                    this[0].setText(total)
                                    this[0].setTextColor(Color.parseColor("#333333"))
                                    this[0].setTextSizeInDp(24)
                                    this[1].setText("个任务已过期，请坚持完成")
                                    this[1].setTextColor(Color.parseColor("#666666"))
                                    this[1].setTextSizeInDp(16)
                                }
                            }
                            else -> {
                                Array(3) { Text() }.apply {
                                    this[0].setText("还有")
                                    this[0].setTextColor(Color.parseColor("#666666"))
                                    this[0].setTextSizeInDp(16)
                                    this[1].setText(total)
                                    this[1].setTextColor(Color.parseColor("#FF3B30"))
                                    this[1].setTextSizeInDp(24)
                                    this[2].setText("个没做完，加油！")
                                    this[2].setTextSizeInDp(16)
                                    this[2].setTextColor(Color.parseColor("#666666"))
                                }
                            }
                        }
                holder.titleView.text = UiHelper.buildStyledText(*(texts))
            }
            else -> {
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> { TaskListTitleViewHolder(parent) }
            else -> { HomeworkViewHolder(parent) }
        }
    }


}
