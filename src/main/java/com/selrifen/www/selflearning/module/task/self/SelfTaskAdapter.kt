/*
 * Shows a header row followed by one row per task in a RecyclerView. Position 0 is always the
 * header, which renders the total count as a styled three-part line and starts a new self task on
 * click; each later position p shows taskList[p - 1]. The host supplies data through setData and
 * click handlers through the three setters, which replace no-op defaults, so a click before its
 * setter runs does nothing.
 */
package com.selrifen.www.selflearning.module.task.self

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import java.util.Date

class SelfTaskAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives the row's task when its button is tapped and its status is not 2.
     */
    private var onDoTaskClickListener: (Task) -> Unit = {}

    private var onNewSelfTaskClickListener: () -> Unit = {}

    /**
     * Receives the row's task when its button is tapped and its status is 2.
     */
    private var onWatchReportClickListener: (Task) -> Unit = {}

    private var taskList: List<Task> = arrayListOf()

    /**
     * Header view type; task rows use the adapter's default type 0, so the two never collide.
     */
    private val TYPE_TITLE = 1

    /**
     * Header count, shown verbatim as text; it stays "0" until setData supplies a value.
     */
    private var total = "0"

    // One extra row for the title header, shown only when there are tasks
    override fun getItemCount(): Int {
        return if (taskList.isNotEmpty()) taskList.size + 1 else 0
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> {
                TYPE_TITLE
            }
            else -> {
                super.getItemViewType(position)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TaskViewHolder) {
            // For example, position 3 binds index 2 and compares its date with index 1.
            val item = taskList[position - 1]
            // Position 1 has no predecessor, so the first task's time label always shows.
            val lastItem = if (position - 2 >= 0) taskList[position - 2] else null
            // Hide the time label when the previous task has the same date
            if (lastItem != null && DensityUtils.isSameDate(
                    Date(lastItem.homeworkTime),
                    Date(item.homeworkTime)
                )
            ) {
                holder.timeView.visibility = View.GONE
            } else {
                holder.timeView.visibility = View.VISIBLE
            }
            holder.bind(item)
            // Status 2 opens the report; any other status, including unexpected values, opens the
            // task.
            if (item.status != 2) {
                holder.buttonView.setOnClickListener { onDoTaskClickListener.invoke(item) }
            } else {
                holder.buttonView.setOnClickListener {
                    onWatchReportClickListener.invoke(
                        item
                    )
                }
            }
        } else if (holder is TaskTitleViewHolder) {
            // The count sits between two dark segments and is drawn green at 24 dp against their
            // 16 dp.
            val textArr = arrayOf(
                Text().apply {
                    text = "本学期自主学习"
                    textColor = holder.countView.resources.getColor(R.color.font_dark_black)
                    setTextSizeInDp(16)
                },
                Text().apply {
                    text = total
                    textColor = holder.countView.resources.getColor(R.color.font_green)
                    setTextSizeInDp(24)
                },
                Text().apply {
                    text = "个"
                    textColor = holder.countView.resources.getColor(R.color.font_dark_black)
                    setTextSizeInDp(16)
                }
            )
            holder.countView.text = UiHelper.buildStyledText(*textArr)
            holder.doTaskView.setOnClickListener { onNewSelfTaskClickListener.invoke() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                TaskTitleViewHolder(parent)
            }
            else -> TaskViewHolder(parent)
        }
    }

    fun setOnDoTaskClickListener(onDoTaskClickListener: (Task) -> Unit) {
        this.onDoTaskClickListener = onDoTaskClickListener
    }

    fun setOnNewSelfTaskClickListener(onNewSelfTaskClickListener: () -> Unit) {
        this.onNewSelfTaskClickListener = onNewSelfTaskClickListener
    }

    fun setOnWatchReportClickListener(onWatchReportClickListener: (Task) -> Unit) {
        this.onWatchReportClickListener = onWatchReportClickListener
    }

    /**
     * Only stores the references; rows read them the next time they are bound.
     */
    fun setData(list: List<Task>, total: String) {
        this.taskList = list
        this.total = total
    }
}
