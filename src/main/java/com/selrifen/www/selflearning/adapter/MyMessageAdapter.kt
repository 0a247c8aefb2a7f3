/*
 * Shows the user's messages as a list. Each row gets HTML content, a formatted time, an unread
 * dot, and a title and icon chosen by message type. getItemViewType gives position 0 its own view
 * type, and onCreateViewHolder uses it to set a 10dp top margin instead of 5dp. The margin is
 * applied once, when the holder is created. This works because RecyclerView reuses a holder only
 * for the same view type. Clicks report both the row's position and its Message to the callback
 * set through setOnItemClickListener.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Message
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.UiHelper

class MyMessageAdapter : RecyclerView.Adapter<MyMessageAdapter.MessageViewHolder>() {

    private var messages: List<Message?>? = null
    /**
     * The default is a no-op, so clicks before a listener is set do nothing.
     */
    private var onItemClickListener: ((Int, Message) -> Unit) = { _, _ -> }

    override fun getItemCount(): Int {
        return this.messages?.size ?: 0
    }

    /**
     * A null list is accepted and makes getItemCount return 0.
     */
    fun setData(list: List<Message?>?): Unit {
        this.messages = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_my_message, parent, false)
        // 首项顶部间距10dp，其余5dp
        if (viewType == 0) {
            val layoutView: ViewGroup = itemView.findViewById(R.id.layout_item_my_message)
            // The cast needs the layout's params to support margins; any other kind throws
            // ClassCastException.
            val lparams = layoutView.layoutParams as ViewGroup.MarginLayoutParams
            lparams.topMargin = DensityUtils.dp2px(layoutView.context, 10F)
            layoutView.layoutParams = lparams
        } else {
            val layoutView: ViewGroup = itemView.findViewById(R.id.layout_item_my_message)
            val lparams = layoutView.layoutParams as ViewGroup.MarginLayoutParams
            lparams.topMargin = DensityUtils.dp2px(layoutView.context, 5F)
            layoutView.layoutParams = lparams
        }
        return MessageViewHolder(itemView)
    }

    fun setOnItemClickListener(listener: (Int, Message) -> Unit) {
        this.onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val message: Message? = this@MyMessageAdapter.messages?.get(position)
        // A null message or null content shows as an empty string.
        UiHelper.setHtmlText(holder.getContentView(), (message?.getCONTENT())?: "")
        // A missing creation time passes 0L to formatTime.
        holder.getTimeView()?.setText(DensityUtils.formatTime(message?.getCRE_TIME()?:0L))
        // Only "0" shows the dot. Any other value, or null, hides it with INVISIBLE, which keeps
        // its space, unlike GONE.
        if ("0" == message?.getREAD_STATUS()) {
            holder.getNotifyView()?.visibility = View.VISIBLE
        } else {
            holder.getNotifyView()?.visibility = View.INVISIBLE
        }
        // Four types set the title and icon. Any other type, or a null message, leaves whatever
        // the title and icon showed at their last bind. In each branch, message is non-null
        // because the equality with a non-null literal succeeded.
        if ("note.class" == message?.getMESSAGE_TYPE()) {
            holder.getTitleView()?.setText(message.objectName)
            holder.getIconView()?.setImageResource(R.mipmap.ic_class_message)
        } else if ("note.school" == message?.getMESSAGE_TYPE()) {
            holder.getTitleView()?.setText(message.objectName)
            // photoPath passes through DensityUtils.toImageUrl, and the school message icon
            // resource is passed to ImageLoader.loadUrl with it.
            ImageLoader.loadUrl(DensityUtils.toImageUrl(message.photoPath),
                holder.getIconView(), R.mipmap.ic_school_message)
        } else if ("note.homework" == message?.getMESSAGE_TYPE()) {
            holder.getTitleView()?.setText("任务通知")
            holder.getIconView()?.setImageResource(R.mipmap.ic_homework_message)
        } else if ("Invitation.school" == message?.getMESSAGE_TYPE()) {
            holder.getTitleView()?.setText("邀请加入")
            holder.getIconView()?.setImageResource(R.mipmap.ic_invite_message)
        }
        // The position passed to the listener is the one this row was bound with, captured in the
        // lambda.
        holder.getLayoutView()?.setOnClickListener {
            message?.also {
                onItemClickListener.invoke(position, it)
            }
        }
    }

    /**
     * Views are looked up once per holder, and each may be null if the layout lacks that id.
     */
    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val layoutView: View? = itemView.findViewById(R.id.layout_item_my_message)
        private val notifyView: View? = itemView.findViewById(R.id.v_item_my_message_notify)
        private val iconView: ImageView? = itemView.findViewById(R.id.iv_item_my_message_icon)
        private val contentText: TextView? = itemView.findViewById(R.id.tv_item_my_message_content)
        private val timeText: TextView? = itemView.findViewById(R.id.tv_item_my_message_time)
        private val titleText: TextView? = itemView.findViewById(R.id.tv_item_my_message_title)

        fun getIconView(): ImageView? {
            return iconView
        }

        fun getLayoutView(): View? {
            return layoutView
        }

        fun getNotifyView(): View? {
            return notifyView
        }

        fun getContentView(): TextView? {
            return contentText
        }

        fun getTimeView(): TextView? {
            return timeText
        }

        fun getTitleView(): TextView? {
            return titleText
        }
    }

    /**
     * For example, position 0 returns 0 and gets a 10dp margin, while position 3 returns 1 and
     * gets 5dp.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return 0
        }
        return 1
    }
}
