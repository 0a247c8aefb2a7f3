/*
 * Binds ranking rows from string maps into item_ranking views. setData only swaps the list
 * reference, and onBindViewHolder reads each text by key with a fallback. The order field is read
 * at bind time to choose how the score is rendered, so a change to order shows only after the rows
 * are bound again. Each bind sets the background for both highlighted and plain rows, because a
 * recycled view keeps the colour it was last given.
 */
package com.selrifen.www.selflearning.module.analysis

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.UiHelper

/**
 * Class ranking rows (rank, avatar, name, score). order 0 is the grade list, whose score is a
 * mastery percent; any other order is the hard-work list, whose score is study seconds. The
 * user's own row (isMe "1") is highlighted.
 */
class RankingAdapter : RecyclerView.Adapter<RankingAdapter.RankingViewHolder>() {

    var order = 0
    private var list: List<Map<String, String>>? = null

    /**
     * Only replaces the list; the caller notifies the adapter.
     */
    fun setData(list: List<Map<String, String>>) {
        this.list = list
    }

    override fun getItemCount(): Int = list?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RankingViewHolder {
        return RankingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ranking, parent, false))
    }

    override fun onBindViewHolder(holder: RankingViewHolder, position: Int) {
        val item = list?.get(position) ?: return
        // A row without "rank" falls back to position + 1, so the first row shows "1".
        holder.rankText.text = item["rank"] ?: (position + 1).toString()
        holder.nameText.text = item["realName"] ?: ""
        val score = item["score"] ?: "0"
        // For example, with order 0 the score "87.456" becomes "87.5%", formatted in the default
        // locale, and a non-numeric "abc" shows as "abc%". Otherwise "95.7" is truncated to 95
        // seconds for formatDuration, and a non-numeric score becomes 0.
        holder.scoreText.text = if (order == 0) {
            "${score.toDoubleOrNull()?.let { String.format("%.1f", it) } ?: score}%"
        } else {
            UiHelper.formatDuration(score.toDoubleOrNull()?.toLong() ?: 0L)
        }
        holder.itemView.setBackgroundColor(if (item["isMe"] == "1") Color.parseColor("#FFF0FAF6") else Color.WHITE)
        ImageLoader.loadTransformed(holder.avatarImage.context, DensityUtils.getImageUrl(item["photoPath"]),
                holder.avatarImage, R.mipmap.ic_avatar_default_student)
    }

    class RankingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankText: TextView = itemView.findViewById(R.id.tv_item_ranking_rank)!!
        val avatarImage: ImageView = itemView.findViewById(R.id.iv_item_ranking_avatar)!!
        val nameText: TextView = itemView.findViewById(R.id.tv_item_ranking_name)!!
        val scoreText: TextView = itemView.findViewById(R.id.tv_item_ranking_score)!!
    }
}
