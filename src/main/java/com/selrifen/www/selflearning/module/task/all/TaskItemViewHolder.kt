/*
 * Fills the row views inherited from HomeworkViewHolder with one Task. It sets the type icon, the
 * countdown to endTime, the issue time, the user name and the completion progress. The avatar
 * placeholder and the self-task tag depend on isAutonomy. The watch-report area is hidden once,
 * when the holder is built.
 */
package com.selrifen.www.selflearning.module.task.all

import android.view.View
import android.view.ViewGroup
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkViewHolder
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.util.CountdownFormatter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import java.util.Date

class TaskItemViewHolder(
    parent: ViewGroup
) : HomeworkViewHolder(parent) {

    init {
        // bind never touches this view, so a recycled holder keeps it hidden.
        watchReportLayout.visibility = View.GONE
    }

    override fun bind(task: Task) {
        titleView?.text = task.enginTaskTitle
        // Any other taskType leaves the icon as it was, including an image from a task bound
        // earlier.
        if (task.taskType == "EXERCISES") {
            typeIcon?.setImageResource(R.mipmap.ic_tag_practice)
        } else if (task.taskType == "TESTFLOW") {
            typeIcon?.setImageResource(R.mipmap.ic_tag_test)
        } else if (task.taskType == "YUXI") {
            typeIcon.setImageResource(R.mipmap.ic_tag_prep)
        }

        // The countdown is computed once, at bind time, and is not refreshed while the row stays
        // on screen.
        val now = System.currentTimeMillis()
        val countdownFormatter = CountdownFormatter(
            now, task.endTime
        )

        endTimeView.text = countdownFormatter.buildCountdownText()
        beginTimeView.text = "下发时间: ${dateFormat.format(Date(task.homeworkTime))}"
        teacherNameView.text = task.userName

        // The value is truncated rather than rounded, so 87.9 gives 87; a null rate shows 0.
        progressView.progress = task.completionRate?.toDouble()?.toInt() ?: 0
        progressView.max = 100

        // "1" marks a self-assigned task, which uses the student placeholder avatar and shows the
        // tag. Any other value uses the teacher placeholder, and INVISIBLE keeps the tag's space
        // in the layout.
        if (task.isAutonomy == "1") {
            ImageLoader.loadTransformed(
                teacherAvatar.context,
                DensityUtils.buildImageUrl(task.userPhoto),
                teacherAvatar,
                R.mipmap.ic_avatar_default_student
            )

            selfTaskTag.visibility = View.VISIBLE
        } else {
            ImageLoader.loadTransformed(
                teacherAvatar.context,
                DensityUtils.buildImageUrl(task.userPhoto),
                teacherAvatar,
                R.mipmap.ic_avatar_default_teacher
            )

            selfTaskTag.visibility = View.INVISIBLE
        }
    }
}
