package com.selrifen.www.selflearning.adapter

import android.view.View

/**
 * Invitations to join a school: the message rows plus the invitation's state.
 */
class InviteMessageAdapter : MessageAdapter() {

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        holder.titleText.text = "邀请加入"
        // The same states InviteActivity shows: 1 pending, -1 invalid, 2 joined, 3 refused.
        holder.statusText.visibility = View.VISIBLE
        holder.statusText.text = when (getMessage(position)?.getINVITATION_STATUS()) {
            1 -> "待处理"
            2 -> "已加入"
            3 -> "已拒绝"
            else -> "已失效"
        }
    }
}
