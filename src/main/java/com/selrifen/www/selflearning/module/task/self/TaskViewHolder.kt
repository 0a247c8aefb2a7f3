/*
 * Fills one task row from a Task. The task's status picks between two styles for the description
 * and the button, and then the title and a day label are set. When the status is 2, the
 * description is a four-part styled line built from the task's time span and correctness rate, and
 * the button takes the orange style. Any other status shows a fixed red message and a green
 * button. The date format field is initialised after the init block, so only bind may use it.
 */
package com.selrifen.www.selflearning.module.task.self

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class TaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val nameView: TextView
    val timeView: TextView
    private val descView: TextView
    val buttonView: TextView

    constructor(parent: ViewGroup) : this(LayoutInflater.from(parent.context).inflate(R.layout.item_self_task, parent, false))

    init {
        nameView = itemView.findViewById(R.id.tv_item_self_task_name)
        timeView = itemView.findViewById(R.id.tv_item_self_task_time)
        descView = itemView.findViewById(R.id.tv_item_self_task_desc)
        buttonView = itemView.findViewById(R.id.tv_item_self_task_button)
    }

    fun bind(task: Task) {
        // Only a status of exactly 2 takes this branch. Every other value, including unknown ones,
        // goes to the else branch.
        if (task.status == 2) {
            // Four segments are joined in order by buildStyledText: a literal, the time span, a
            // second literal and the rate. All of them are gray at 12dp, so they read as one
            // sentence.
            val texts = Array(4) {
                Text()
            }
            texts[0].setText("共")
            texts[0].setTextColor(descView.resources.getColor(R.color.font_gray))
            texts[0].setTextSizeInDp(12)
            texts[1].setText(task.getTimeSpan())
            texts[1].setTextColor(descView.resources.getColor(R.color.font_gray))
            texts[1].setTextSizeInDp(12)
            texts[2].setText("个目标，掌握率")
            texts[2].setTextColor(descView.resources.getColor(R.color.font_gray))
            texts[2].setTextSizeInDp(12)
            // Any exception from reading or formatting the rate leaves the fourth segment as a
            // fixed 0%, so the row still binds.
            try {
                texts[3].setText(percentage(task.getCorrectnessRate().toDouble(), 1))
            } catch (e: Exception) {
                texts[3].setText("0%")
            }
            texts[3].setTextColor(descView.resources.getColor(R.color.font_gray))
            texts[3].setTextSizeInDp(12)
            descView.setText(UiHelper.buildStyledText(
                *texts
            ))
            // Each branch sets the button's text, color and background, because a recycled holder
            // may still carry the other branch's style.
            buttonView.setText("查看")
            buttonView.setTextColor(Color.parseColor("#FFFFA801"))
            UiHelper.setRippleBackground(buttonView, Color.parseColor("#FFFFF0D4"), DensityUtils.dpToPxFloat(buttonView.context, 12.5f), true)
        } else {
            descView.setText("没做完")
            descView.setTextColor(Color.parseColor("#FFFF3B30"))
            buttonView.setText("去学习")
            buttonView.setTextColor(Color.parseColor("#FF1CB177"))
            UiHelper.setRippleBackground(buttonView, Color.parseColor("#FFE0F4EC"), DensityUtils.dpToPxFloat(buttonView.context, 12.5f), true)
        }

        nameView.setText(task.getEnginTaskTitle())

        // 处理时间
        val time = task.getHomeworkTime()
        // The homework time is read as epoch milliseconds. It is checked first against now, then
        // against the instant 1000 × 24 × 3600 = 86,400,000 ms earlier, which fits in an Int. Any
        // other day is printed as yyyy-MM-dd.
        val date = Date(time)
        if (DensityUtils.isSameDay(date, Date())) {
            timeView.setText("今日")
        } else if (DensityUtils.isSameDay(date, Date(System.currentTimeMillis() - 1000 * 24 * 3600))) {
            timeView.setText("昨日")
        } else {
            timeView.setText(dateFormat.format(date))
        }
    }

    /**
     * This is declared below init, so it is still unset while init runs. bind only runs after
     * construction, so it always sees the field set.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
}
