/*
 * Binds Message objects into item_message rows and sends each tap to a single listener. The class
 * is open so a subclass can call this binding first and then overwrite the title or show the
 * status text, reading its message through getMessage. Because rows are recycled, every bind sets
 * each view again, including hiding statusText, so nothing from an earlier message carries over.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Message
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper

/**
 * Messages of one kind (class, school or task notices): title, content, time and an unread dot.
 */
open class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

    private var messages: List<Message>? = null
    private var onItemClickListener: (Message) -> Unit = {}

    /**
     * Keeps the caller's list, so refilling it and notifying shows the new messages.
     */
    fun setData(messages: List<Message>) {
        this.messages = messages
    }

    fun setOnItemClickListener(listener: (Message) -> Unit) {
        onItemClickListener = listener
    }

    /**
     * getOrNull gives null for an out-of-range position or a missing list instead of throwing.
     */
    protected fun getMessage(position: Int): Message? = messages?.getOrNull(position)

    override fun getItemCount(): Int = messages?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false))
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message = messages?.get(position) ?: return
        // The title falls back to objectName, then to an empty string when both are null.
        holder.titleText.text = message.getTITLE() ?: message.objectName ?: ""
        UiHelper.setHtmlText(holder.contentText, message.getCONTENT() ?: "")
        holder.timeText.text = DensityUtils.formatTime(message.getCRE_TIME())
        // Unread only when READ_STATUS is exactly "0"; any other value, null included, hides the
        // dot while keeping its space.
        holder.notifyView.visibility = if ("0" == message.getREAD_STATUS()) View.VISIBLE else View.INVISIBLE
        // Hidden here so a subclass that wants it must set it visible after calling super.
        holder.statusText.visibility = View.GONE
        holder.itemView.setOnClickListener { onItemClickListener(message) }
    }

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView = itemView.findViewById(R.id.tv_item_message_title)!!
        val contentText: TextView = itemView.findViewById(R.id.tv_item_message_content)!!
        val timeText: TextView = itemView.findViewById(R.id.tv_item_message_time)!!
        val statusText: TextView = itemView.findViewById(R.id.tv_item_message_status)!!
        val notifyView: View = itemView.findViewById(R.id.v_item_message_notify)!!
    }
}
