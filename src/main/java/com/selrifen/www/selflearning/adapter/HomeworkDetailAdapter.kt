/*
 * Drives a RecyclerView that shows a homework task's detail page: a header row, then either one
 * row per goal, a grid of numbered question circles, or a summary of question types. setData must
 * run first, because it sets the mode flags, picks and merges the list, and fills the precomputed
 * percent and type summaries. getItemCount and getItemViewType then read those same flags to lay
 * out the rows, and onBindViewHolder reads them again to choose texts, legends and colours. The
 * four row kinds each get their own ViewHolder, created by onCreateViewHolder from the view type.
 */
package com.selrifen.www.selflearning.adapter

import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskDetailData
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import java.math.BigDecimal

@Deprecated("不再使用")
class HomeworkDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null until setData runs; while it is null, getItemCount reports no rows at all.
     */
    private var task: Task? = null
    /**
     * Rows shown after the header. setData picks either objectList or contentList, so for goal
     * mode it holds goals, and otherwise it holds questions.
     */
    private var list: List<TaskDetailData.Content>? = null
    private var taskDetailData: TaskDetailData? = null

    /**
     * These four counters are rebuilt on each setData call, and only when the task is not in goal
     * mode; questionTypeList is then built from them.
     */
    private var blankCount = 0 // 填空
    private var singleCount = 0 // 单选
    private var multiCount = 0 // 多选
    private var appliedCount = 0 // 应用

    /**
     * View-type codes. getItemViewType returns them and onCreateViewHolder maps them to layouts.
     * Any code other than the first three falls through to the question layout.
     */
    private val TYPE_TITLE = 0
    private val TYPE_GOAL = 1 // 练习目标/测试目标
    private val TYPE_QUESTION_TYPE = 2 // 题型统计
    private val TYPE_QUESTION = 3 // 题目，每行5个

    /**
     * The mode flags, the percent and the type summary are derived in setData and read by every
     * later callback, so they are stale until setData is called again.
     */
    private var isGoal: Boolean = true
    private var isTest = false
    private var isUnfinished = false
    /**
     * A one-decimal completion rate shown in the header. It is recomputed only for non-test tasks,
     * so a test task keeps the value from the previous call, which starts at "0.0".
     */
    private var percent: String = "0.0"
    private val questionTypeList = ArrayList<Map<String, Any>>()

    /**
     * Derives all adapter state from the task and its detail data. The task is unfinished when
     * status is 1 or 3. It is in goal mode when contentType equals "task.content.object".
     */
    fun setData(task: Task, taskDetailData: TaskDetailData?) {
        this.task = task
        this.taskDetailData = taskDetailData
        isTest = task.taskType == "TESTFLOW"
        isUnfinished = task.status == 1 || task.status == 3
        isGoal = task.contentType == "task.content.object"

        // For an unfinished goal task, objectList is preferred and contentList is the fallback
        // when objectList is null. A finished task always uses contentList, even in goal mode.
        list = if (isUnfinished) {
            if (isGoal) {
                taskDetailData?.objectList
                    ?: taskDetailData?.contentList
            } else {
                // 把答题情况合并到题目集合
                taskDetailData?.itemList?.forEach { item ->
                    val contentList = taskDetailData?.contentList
                    // Each answer record is matched by itemId to the first question with the same
                    // id, and its answer fields are copied there. This mutates the shared
                    // contentList objects in place. Unmatched records are ignored, and questions
                    // without a record keep their old values.
                    if (contentList != null) {
                        for (question in contentList) {
                            if (TextUtils.equals(item.itemId, question.itemId)) {
                                question.hasAnswer = item.hasAnswer
                                question.isCorrect = item.isCorrect
                                break
                            }
                        }
                    }
                }
                taskDetailData?.contentList // 题目，使用合并答题情况后的数据
            }
        } else {
            taskDetailData?.contentList
        }

        if (!isTest) {
            // A missing zwl becomes 0.0. The value is rounded half-up to one decimal, so for
            // example 66.66 becomes 66.7, then turned back into a double string. It is shown with
            // a "%" suffix in the header.
            val zwl = taskDetailData?.zwl?.toDouble() ?: 0.0
            val bigDecimal = BigDecimal(zwl)
            percent = bigDecimal.setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
        }

        // Any itpType other than the three named codes, including null, is counted as an applied
        // question.
        if (!isGoal) {
            blankCount = 0
            singleCount = 0
            multiCount = 0
            appliedCount = 0
            list?.forEach {
                when (it.itpType) {
                    "TIANKONG" -> blankCount++
                    "DANXUAN" -> singleCount++
                    "DUOXUAN" -> multiCount++
                    else -> appliedCount++
                }
            }

            // Summary rows are kept in a fixed order: single, multi, blank, applied. A type with
            // zero questions is skipped, so this list holds between zero and four entries.
            questionTypeList.clear()
            if (singleCount > 0) {
                val map: MutableMap<String, Any> = mutableMapOf()
                map["tag"] = "单"
                // This stores a colour resource id, not a colour value. onBindViewHolder resolves
                // it through the context's resources.
                map["tagColor"] = R.color.red_notify
                map["content"] = "单选题: ${singleCount}个"
                questionTypeList.add(map)
            }
            if (multiCount > 0) {
                val map: MutableMap<String, Any> = mutableMapOf()
                map["tag"] = "多"
                map["tagColor"] = R.color.purple
                map["content"] = "多选题: ${multiCount}个"
                questionTypeList.add(map)
            }
            if (blankCount > 0) {
                val map: MutableMap<String, Any> = mutableMapOf()
                map["tag"] = "填"
                map["tagColor"] = R.color.button_green
                map["content"] = "填空题: ${blankCount}个"
                questionTypeList.add(map)
            }
            if (appliedCount > 0) {
                val map: MutableMap<String, Any> = mutableMapOf()
                map["tag"] = "应"
                map["tagColor"] = R.color.blue
                map["content"] = "应用题: ${appliedCount}个"
                questionTypeList.add(map)
            }
        }
    }

    /**
     * The count must match the row kinds that getItemViewType hands out. Row 0 is always the
     * header, and the rest depend on the mode flags.
     */
    override fun getItemCount(): Int {
        if (task == null) {
            return 0
        }
        if (isGoal) {
            return list?.size?.plus(1) ?: 1 // 目标总是全展示
        } else {
            if (isUnfinished) {
                // Adding 9 before dividing by 5 gives 1 header plus ceil(size/5) grid rows. For
                // example, 12 questions give 21/5 = 4, which is the header plus rows of 5, 5 and
                // 2. Zero questions give 9/5 = 1, which is the header only.
                return (list?.size?.plus(9))?.div(5)
                    ?: 1 // 每行展示5个题目，list为空时只显示头部
            } else {
                // A finished non-goal task shows no per-question grid, only one row per question
                // type.
                return 1 + questionTypeList.size
            }
        }
    }

    /**
     * Every row after the header shares one type, chosen by mode. Goal mode wins over the finished
     * and unfinished split.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_TITLE
        } else {
            if (isGoal) {
                TYPE_GOAL
            } else {
                if (!isUnfinished) {
                    TYPE_QUESTION_TYPE
                } else {
                    TYPE_QUESTION
                }
            }
        }
    }

    /**
     * Re-fetches the view type so it can cast the holder. The casts rely on onCreateViewHolder
     * having built the matching holder for that type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == TYPE_TITLE) {
            holder as TitleViewHolder
            holder.titleText?.text = task?.enginTaskTitle
            holder.startTimeText?.text = "下发时间: ${task?.homeworkTime?.let { DensityUtils.formatTime(it) }}"
            holder.endTimeText?.text = "截止时间: ${task?.endTime?.let { DensityUtils.formatTime(it) }}"
            // Both legends are hidden first and then shown only by the branches that need them. A
            // bind for a mode without legends therefore leaves them hidden.
            holder.legend1View?.visibility = View.GONE // 默认图例1不显示
            holder.legend2View?.visibility = View.GONE

            // Test tasks show no completion standard. Their question legend has only answered and
            // unanswered, which matches the two colours the question grid uses in test mode.
            if (isTest) {
                holder.tagImage?.setImageResource(R.mipmap.ic_tag_test)
                if (isGoal) {
                    holder.subtitleText?.text = "测试目标"
                    holder.questionCountText?.text = "共${list?.size ?: 0}个目标"
                } else {
                    holder.subtitleText?.text = "测试题目"
                    holder.questionCountText?.text = "共${list?.size ?: 0}个题目"
                    if (isUnfinished) {
                        holder.legend2View?.visibility = View.VISIBLE
                        holder.redLegendView?.visibility = View.GONE
                        holder.redText?.visibility = View.GONE
                        holder.greenText?.text = "已答"
                        holder.grayText?.text = "未答"
                    }
                }
                if (isUnfinished) {
                    holder.statusText?.text = "未完成"
                    // Status escalation: an unfinished task reads "未完成". If isBiaozhun is 1 it
                    // becomes "标准完成", and if isDelay is also 1 the delay suffix is added, except
                    // when isAutonomy is "1".
                    if (taskDetailData?.isBiaozhun == 1) {
                        holder.statusText?.text = "标准完成"
                        if (taskDetailData?.isDelay == 1) {
                            if (task?.isAutonomy != "1") { // 自主完成的作业不显示延迟
                                holder.statusText?.text = "标准完成(延迟)"
                            }
                        }
                    }
                    holder.dividerView?.visibility = View.VISIBLE
                    holder.undoneText?.visibility = View.GONE
                    holder.doneText?.visibility = View.GONE
                    taskDetailData?.apply {
                        // Formats the timespan as minutes'seconds". For example, 125 gives 2'5",
                        // while 45 stays 45".
                        holder.timespanText?.text = if (taskTimespan < 60) {
                            "${taskTimespan % 60}\""
                        } else {
                            "${taskTimespan / 60}'${taskTimespan % 60}\""
                        }
                        holder.enterCountText?.text = "${enterCnt}次"
                    }
                } else {
                    // A task that is not unfinished is labelled "待开始" and its divider is hidden.
                    // Its timespan and enter-count texts are not set in this branch.
                    holder.statusText?.text = "待开始"
                    holder.dividerView?.visibility = View.GONE
                }
            } else {
                holder.tagImage?.setImageResource(R.mipmap.ic_tag_practice)
                holder.finishLineText?.visibility = View.VISIBLE
                // A non-zero item target takes precedence over the time target. "无" is shown only
                // when both targets are 0.
                var bz = if (taskDetailData?.targetItemCnt == 0) {
                    if (taskDetailData?.targetTimeCnt == 0) "无" else "${taskDetailData?.targetTimeCnt}分钟"
                } else {
                    "${taskDetailData?.targetItemCnt}个题目"
                }
                holder.finishLineText?.text = "完成标准: $bz"
                if (isGoal) {
                    holder.subtitleText?.text = "练习目标"
                    holder.questionCountText?.text = "共${list?.size ?: 0}个目标"
                    if (isUnfinished) {
                        holder.legend1View?.visibility = View.VISIBLE
                    }
                } else {
                    holder.subtitleText?.text = "练习题目"
                    holder.questionCountText?.text = "至少${list?.size ?: 0}个题目"
                    if (isUnfinished) {
                        // The practice legend uses three colours, matching the question grid:
                        // green for answered and correct, red for answered and wrong, and gray for
                        // unanswered.
                        holder.legend2View?.visibility = View.VISIBLE
                        holder.redLegendView?.visibility = View.VISIBLE
                        holder.redText?.visibility = View.VISIBLE
                        holder.greenText?.text = "已掌握"
                        holder.redText?.text = "未掌握"
                        holder.grayText?.text = "未知"
                    }
                }
                if (isUnfinished) {
                    holder.statusText?.text = "未完成"
                    if (taskDetailData?.isBiaozhun == 1) {
                        holder.statusText?.text = "标准完成"
                        if (taskDetailData?.isDelay == 1) {
                            if (task?.isAutonomy != "1") {
                                holder.statusText?.text = "标准完成(延迟)"
                            }
                        }
                    }
                    holder.dividerView?.visibility = View.VISIBLE
                    // Only unfinished practice tasks show the done and undone texts. The done text
                    // carries the percent computed in setData.
                    holder.undoneText?.visibility = View.VISIBLE
                    holder.doneText?.visibility = View.VISIBLE
                    taskDetailData?.apply {
                        holder.timespanText?.text = if (taskTimespan < 60) {
                            "${taskTimespan % 60}\""
                        } else {
                            "${taskTimespan / 60}'${taskTimespan % 60}\""
                        }
                        holder.enterCountText?.text = "${enterCnt}次"
                        holder.doneText?.text = "${percent}%"
                    }
                } else {
                    holder.statusText?.text = "待开始"
                    holder.dividerView?.visibility = View.GONE
                }
            }
        } else if (type == TYPE_GOAL) {
            // position - 1 skips the header. The displayed number is the raw position, so goals
            // are numbered from 1.
            val goal = list?.get(position - 1)
            holder as GoalViewHolder
            // Marks appear only for unfinished practice goals. hasGet "1" means correct, "-1"
            // means wrong, and any other value, including null, shows the unknown icon.
            if (isTest || !isUnfinished) { // 测试和已完成的作业，不显示标记
                holder.markImage?.visibility = View.GONE
            } else {
                holder.markImage?.visibility = View.VISIBLE
                when (goal?.hasGet) {
                    "1" -> {
                        holder.markImage?.setImageResource(R.mipmap.ic_legend_correct)
                    }
                    "-1" -> {
                        holder.markImage?.setImageResource(R.mipmap.ic_legend_wrong)
                    }
                    else -> {
                        holder.markImage?.setImageResource(R.mipmap.ic_legend_unknown)
                    }
                }
            }
            UiHelper.setHtmlText(
                holder.contentText,
                "${position}、${goal?.objectDesc ?: ""}"
            )
        } else if (type == TYPE_QUESTION_TYPE) {
            holder as QuestionTypeViewHolder
            val context = holder.itemView.context
            // Rows map one-to-one onto questionTypeList after the header, in the order setData
            // built it.
            val data = questionTypeList[position - 1]
            holder.tagText?.text = data["tag"].toString()
            val tagColor = data["tagColor"] as Int
            holder.contentText?.text = data["content"].toString()
            holder.tagText?.let {
                // The tag gets a rounded background in its type colour, with an 8.5dp corner
                // radius converted to pixels.
                UiHelper.setRoundedColorBackground(
                    it,
                    context.resources.getColor(tagColor),
                    DensityUtils.dp2pxF(context, 8.5f)
                )
            }
        } else if (type == TYPE_QUESTION) {
            // 同一行的题目共用这三种背景
            val shape = OvalShape()
            // The three drawables share one OvalShape. Fresh drawables are created on every row
            // bind, and the five cells of that row reuse them.
            val greenDrawable = ShapeDrawable(shape)
            greenDrawable.paint.color = Color.parseColor("#24c789")
            val redDrawable = ShapeDrawable(shape)
            redDrawable.paint.color = Color.parseColor("#fa5555")
            val grayDrawable = ShapeDrawable(shape)
            grayDrawable.paint.color = Color.parseColor("#dddddd")

            holder as QuestionViewHolder
            for (i in 0..4) {
                val textView = when (i) {
                    0 -> holder.question1Text
                    1 -> holder.question2Text
                    2 -> holder.question3Text
                    3 -> holder.question4Text
                    else -> holder.question5Text
                }
                // Row position p holds questions (p-1)*5 to (p-1)*5+4. For example, position 3
                // with i = 2 gives index 12, which is labelled 13.
                val index = (position - 1) * 5 + i
                // Cells past the end of the list occur only in the last row, when size is not a
                // multiple of 5; they are cleared, as a recycled holder may have shown a full row.
                if (index < (list?.size ?: 0)) {
                    val content = list?.get(index)
                    // In test mode only answered versus unanswered is shown. Correctness is
                    // ignored, and hasAnswer must equal 1 for the cell to turn green.
                    if (isTest) {
                        if (content?.hasAnswer == 1) {
                            textView?.background = greenDrawable
                        } else {
                            textView?.background = grayDrawable
                        }
                    } else {
                        // In practice mode, answered questions are green when isCorrect is 1 and
                        // red otherwise. Unanswered questions are gray.
                        if (content?.hasAnswer == 1) {
                            if (content.isCorrect == 1) {
                                textView?.background = greenDrawable
                            } else {
                                textView?.background = redDrawable
                            }
                        } else {
                            textView?.background = grayDrawable
                        }
                    }
                    textView?.text = (index + 1).toString()
                } else {
                    textView?.text = ""
                    textView?.background = null
                }
            }
        }
    }

    /**
     * Inflates with attachToRoot set to false, so RecyclerView can attach the row itself. The
     * final else covers TYPE_QUESTION and any unknown code.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_TITLE) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_homework_detail_title, parent, false)
            return TitleViewHolder(itemView)
        } else if (viewType == TYPE_GOAL) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_homework_detail_goal, parent, false)
            return GoalViewHolder(itemView)
        } else if (viewType == TYPE_QUESTION_TYPE) {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_homework_detail_question_type, parent, false)
            return QuestionTypeViewHolder(itemView)
        } else {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_homework_detail_question, parent, false)
            return QuestionViewHolder(itemView)
        }
    }

    /**
     * Header views are looked up once per holder. The fields are nullable, and binding uses safe
     * calls, so a view missing from the layout is skipped rather than crashing.
     */
    class TitleViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val tagImage: ImageView? = itemView.findViewById(R.id.iv_homework_detail_tag)
        val titleText: TextView? = itemView.findViewById(R.id.tv_homework_detail_title)
        val finishLineText: TextView? = itemView.findViewById(R.id.tv_homework_detail_finish_line)
        val startTimeText: TextView? = itemView.findViewById(R.id.tv_homework_detail_start_time)
        val endTimeText: TextView? = itemView.findViewById(R.id.tv_homework_detail_end_time)

        val enterCountText: TextView? = itemView.findViewById(R.id.tv_homework_detail_enter_count)
        val statusText: TextView? = itemView.findViewById(R.id.tv_homework_detail_status)
        val dividerView: View? = itemView.findViewById(R.id.view_homework_detail_divider)
        val undoneText: TextView? = itemView.findViewById(R.id.tv_homework_detail_undone)
        val doneText: TextView? = itemView.findViewById(R.id.tv_homework_detail_done)
        val timespanText: TextView? = itemView.findViewById(R.id.tv_homework_detail_timespan)

        val subtitleText: TextView? = itemView.findViewById(R.id.tv_homework_detail_subtitle_2)
        val questionCountText: TextView? =
            itemView.findViewById(R.id.tv_homework_detail_question_count)

        /**
         * legend1View is shown only for unfinished practice goals. legend2View covers the question
         * grid legends, and its red entry is toggled separately.
         */
        val legend1View: View? = itemView.findViewById(R.id.fl_homework_detail_legend_1)

        val legend2View: View? = itemView.findViewById(R.id.ll_homework_detail_legend_2)
        val greenText: TextView? = itemView.findViewById(R.id.tv_homework_detail_legend_green_text)
        val redLegendView: View? = itemView.findViewById(R.id.v_homework_detail_legend_red)
        val redText: TextView? = itemView.findViewById(R.id.tv_homework_detail_legend_red_text)
        val grayText: TextView? = itemView.findViewById(R.id.tv_homework_detail_legend_gray_text)
    }

    /**
     * Holds one goal row: an optional status mark and HTML-formatted goal text.
     */
    class GoalViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val markImage: ImageView? = itemView.findViewById(R.id.iv_item_homework_detail_goal_mark)
        val contentText: TextView? = itemView.findViewById(R.id.tv_item_homework_detail_goal_text)
    }

    /**
     * Holds one question-type summary row: a short coloured tag and its count text.
     */
    class QuestionTypeViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val tagText: TextView? = itemView.findViewById(R.id.tv_item_homework_detail_question_type)
        val contentText: TextView? =
            itemView.findViewById(R.id.tv_item_homework_detail_question_type_text)
    }

    /**
     * Holds the five cells of one question-grid row. onBindViewHolder addresses them in order by
     * index 0 to 4.
     */
    class QuestionViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        val question1Text: TextView? = itemView.findViewById(R.id.tv_homework_detail_question_1)
        val question2Text: TextView? = itemView.findViewById(R.id.tv_homework_detail_question_2)
        val question3Text: TextView? = itemView.findViewById(R.id.tv_homework_detail_question_3)
        val question4Text: TextView? = itemView.findViewById(R.id.tv_homework_detail_question_4)
        val question5Text: TextView? = itemView.findViewById(R.id.tv_homework_detail_question_5)
    }
}
