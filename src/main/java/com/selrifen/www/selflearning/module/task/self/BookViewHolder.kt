/*
 * Holds the book-name TextView of one list row, looked up once when the holder is created so that
 * each bind can reuse it.
 */
package com.selrifen.www.selflearning.module.task.self

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R

class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val bookNameView: TextView

    init {
        bookNameView = itemView.findViewById(R.id.tv_item_book_name)
    }
}
