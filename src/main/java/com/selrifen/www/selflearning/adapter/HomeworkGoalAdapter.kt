/*
 * Shows a list of learning-tree nodes, each row with a numbered HTML description and a correct or
 * wrong mark. bindData stores the task, user and node list and tallies the correct nodes, and
 * getItemCount and onBindViewHolder read that node list. Rows reuse the view holder type declared
 * in HomeworkDetailAdapter.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.LearnTreeNode
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.util.UiHelper

class HomeworkGoalAdapter : RecyclerView.Adapter<HomeworkDetailAdapter.GoalViewHolder>() {

    private var task: Task? = null
    private var learnNodes: List<LearnTreeNode>? = null

    private var user: User? = null

    private var correctCount = 0

    fun bindData(task: Task?,user: User?,learnNodes: List<LearnTreeNode>?) {
        this.task= task
        this.user = user
        this.learnNodes = learnNodes
        // Only the exact string "1" counts as correct, and a null list gives 0. For example, flags
        // "1", "0" and "1" give 2.
        correctCount = learnNodes?.count {
            it.hasCorrect == "1"
        } ?: 0
    }

    override fun getItemCount(): Int {
        // A null list shows no rows.
        return learnNodes?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeworkDetailAdapter.GoalViewHolder {
        return HomeworkDetailAdapter.GoalViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_homework_detail_goal, parent, false))
    }

    override fun onBindViewHolder(holder: HomeworkDetailAdapter.GoalViewHolder, position: Int) {
        learnNodes?.get(position)?.let {
            // The number is 1-based, so position 0 shows "1、" before the description.
            UiHelper.setHtmlText(holder.contentText,"${position + 1}、" +  it.desc)
            // Any other flag, null included, shows the wrong icon.
            if(it.hasCorrect == "1"){
                holder.markImage?.setImageResource(R.mipmap.ic_legend_correct)
            }else{
                holder.markImage?.setImageResource(R.mipmap.ic_legend_wrong)
            }
        }

    }
}
