/*
 * Builds each row in code as a plain full-width TextView, centred and 40dp tall, and binds the
 * term's semesterValue into it. Taps report the index into the list given to setTerms, which the
 * caller uses to look up the chosen TermData.Term. setTerms only replaces the list, so the caller
 * notifies the adapter.
 */
package com.selrifen.www.selflearning.adapter

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.util.DensityUtils

/**
 * Semester names for the term popup; a tap reports the position in the given list.
 */
class TermListAdapter : RecyclerView.Adapter<TermListAdapter.TermViewHolder>() {

    private var terms: List<TermData.Term>? = null
    private var onItemClickListener: (Int) -> Unit = {}

    fun setTerms(terms: List<TermData.Term>) {
        this.terms = terms
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = terms?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermViewHolder {
        val textView = TextView(parent.context)
        // The 40dp height goes through DensityUtils.dp2px because LayoutParams take pixels.
        textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(parent.context, 40f))
        textView.gravity = Gravity.CENTER
        // Sized in dip rather than sp, so the text does not follow the system font scale.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        textView.setTextColor(parent.resources.getColor(R.color.font_black))
        return TermViewHolder(textView)
    }

    override fun onBindViewHolder(holder: TermViewHolder, position: Int) {
        // A null term or semesterValue leaves the row blank.
        holder.textView.text = terms?.get(position)?.semesterValue
        // The listener sits on the TextView, which is also the holder's itemView.
        holder.textView.setOnClickListener { onItemClickListener(position) }
    }

    class TermViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)
}
