/*
 * Shows (drawable resource id, label) pairs as icon-and-text rows in item_popup_window and reports
 * taps by position only, so the caller maps the index back to its own list or action. setData
 * keeps the given list by reference and does not notify the adapter.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R

/**
 * Rows of a popup menu, each an icon resource and a label; a tap reports the row's position.
 */
class PopupWindowAdapter : RecyclerView.Adapter<PopupWindowAdapter.ItemViewHolder>() {

    private var data: List<Pair<Int, String>>? = null
    private var onItemClickListener: (Int) -> Unit = {}

    fun setData(data: List<Pair<Int, String>>) {
        this.data = data
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = data?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        return ItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_popup_window, parent, false))
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        val item = data?.get(position) ?: return
        // first goes straight to setImageResource, so it must be a drawable resource id.
        holder.iconView.setImageResource(item.first)
        holder.textView.text = item.second
        // The index is the one captured when this row was bound.
        holder.itemView.setOnClickListener { onItemClickListener(position) }
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.iv_item_popup_window)!!
        val textView: TextView = itemView.findViewById(R.id.tv_item_popup_window)!!
    }
}
