/*
 * Drives a RecyclerView home list made of three fixed rows followed by one row per task: shortcut
 * buttons at position 0, completion counts at 1, the in-progress title at 2, and tasks from
 * position 3 on. getItemViewType picks the row type from the position alone. onCreateViewHolder
 * inflates the matching layout and holder, and onBindViewHolder fills it from the task list and
 * the count map stored by setData and setTaskSituation. Clicks go to four lambda fields that start
 * as no-ops and are replaced through the setters.
 */
package com.selrifen.www.selflearning.module.main

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkViewHolder
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.util.CountdownFormatter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.view.ProgressView
import java.text.SimpleDateFormat
import java.util.Date

class MainAdapter : RecyclerView.Adapter<ViewHolder>() {

    /**
     * Built with the default locale and shared by every task row, so each bind formats through
     * this one instance.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
    /**
     * Null is treated like an empty list for the item count, but it hides the empty-state views in
     * the title row.
     */
    private var tasks: List<Task>? = null
    private var taskCounts: Map<String, String>? = null
    /**
     * These values only tag holders; which one a row gets is fixed by its position in
     * getItemViewType.
     */
    private val TYPE_BUTTON = 3
    private val TYPE_COMPLETION = 0
    private val TYPE_UNFINISHED_ITEM = 2
    private val TYPE_UNFINISHED_TITLE = 1
    /**
     * The bound click lambdas read these fields when the click happens, not at bind time, so a
     * setter called after binding still takes effect.
     */
    private var onClickDoHomeworkListener: (task: Task) -> Unit = {}
    private var onClickExamListener: () -> Unit = {}
    private var onClickHomeworkListListener: (index: Int) -> Unit = {}
    private var onClickReportListener: () -> Unit = {}

    /**
     * For example, four tasks give 7 items, and positions 3 to 6 map to tasks 0 to 3; a null list
     * gives just the 3 fixed rows.
     */
    override fun getItemCount() = (tasks?.size ?: 0) + 3// 最上面的按钮、完成情况与进行中任务标题各占一个位置

    override fun getItemViewType(position: Int) = when (position) {
        0 -> TYPE_BUTTON
        1 -> TYPE_COMPLETION
        2 -> TYPE_UNFINISHED_TITLE
        else -> TYPE_UNFINISHED_ITEM
    }

    /**
     * Branches on the same position-based type used in onCreateViewHolder, so each cast matches
     * the holder class created for that type.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_COMPLETION) {
            // While no count map has been set, the completion row is left as the layout or a
            // recycled holder last showed it.
            taskCounts?.let {
                (holder as CompletionViewHolder).apply {
                    // Each count is the map value with the unit character 个 appended, which
                    // getSpannableString styles as the trailing small gray character.
                    completeText?.text = getSpannableString("${taskCounts?.get("notFinishedTaskCnt")}个", itemView.context.resources.getColor(R.color.red_notify))
                    incompleteText?.text = getSpannableString("${taskCounts?.get("finishedTaskCnt")}个", itemView.context.resources.getColor(R.color.font_green))
                    overdueText?.text = getSpannableString("${taskCounts?.get("expiredTaskCnt")}个", itemView.context.resources.getColor(R.color.font_gray))
                    // The three areas pass indexes 0, 1 and 2 to the list listener; the title and
                    // button rows also pass 0.
                    completeLayout?.setOnClickListener { onClickHomeworkListListener(0) }
                    incompleteLayout?.setOnClickListener { onClickHomeworkListListener(1) }
                    overdueLayout?.setOnClickListener { onClickHomeworkListListener(2) }
                }
            }

        } else if (viewType == TYPE_UNFINISHED_TITLE) {
            (holder as TitleViewHolder).apply {
                // Only a non-null empty list shows the empty-state icon and text; a null list
                // takes the else branch and hides them.
                if (tasks?.isEmpty() == true) {
                    noTaskIcon?.visibility = View.VISIBLE
                    noTaskText?.visibility = View.VISIBLE
                } else {
                    noTaskIcon?.visibility = View.GONE
                    noTaskText?.visibility = View.GONE
                }
                allText?.setOnClickListener { onClickHomeworkListListener(0) }
            }
        } else if (viewType == TYPE_BUTTON) {
            (holder as ButtonViewHolder).apply {
                homeworkIcon?.setOnClickListener { onClickHomeworkListListener(0) }
                homeworkText?.setOnClickListener { onClickHomeworkListListener(0) }
                examIcon?.setOnClickListener { onClickExamListener() }
                examText?.setOnClickListener { onClickExamListener() }
                reportIcon?.setOnClickListener { onClickReportListener() }
                reportText?.setOnClickListener { onClickReportListener() }
            }
        } else {
            // Subtracts the three fixed rows to reach the task index.
            val task = tasks?.get(position - 3)
            (holder as HomeworkViewHolder).apply {
                titleView?.text = task?.enginTaskTitle
                // Counts down from the current time to the task end time; a missing end time is
                // passed as 0.
                endTimeView?.text = CountdownFormatter(System.currentTimeMillis(), task?.endTime ?: 0L).buildCountdownText()
                // Any other task type leaves the icon as it is, so a recycled holder keeps the
                // image from its earlier task.
                if (task?.taskType == "EXERCISES") {
                    typeIcon?.setImageResource(R.mipmap.ic_tag_practice)
                } else if (task?.taskType == "TESTFLOW") {
                    typeIcon?.setImageResource(R.mipmap.ic_tag_test)
                } else if (task?.taskType == "YUXI") {
                    typeIcon?.setImageResource(R.mipmap.ic_tag_prep)
                }
                // A missing issue time formats as time 0, the epoch in the device time zone.
                beginTimeView?.text = "下发时间：${dateFormat.format(Date(task?.homeworkTime ?: 0L))}"
                teacherNameView?.text = task?.teacherName
                ImageLoader.loadTransformed(teacherAvatar?.context, DensityUtils.toImageUrl(task?.teacherPhoto), teacherAvatar, R.mipmap.ic_avatar_default_teacher)
                // The rate goes through Double and is truncated to Int, so 87.6 becomes 87;
                // against a max of 100 it reads as a percent.
                progressView?.progress = task?.completionRate?.toDouble()?.toInt() ?: 0
                progressView?.max = 100
                // The listener fires only when the task at this position was non-null during
                // binding.
                holder.itemView.setOnClickListener { task?.let { onClickDoHomeworkListener(task) } }
            }
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder: ViewHolder
        if (viewType == TYPE_COMPLETION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main_completion, parent, false)
            holder = CompletionViewHolder(view)
        } else if (viewType == TYPE_UNFINISHED_TITLE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main_unfinish_title, parent, false)
            holder = TitleViewHolder(view)
        } else if (viewType == TYPE_BUTTON) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main_button, parent, false)
            holder = ButtonViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_homework_1, parent, false)
            holder = HomeworkViewHolder(view)
        }
        return holder
    }

    /**
     * Only stores the reference; nothing is notified here, so the caller must refresh the adapter
     * for the rows to change.
     */
    fun setData(list: List<Task>?) {
        this.tasks = list
    }

    fun setOnClickExamListener(onClickExamListener: () -> Unit) {
        this.onClickExamListener = onClickExamListener
    }

    fun setOnClickReportListener(onClickReportListener: () -> Unit) {
        this.onClickReportListener = onClickReportListener
    }

    fun setOnClickDoHomeworkListener(onClickDoHomeworkListener: (task: Task) -> Unit) {
        this.onClickDoHomeworkListener = onClickDoHomeworkListener
    }

    fun setOnClickHomeworkListListener(onClickHomeworkListListener: (index: Int) -> Unit) {
        this.onClickHomeworkListListener = onClickHomeworkListListener
    }

    /**
     * Styles every character except the last in the given color at 30dp and the last one in
     * #999999 at 12dp. For example, with "5个" the span 0 to 1 covers "5" and the span 1 to 2
     * covers "个". The content is expected to be at least one character long.
     */
    private fun getSpannableString(content: String, color: Int): CharSequence {
        val spannableString = SpannableString(content)
        spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(
                ForegroundColorSpan(Color.parseColor("#999999")),
                spannableString.length - 1,
                spannableString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(AbsoluteSizeSpan(30, true), 0, spannableString.length - 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(AbsoluteSizeSpan(12, true), spannableString.length - 1, spannableString.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Refreshes only position 1, the completion row, since the counts are shown nowhere else.
     */
    fun setTaskSituation(situation: Map<String, String>?) {
        this.taskCounts = situation
        notifyItemChanged(1)
    }

    /**
     * Holds the homework, exam and report shortcuts, each an icon and a label that are given the
     * same click action.
     */
    class ButtonViewHolder(itemView: View) : ViewHolder(itemView) {
        val homeworkIcon = itemView.findViewById<ImageView>(R.id.iv_item_main_button_homework)
        val homeworkText = itemView.findViewById<TextView>(R.id.tv_item_main_button_homework)
        val examIcon = itemView.findViewById<ImageView>(R.id.iv_item_main_button_exam)
        val examText = itemView.findViewById<TextView>(R.id.tv_item_main_button_exam)
        val reportIcon = itemView.findViewById<ImageView>(R.id.iv_item_main_button_report)
        val reportText = itemView.findViewById<TextView>(R.id.tv_item_main_button_report)
    }

    /**
     * Holds the three count areas; each pairs a clickable layout with the text that shows its
     * count.
     */
    class CompletionViewHolder(itemView: View) : ViewHolder(itemView) {
        val completeLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_main_complete)
        val completeText = itemView.findViewById<TextView>(R.id.tv_main_complete)
        val incompleteLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_main_incomplete)
        val incompleteText = itemView.findViewById<TextView>(R.id.tv_main_incomplete)
        val overdueLayout = itemView.findViewById<ConstraintLayout>(R.id.layout_main_overdue)
        val overdueText = itemView.findViewById<TextView>(R.id.tv_main_overdue)
    }

    /**
     * Holds the "all" link and the empty-state views that onBindViewHolder shows or hides from the
     * task list.
     */
    class TitleViewHolder(itemView: View) : ViewHolder(itemView) {
        val allText: TextView? = itemView.findViewById(R.id.tv_item_main_unfinished_all)
        val noTaskIcon: ImageView? = itemView.findViewById(R.id.iv_main_no_task)
        val noTaskText: TextView? = itemView.findViewById(R.id.tv_main_no_task)

        /**
         * Gives the "all" text a ripple background in the button green color with a 12.5dp value
         * converted to pixels. This runs once when the holder is created, not on every bind.
         */
        init {
            allText?.let {
                UiHelper.setRippleBackground(
                        it, it.context.resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(it.context, 12.5f), true
                )
            }
        }
    }
}
