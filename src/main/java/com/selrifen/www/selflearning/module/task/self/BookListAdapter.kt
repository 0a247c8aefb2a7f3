package com.selrifen.www.selflearning.module.task.self

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R

/**
 * A drop-down list of names (textbooks, or terms in AllTaskListActivity); the selected name is
 * green and a tap reports the tapped name.
 */
class BookListAdapter : RecyclerView.Adapter<BookViewHolder>() {

    private var names: List<String>? = null
    private var selectedName = ""
    private var onBookClick: (String) -> Unit = {}

    /**
     * Only replaces the names; the caller notifies the adapter.
     */
    fun setNewData(names: List<String>, selectedName: String) {
        this.names = names
        this.selectedName = selectedName
    }

    fun setOnBookClick(listener: (String) -> Unit) {
        onBookClick = listener
    }

    override fun getItemCount(): Int = names?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_book, parent, false))
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val name = names?.get(position) ?: return
        holder.bookNameView.text = name
        holder.bookNameView.setTextColor(holder.itemView.resources.getColor(
                if (TextUtils.equals(name, selectedName)) R.color.font_green else R.color.font_black))
        holder.itemView.setOnClickListener {
            selectedName = name
            onBookClick(name)
        }
    }
}
