/*
 * Fills one homework card from a Task. It shows the title, a type icon, the time left until the
 * end time, the issue date, the teacher, the completion progress and the visibility of the
 * self-task tag and the report entry. The secondary constructor inflates the card layout, the init
 * block finds each child view once, and bind can then be called repeatedly as the holder is
 * recycled. The class is open, so subclasses can override bind or reuse these views and the
 * protected date format.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.util.CountdownFormatter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.view.ProgressView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class HomeworkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val selfTaskTag: View

    val homeworkRoot: View

    val titleView: TextView

    val beginTimeView: TextView

    val endTimeView: TextView

    val typeIcon: ImageView

    val teacherNameView: TextView

    val teacherAvatar: ImageView

    val progressView: ProgressView

    val watchReportLayout: FrameLayout

    val watchReportText: TextView

    /**
     * The pattern gives minute precision, so a task issued at 08:05 shows as "2024-03-01 08:05" in
     * the issue line.
     */
    protected var dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    /**
     * Lets an adapter build the holder from its parent alone, inflating the card layout without
     * attaching it to the parent.
     */
    constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.item_homework_1, parent, false)) {

    }

    init {
        selfTaskTag = itemView.findViewById(R.id.tv_self_task_tag)

        homeworkRoot = itemView.findViewById(R.id.fl_homework_root)
        titleView = itemView.findViewById(R.id.activity_homework_item_title)
        beginTimeView = itemView.findViewById(R.id.activity_homework_item_begin_time)
        endTimeView = itemView.findViewById(R.id.activity_homework_item_end_time)
        typeIcon = itemView.findViewById(R.id.activity_homework_item_type_icon)
        teacherNameView = itemView.findViewById(R.id.activity_homework_item_teacher_name)
        teacherAvatar = itemView.findViewById(R.id.activity_homework_item_avatar)
        progressView = itemView.findViewById(R.id.activity_homework_item_progress)
        watchReportLayout = itemView.findViewById(R.id.fl_layout_homework_report)
        watchReportText = itemView.findViewById(R.id.tv_layout_homework_watch_report)
    }

    /**
     * Each call rewrites the card's views from the given task.
     */
    open fun bind(task: Task) {
        titleView.text = task.enginTaskTitle

        // An icon is set only for the three known type strings. For any other type, bind does not
        // touch the icon view.
        if (task.taskType == "EXERCISES")
            typeIcon.setImageResource(R.mipmap.ic_tag_practice)
        else if (task.taskType == "TESTFLOW")
            typeIcon.setImageResource(R.mipmap.ic_tag_test)
        else if (task.taskType == "YUXI")
            typeIcon.setImageResource(R.mipmap.ic_tag_prep)

        // The countdown is worked out from the clock at bind time, so the text reflects how much
        // time was left when the card was last bound.
        val countdownText = CountdownFormatter(System.currentTimeMillis(), task.endTime).buildCountdownText()

        endTimeView.text = countdownText

        beginTimeView.text = "下发时间: ${dateFormat.format(Date(task.homeworkTime))}"
        teacherNameView.text = task.userName

        // The rate goes through Double and is cut down to an Int, so 85.6 shows as 85. A null rate
        // gives 0 on a scale whose max is 100.
        progressView.progress = task.completionRate?.toDouble()?.toInt() ?: 0
        progressView.max = 100

        // A task with isAutonomy "1" falls back to the student default avatar and shows the
        // self-task tag. Any other value uses the teacher default and hides the tag with
        // INVISIBLE, which keeps its space in the layout.
        if (task.isAutonomy == "1") {
            ImageLoader.loadTransformed(teacherAvatar.context, DensityUtils.getImageUrl(task.userPhoto), teacherAvatar, R.mipmap.ic_avatar_default_student)
            selfTaskTag.visibility = View.VISIBLE
        } else {
            ImageLoader.loadTransformed(teacherAvatar.context, DensityUtils.getImageUrl(task.userPhoto), teacherAvatar, R.mipmap.ic_avatar_default_teacher)
            selfTaskTag.visibility = View.INVISIBLE
        }

        // The report entry appears only for status 2 or 3. For any other status, GONE removes it
        // from the layout.
        if (task.status == 2 || task.status == 3) {
            watchReportLayout.visibility = View.VISIBLE
        } else {
            watchReportLayout.visibility = View.GONE
        }
    }
}
