/*
 * Shows Task cards in a looping banner, but treats the last element of the data list as a fixed
 * default slide instead of a task. getItemViewType maps the banner's position back to a real index
 * and gives the last index TYPE_DEFAULT. createHolder uses that type to pick the layout and
 * holder. bindViewHolder then wires the clicks: a card's button passes its Task to
 * onDoTaskClickListener, and the default slide's button calls onDoSelfTaskClickListener.
 */
package com.selrifen.www.selflearning.module.main

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.util.ViewUtils
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Task

/**
 * 自定义轮播 Adapter，实现保留默认图（触底展示）
 */
class MainBannerAdapter(data: MutableList<Task>?) :
    BannerAdapter<Task, RecyclerView.ViewHolder>(data) {

    /**
     * 点击轮播典型题事件回调
     */
    private var onDoTaskClickListener: (task: Task) -> Unit = {}

    /**
     * 点击默认轮播开始练习事件回调
     */
    private var onDoSelfTaskClickListener: () -> Unit = {}

    /**
     * 点击错题本图标
     */
    private var onWrongBookClickListener: () -> Unit = {}

    /**
     * View type for the default slide; createHolder inflates a task card for any other type.
     */
    private val TYPE_DEFAULT = 1

    fun setOnDoTaskClickListener(onDoTaskClickListener: (task: Task) -> Unit) {
        this.onDoTaskClickListener = onDoTaskClickListener
    }

    fun setOnDoSelfTaskClickListener(onDoSelfTaskClickListener: () -> Unit) {
        this.onDoSelfTaskClickListener = onDoSelfTaskClickListener
    }

    override fun getItemViewType(position: Int): Int {
        // Maps the looped position to a data index, so with 4 items, index 3 becomes the default
        // slide.
        val realPosition = ViewUtils.toRealPosition(position, realItemCount)
        return if (realPosition == realItemCount - 1) {
            // 最后一个默认轮播
            TYPE_DEFAULT
        } else {
            super.getItemViewType(position)
        }
    }

    override fun createHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_DEFAULT) {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_main_banner_default, parent, false)
            BannerDefaultViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent?.context)
                .inflate(R.layout.item_main_task_card, parent, false)
            TaskCardViewHolder(view)
        }
    }

    override fun bindViewHolder(holder: RecyclerView.ViewHolder?, data: Task?, position: Int, size: Int) {
        // The last element's Task is never bound, so that list entry only reserves the default
        // slide.
        if (position == realItemCount - 1) {
            // 最后一个轮播
            if (holder is BannerDefaultViewHolder) {
                holder.defaultButton.setOnClickListener {
                    onDoSelfTaskClickListener()
                }
            }
        } else {
            // A null Task or another holder type leaves the card unbound and without a click
            // handler.
            if (null != data && holder is TaskCardViewHolder) {
                holder.bindTask(data)
                holder.doTaskButton?.setOnClickListener {
                    onDoTaskClickListener(data)
                }
            }
        }
    }
}
