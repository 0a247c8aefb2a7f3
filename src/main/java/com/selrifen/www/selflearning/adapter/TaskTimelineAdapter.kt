/*
 * Shows a learning task's timeline in a RecyclerView, with a fixed legend row first, then goal
 * rows for "OBJ" nodes and timed rows for every other node. setData fills the node list and wraps
 * it in START and END markers, setTask supplies the times those markers show, and the two click
 * setters give the callbacks for the "浏览" links on ITE and REM rows. Adapter position p maps to
 * list index p - 1, because the legend takes position 0. None of the setters notifies the
 * RecyclerView, so the caller must refresh it after calling them.
 */
package com.selrifen.www.selflearning.adapter

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.LearnTreeNode
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class TaskTimelineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Position 0 is always TYPE_LEGEND. The START and END markers fall under TYPE_OTHER because
     * their nodeType is not "OBJ".
     */
    private val TYPE_LEGEND = 0
    private val TYPE_GOAL = 1
    private val TYPE_OTHER = 2

    /**
     * Supplies beginTime and lastTime for the START and END rows; if it is null when those rows
     * bind, epoch 0 is formatted instead.
     */
    private var task: Task? = null
    private val dateFormat = SimpleDateFormat("MM月dd日 HH:mm")

    /**
     * Index i here is adapter position i + 1.
     */
    private val list = ArrayList<LearnTreeNode>()
    /**
     * Both callbacks default to no-ops, so a tap before the setters are called does nothing.
     */
    private var onClickOneQuestion: (LearnTreeNode) -> Unit = {}
    private var onClickVideo: (String) -> Unit = {}

    /**
     * The extra 1 is the legend. Three nodes from setData become five entries with the markers, so
     * the count is six; an empty list gives one.
     */
    override fun getItemCount(): Int {
        return list.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_LEGEND
        }
        // Shift past the legend row to reach the node.
        val learnTreeNode = list[position - 1]
        if (learnTreeNode.nodeType == "OBJ") {
            return TYPE_GOAL
        }
        return TYPE_OTHER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LEGEND -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_learn_tree_legend, parent, false)
                LegendViewHolder(view)
            }

            TYPE_GOAL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_learn_tree_goal, parent, false)
                GoalViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_learn_tree_other, parent, false)
                OtherViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The legend row has no data to bind, so TYPE_LEGEND has no branch.
        when (getItemViewType(position)) {
            TYPE_GOAL -> {
                val item = list[position - 1]
                holder as GoalViewHolder
                // hasCorrectType is matched as a string code: "9" and "10" give the two correct
                // icons and "-1" the wrong icon. Any other value, including null, gives the
                // unknown icon.
                if (item.hasCorrectType == "9") {
                    holder.statusIcon?.setImageResource(R.mipmap.ic_legend_correct)
                } else if (item.hasCorrectType == "10") {
                    holder.statusIcon?.setImageResource(R.mipmap.ic_legend_correct_yellow)
                } else if (item.hasCorrectType == "-1") {
                    holder.statusIcon?.setImageResource(R.mipmap.ic_legend_wrong)
                } else {
                    holder.statusIcon?.setImageResource(R.mipmap.ic_legend_unknown)
                }
                UiHelper.setHtmlText(holder.goalText, "【目标】" + item.desc)
            }

            TYPE_OTHER -> {
                val item = list[position - 1]
                holder as OtherViewHolder
                // The colour is set on every bind, because setLine never sets the primary colour
                // on a recycled holder.
                holder.primaryText?.setTextColor(holder.itemView.resources.getColor(R.color.font_dark_black))

                // Shows the primary text; an empty secondaryText hides the secondary view
                fun setLine(primaryPadding: Int, primaryText: String?, secondaryText: String) {
                    holder.primaryText?.visibility = View.VISIBLE

                    // The left indent is given in dp and converted to pixels. It is 15 for START
                    // and END, 40 for ITE and REM, and 68 for response and answer rows.
                    holder.primaryText?.setPadding(
                        DensityUtils.dp2px(
                            holder.itemView.context,
                            primaryPadding.toFloat()
                        ), 0, 0, 0
                    )
                    holder.primaryText?.text = primaryText

                    if (secondaryText.isEmpty()) {
                        holder.secondaryText?.visibility = View.GONE
                    } else {
                        holder.secondaryText?.text = secondaryText
                        holder.secondaryText?.visibility = View.VISIBLE
                        holder.secondaryText?.setTextColor(holder.itemView.resources.getColor(R.color.font_green))
                        holder.secondaryText?.paint?.flags =
                            holder.secondaryText?.paint?.flags ?: Paint.UNDERLINE_TEXT_FLAG
                    }
                }
                when (item.nodeType) {
                    "ITE" -> {
                        holder.timeView?.text = formatSeconds(item.time)
                        setLine(40, item.desc, " 浏览")
                        // The listener is set again on every bind so that it captures this
                        // position's item, not one left over from a recycled holder.
                        holder.secondaryText?.setOnClickListener {
                            onClickOneQuestion.invoke(item)
                        }
                    }

                    "REM" -> {
                        holder.timeView?.text = formatSeconds(item.time)
                        setLine(40, item.desc, " 浏览")
                        holder.secondaryText?.setOnClickListener {
                            onClickVideo.invoke(item.resUrl)
                        }
                    }

                    "START" -> {
                        holder.timeView?.text = "开始"
                        // The marker nodes carry no time of their own, so the date comes from the
                        // task.
                        setLine(15, dateFormat.format(Date(task?.beginTime ?: 0L)), "")
                    }

                    "END" -> {
                        holder.timeView?.text = "完成"
                        setLine(15, dateFormat.format(Date(task?.lastTime ?: 0L)), "")

                    }

                    "ITE.response", "REM.response", "ITE.answer" -> {
                        holder.timeView?.text = formatSeconds(item.time)
                        setLine(68, item.desc, "")
                    }
                    else -> {
                        holder.timeView?.text = formatSeconds(item.time)
                        holder.primaryText?.visibility = View.GONE
                        holder.secondaryText?.visibility = View.GONE
                    }

                }
            }
        }
    }

    /**
     * Turns a count of seconds held in a string into minutes and seconds: "125" gives 2 and 5, so
     * "2'5''", while "45" gives "45''". An empty string gives "", and a non-numeric string makes
     * toLong throw.
     */
    private fun formatSeconds(s: String): String {
        if (s.isEmpty()) {
            return ""
        }
        val minute = 60L
        val min = s.toLong() / minute
        val sec = s.toLong() % minute
        return if (min > 0) {
            "$min'$sec''"
        } else {
            "$sec''"
        }
    }

    /**
     * The legend layout is static, so this holder keeps no view references.
     */
    class LegendViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class GoalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * findViewById returns a platform type, so the fields are used with ?. calls.
         */
        val statusIcon = itemView.findViewById<ImageView>(R.id.iv_item_learn_tree_goal_status)
        val goalText = itemView.findViewById<TextView>(R.id.tv_item_learn_tree_goal_text)
    }

    class OtherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val timeView = itemView.findViewById<TextView>(R.id.tv_item_learn_tree_other_time)
        val primaryText = itemView.findViewById<TextView>(R.id.tv_item_learn_tree_other_text1)
        val secondaryText = itemView.findViewById<TextView>(R.id.tv_item_learn_tree_other_text2)
    }

    // Wraps non-empty data with START and END marker nodes
    fun setData(list: List<LearnTreeNode>?) {
        // The list is cleared first, so null or empty input leaves only the legend row.
        this.list.clear()
        if (list.isNullOrEmpty()) {
            return
        }
        // The markers are added only around real nodes; their display reads from task, not from
        // the node.
        val startNode = LearnTreeNode()
        startNode.nodeType = "START"
        this.list.add(0, startNode)

        this.list.addAll(list)

        val endNode = LearnTreeNode()
        endNode.nodeType = "END"
        this.list.add(endNode)
    }

    /**
     * The listener receives the whole node that was tapped on an ITE row.
     */
    fun setOnClickOneQuestion(onClickListener: (LearnTreeNode) -> Unit) {
        this.onClickOneQuestion = onClickListener
    }

    /**
     * The listener receives the resUrl of the tapped REM row.
     */
    fun setOnClickVideo(onClickVideo: (String) -> Unit) {
        this.onClickVideo = onClickVideo
    }

    /**
     * Rows that are already bound keep their old times until they are bound again.
     */
    fun setTask(task: Task?) {
        this.task = task
    }
}
