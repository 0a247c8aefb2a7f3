/*
 * Builds a list with one summary header followed by one row per learn-tree node. The header shows
 * the user's avatar, name, last action time, time spent, correct rate and completion mark, and
 * each node row shows its numbered description and a correct or wrong icon. setData stores the
 * task, the user and the node list and counts the nodes marked correct. getItemCount,
 * getItemViewType and onBindViewHolder then read this shared state, with position 0 as the header
 * and position n as node n-1.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.LearnTreeNode
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import java.text.SimpleDateFormat
import java.util.Date

// 考试类型任务的作答概览adapter
class ReportTestGoalAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The header row uses view type 0 and the goal rows use 1, and getItemViewType picks between
     * them by position.
     */
    private var titleType: Int = 0
    private val goalType = 1
    private var task: Task? = null
    private var user: User? = null
    private var treeNodeList: List<LearnTreeNode>? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    private var learnedCount = 0

    /**
     * Only stores the data and counts the correct nodes; it does not notify the adapter, so the
     * caller must refresh the list after calling it.
     */
    fun setData(task: Task?, user: User?, treeNodeList: List<LearnTreeNode>?) {
        this.task = task
        this.user = user
        this.treeNodeList = treeNodeList
        var learnedCount = 0
        treeNodeList?.forEach {
            // A node counts as correct only when hasCorrect is the string "1". For example, nodes
            // "1", "0", "1" give a count of 2.
            if (it.hasCorrect == "1") {
                learnedCount++
            }
        }
        this.learnedCount = learnedCount
    }

    /**
     * The list stays empty unless both the task and the node list are set. Otherwise it has one
     * header plus one row per node, so 4 nodes give 5 rows, and an empty node list gives just the
     * header.
     */
    override fun getItemCount(): Int {
        var count = 0
        if (task != null) {
            if (treeNodeList != null) {
                count = (treeNodeList?.size ?: 0) + 1
            }
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) titleType else goalType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == titleType) {
            val titleHolder = holder as TitleViewHolder
            ImageLoader.loadUrl(DensityUtils.getImageUrl(user?.photoPath), titleHolder.avatar, R.mipmap.ic_avatar_default_student)
            titleHolder.nameView?.text = user?.realname ?: ""
            // A null lastTime falls back to 0L, which formats as the start of the epoch.
            titleHolder.lastTimeView?.text = "最后操作: ${dateFormat.format(Date(task?.lastTime ?: 0L))}"
            val duration = UiHelper.formatDuration(task?.taskTimespan ?: 0L)
            titleHolder.durationView?.text = "用时: $duration"
            // The rate and completion text are filled only when the node list is set, and
            // getItemCount already requires that for any row to exist.
            treeNodeList?.let {
                // A null zwl shows as "0%".
                titleHolder.correctProportionView?.text = "正确率: ${task?.zwl?.let { zwl -> percentage(zwl.toDouble(), 1) } ?: "0%"}"
                // "标准完成" needs both a status other than 2 and isBiaozhun equal to 1. Any other
                // combination shows "已完成".
                val markStr = if (task?.status != 2 && task?.isBiaozhun == 1) {
                    "标准完成"
                } else {
                    "已完成"
                }
                // The delay suffix is added only for delayed tasks that are not self-assigned,
                // that is, when isDelay is 1 and isAutonomy is not "1".
                val displayText = if (task?.isDelay == 1 && task?.isAutonomy != "1")
                    "$markStr(延迟)"
                else markStr
                titleHolder.completionView?.text = displayText
            }
        } else {
            val goalHolder = holder as HomeworkDetailAdapter.GoalViewHolder
            // Position 0 is the header, so node indices are shifted by one. Position 1 reads node
            // 0 and labels it "1、", which keeps the numbering 1-based.
            val cell = treeNodeList?.get(position - 1)
            cell?.let {
                UiHelper.setHtmlText(goalHolder.contentText, "$position、${cell.desc}")
                if (cell.hasCorrect == "1")
                    goalHolder.markImage?.setImageResource(R.mipmap.ic_legend_correct)
                else
                    goalHolder.markImage?.setImageResource(R.mipmap.ic_legend_wrong)
            }
        }
    }

    /**
     * Goal rows reuse HomeworkDetailAdapter's GoalViewHolder on the item_homework_detail_goal
     * layout, so onBindViewHolder casts to that class for every view type other than the title.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == titleType) {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_test_report_goal_title, parent, false)
            TitleViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_homework_detail_goal, parent, false)
            HomeworkDetailAdapter.GoalViewHolder(itemView)
        }
    }

    /**
     * All header views are found once, when the holder is constructed.
     */
    class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.iv_item_test_report_goal_user_avatar)
        val nameView: TextView = itemView.findViewById(R.id.tv_item_test_report_goal_user_name)
        val correctProportionView: TextView = itemView.findViewById(R.id.tv_item_test_report_goal_user_correct_proportion)
        val durationView: TextView = itemView.findViewById(R.id.tv_item_test_report_goal_user_duration)
        val lastTimeView: TextView = itemView.findViewById(R.id.tv_item_test_report_goal_user_last_time)
        val completionView: TextView = itemView.findViewById(R.id.tv_item_test_report_goal_completion)
    }
}
