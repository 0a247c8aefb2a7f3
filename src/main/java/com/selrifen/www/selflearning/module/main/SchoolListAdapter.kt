/*
 * Flattens the user's schools into one row list in which each school is followed by its classes,
 * and takes each row's view type from its class. Binding marks the class whose id equals
 * currentClassId. A tap updates that id, redraws all rows and then calls the listener, so the
 * listener runs with the new mark already applied.
 */
package com.selrifen.www.selflearning.module.main

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.UserClass

/**
 * The user's schools, each followed by its classes; the current class is marked and a tap on a
 * class reports its id and name.
 */
class SchoolListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Schools and their classes in display order.
    private val rows = ArrayList<Any>()
    /**
     * Set by the caller or by a tap on a class.
     */
    private var currentClassId = ""
    /**
     * The default does nothing, so a tap before setOnClassSelectedListener only moves the mark.
     */
    private var onClassSelectedListener: (String, String) -> Unit = { _, _ -> }

    fun setCurrentClassId(classId: String) {
        currentClassId = classId
    }

    fun setOnClassSelectedListener(listener: (classId: String, className: String) -> Unit) {
        onClassSelectedListener = listener
    }

    /**
     * Only replaces the rows; the caller notifies the adapter.
     */
    fun setData(schools: List<UserClass>) {
        // Example: school A with classes a1 and a2, and school B with null classInfo, give the
        // rows A, a1, a2, B.
        rows.clear()
        schools.forEach {
            rows.add(it)
            rows.addAll(it.classInfo ?: emptyList())
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * 1 means a class row and 0 a school row; onCreateViewHolder picks the layout from the same
     * values.
     */
    override fun getItemViewType(position: Int): Int = if (rows[position] is UserClass.ClassInfo) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 1) R.layout.item_select_class else R.layout.item_select_school
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = rows[position]
        if (row is UserClass.ClassInfo) {
            holder.itemView.findViewById<TextView>(R.id.tv_item_select_class)!!.text = row.className
            // INVISIBLE keeps the icon's space, so class names stay aligned whether or not they
            // are marked.
            holder.itemView.findViewById<View>(R.id.iv_item_select_class)!!.visibility =
                    if (TextUtils.equals(row.classId, currentClassId)) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                currentClassId = row.classId ?: ""
                // The whole list is refreshed because the old mark may be on any row.
                notifyDataSetChanged()
                // A null id or name reaches the listener as an empty string.
                onClassSelectedListener(row.classId ?: "", row.className ?: "")
            }
        } else if (row is UserClass) {
            holder.itemView.findViewById<TextView>(R.id.tv_item_select_school)!!.text = row.schoolName
        }
    }
}
