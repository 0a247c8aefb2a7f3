/*
 * Binds a list of Task items to item_exam rows, showing the title, a start-to-end time range and
 * the correctness rate, and passes row taps to a listener the caller supplies. setData only swaps
 * the list reference, so callers must notify the adapter afterwards. A null list counts as zero
 * rows.
 */
package com.selrifen.www.selflearning.module.exam

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import java.text.SimpleDateFormat
import java.util.Date

class ExamAdapter : RecyclerView.Adapter<ExamAdapter.ViewHolder>() {

    /**
     * Defaults to a no-op, so taps are ignored until a listener is set. The lambda is read at
     * click time, so it can be set after rows are bound.
     */
    private var onItemClickListener: (Task) -> Unit = {}
    private var examList: List<Task>? = null
    /**
     * Formats with the device's default locale and time zone. The single space in the pattern is
     * what the split below relies on.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView? = itemView.findViewById(R.id.tv_item_exam_name)
        val timeView: TextView? = itemView.findViewById(R.id.tv_item_exam_time)
        val scoreView: TextView? = itemView.findViewById(R.id.tv_item_exam_score)
        val secondScoreView: TextView? = itemView.findViewById(R.id.tv_item_exam_score_1)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = examList?.get(position)
        task?.let {
            holder.nameView?.text = it.enginTaskTitle
            val startTime = dateFormat.format(Date(it.homeworkTime))
            val endTime = dateFormat.format(Date(it.endTime))
            // Splitting on the space gives [date, time], so "<date> 09:00" puts the date at index
            // 0 and "09:00" at index 1.
            val startParts = startTime.split(" ")
            val endParts = endTime.split(" ")
            // Same day: show the end time without repeating the date
            holder.timeView?.text = if (startParts[0] == endParts[0]) {
                // A start of 09:00 and an end of 10:30 on the same date give "<date> 09:00-10:30",
                // while different dates show both full stamps.
                startTime + "-" + endParts[1]
            } else {
                "$startTime-$endTime"
            }

            holder.scoreView?.text = it.correctnessRate

            // Set again on every bind, so a recycled row always reports the task it currently
            // shows.
            holder.itemView.setOnClickListener { v ->
                onItemClickListener.invoke(it)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (examList == null) {
            0
        } else {
            examList!!.size
        }
    }

    fun setOnItemClickListener(onItemClickListener: (Task) -> Unit) {
        this.onItemClickListener = onItemClickListener
    }

    fun setData(examList: List<Task>?) {
        this.examList = examList
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_exam, parent, false)
        return ViewHolder(view)
    }
}
