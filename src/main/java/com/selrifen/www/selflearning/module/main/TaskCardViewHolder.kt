/*
 * Binds a Task to a colored task card: the task type picks the tag label, the illustration, the
 * card background and the button color, and the deadline is shown as a countdown. The gradient
 * border is built once in init, while bindTask sets everything that depends on the task, so it has
 * to run on each bind of a recycled holder. The countdown is built from five styled Text pieces
 * and passed to UiHelper.buildStyledText.
 */
package com.selrifen.www.selflearning.module.main

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

class TaskCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val cardLayout: View = itemView.findViewById(R.id.layout_task_card)
    private val cardBg: View = itemView.findViewById(R.id.view_task_card_bg)
    private val tagText: TextView = itemView.findViewById(R.id.tv_main_task_tag)
    private val taskNameText: TextView = itemView.findViewById(R.id.tv_item_main_card_task_name)
    private val avatarImage: ImageView = itemView.findViewById(R.id.iv_item_main_card_avatar)
    private val kidImage: ImageView = itemView.findViewById(R.id.iv_item_main_card_kid)
    private val teacherNameText: TextView = itemView.findViewById(R.id.tv_item_main_card_teacher_name)
    private val timeText: TextView = itemView.findViewById(R.id.tv_main_task_time)
    /**
     * The only view that is exposed outside the holder.
     */
    val doTaskButton: TextView = itemView.findViewById(R.id.tv_main_task_button)

    init {

        val bgDrawable = GradientBorderDrawable()
        bgDrawable.strokeWidth = DensityUtils.dp2pxF(itemView.context, 3f)
        bgDrawable.startColor = Color.parseColor("#1c000000")
        bgDrawable.endColor = Color.parseColor("#00000000")
        bgDrawable.cornerRadii[0] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[1] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[2] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.cornerRadii[3] = DensityUtils.dp2pxInt(itemView.context, 8f)
        bgDrawable.edgeEnabled[0] = true
        bgDrawable.edgeEnabled[1] = true
        bgDrawable.edgeEnabled[2] = true
        bgDrawable.edgeEnabled[3] = true

        cardBg.background = bgDrawable
    }

    fun bindTask(task: Task) {
        taskNameText.text = task.enginTaskTitle

        // Only EXERCISES, YUXI and TESTFLOW are handled, with the labels practice, preview and
        // test. For any other taskType, the tag, illustration, card background and button keep
        // whatever an earlier bind left on them.
        when (task.taskType) {
            "EXERCISES" -> {
                tagText.text = "练习"

                kidImage.setImageResource(R.mipmap.ic_main_banner_practice)

                cardLayout.background = cardLayout.resources.getDrawable(R.drawable.shape_green_corner_8)

                UiHelper.setRoundedColorBackground(doTaskButton, Color.parseColor("#FF5FD7A9"), DensityUtils.dp2pxF(doTaskButton.context, 17.5f))
            }
            "YUXI" -> {
                tagText.text = "预习"

                kidImage.setImageResource(R.mipmap.ic_main_banner_prep)

                cardLayout.background = cardLayout.resources.getDrawable(R.drawable.shape_blue_corner_8)

                UiHelper.setRoundedColorBackground(doTaskButton, Color.parseColor("#FF63D0FF"), DensityUtils.dp2pxF(doTaskButton.context, 17.5f))

            }
            "TESTFLOW" -> {
                tagText.text = "测试"

                cardLayout.background = cardLayout.resources.getDrawable(R.drawable.shape_orange_corner_8)

                kidImage.setImageResource(R.mipmap.ic_main_banner_test)

                UiHelper.setRoundedColorBackground(doTaskButton, Color.parseColor("#FFFFCC79"), DensityUtils.dp2pxF(doTaskButton.context, 17.5f))

            }
        }

        // The teacher photo path is passed through DensityUtils.getImageUrl before loading,
        // together with the default teacher avatar resource.
        ImageLoader.loadTransformed(avatarImage.context, DensityUtils.getImageUrl(task.teacherPhoto), avatarImage, R.mipmap.ic_avatar_default_teacher)

        teacherNameText.text = task.teacherName

        // 处理时间显示逻辑
        val currentTime = System.currentTimeMillis()
        // Slot 0 always holds the lead-in text. The branches below fill slots 1 to 2, or 1 to 4,
        // alternating large numbers with small unit labels.
        val timeLeftTitle = Array(5) {
            Text()
        }
        timeLeftTitle[0].textSizeInDp = 12
        timeLeftTitle[0].text = "距离截止还有"
        timeLeftTitle[0].textColor = Color.WHITE

        // leftTime is the number of milliseconds until task.endTime; the thresholds below are one
        // day (86,400,000 ms) and one hour (3,600,000 ms).
        val leftTime: Long = task.endTime - currentTime

        // More than a day: whole days only, rounded down. For example, 90,000,000 ms gives 1 day;
        // slots 3 and 4 stay as freshly constructed Text objects.
        if (leftTime > (24L * 60L * 60L * 1000L)) {
            timeLeftTitle[1].textSizeInDp = 24
            timeLeftTitle[1].text = (leftTime / (24L * 60L * 60L * 1000L)).toString()
            timeLeftTitle[1].textColor = Color.WHITE

            timeLeftTitle[2].textSizeInDp = 12
            timeLeftTitle[2].text = "天"
            timeLeftTitle[2].textColor = Color.WHITE
        } else if (leftTime > (60L * 60L * 1000L)) {

            // Between one hour and one day: whole hours plus the remaining minutes. For example,
            // 5,400,000 ms gives 1 hour, and 5400 s / 60 = 90 min, so 90 % 60 = 30 minutes.
            timeLeftTitle[1].textSizeInDp = 24
            timeLeftTitle[1].text = (leftTime / (60L * 60L * 1000L)).toString()
            timeLeftTitle[1].textColor = Color.WHITE

            timeLeftTitle[2].textSizeInDp = 12
            timeLeftTitle[2].text = "小时"
            timeLeftTitle[2].textColor = Color.WHITE

            timeLeftTitle[3].textSizeInDp = 24
            timeLeftTitle[3].text = ((leftTime / 1000L) / 60L % 60L).toString()
            timeLeftTitle[3].textColor = Color.WHITE

            timeLeftTitle[4].textSizeInDp = 12
            timeLeftTitle[4].text = "分"
            timeLeftTitle[4].textColor = Color.WHITE
        } else {
            // One hour or less, including zero or negative leftTime: total whole minutes. For
            // example, 1,800,000 ms gives 30.
            timeLeftTitle[1].textSizeInDp = 24
            timeLeftTitle[1].text = "${(leftTime / 1000L) / 60L}"
            timeLeftTitle[1].textColor = Color.WHITE

            timeLeftTitle[2].textSizeInDp = 12
            timeLeftTitle[2].text = "分"
            timeLeftTitle[2].textColor = Color.WHITE
        }

        // The array is spread as varargs, so all five pieces, filled or not, are passed in order.
        timeText.text = UiHelper.buildStyledText(*timeLeftTitle)
    }
}
