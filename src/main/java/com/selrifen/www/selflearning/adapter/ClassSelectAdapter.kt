/*
 * Renders a mixed list where each element's runtime type picks the row: a UserClass.ClassInfo gets
 * the class layout, anything else the school layout. The chosen class is tracked only by its
 * classId string, so setSelectedClass and a tap both write the same field that binding compares
 * against. A tap stores the new id, redraws every row so the old check mark clears, and then hands
 * the tapped class to the listener.
 */
package com.selrifen.www.selflearning.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass

/**
 * Flat list of schools (UserClass) each followed by its classes (ClassInfo). The selected class
 * is marked; tapping a class reports it.
 */
class ClassSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Elements are expected to be UserClass or UserClass.ClassInfo; any other type gets the school
     * layout but has no text bound.
     */
    private var classList: List<Any>? = null
    /**
     * Compared with TextUtils.equals, so a null id here also matches a class whose classId is
     * null.
     */
    private var selectedClassId: String? = null
    private var onItemClickListener: (UserClass.ClassInfo) -> Unit = {}

    private val TYPE_SCHOOL = 0
    private val TYPE_CLASS = 1

    fun setClassList(classList: List<Any>) {
        this.classList = classList
    }

    fun setSelectedClass(selectedClass: SchoolClass?) {
        selectedClassId = selectedClass?.classId
    }

    fun setOnItemClickListener(listener: (UserClass.ClassInfo) -> Unit) {
        onItemClickListener = listener
    }

    override fun getItemCount(): Int = classList?.size ?: 0

    override fun getItemViewType(position: Int): Int =
            if (classList?.get(position) is UserClass.ClassInfo) TYPE_CLASS else TYPE_SCHOOL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == TYPE_CLASS) R.layout.item_select_class else R.layout.item_select_school
        // The holder caches no views, so binding looks each one up by id every time.
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = classList?.get(position)
        if (item is UserClass.ClassInfo) {
            holder.itemView.findViewById<TextView>(R.id.tv_item_select_class)!!.text = item.className
            // INVISIBLE rather than GONE keeps the mark's space, so the row's layout stays the
            // same whether or not the class is selected.
            holder.itemView.findViewById<View>(R.id.iv_item_select_class)!!.visibility =
                    if (TextUtils.equals(item.classId, selectedClassId)) View.VISIBLE else View.INVISIBLE
            holder.itemView.setOnClickListener {
                selectedClassId = item.classId
                // The whole list is redrawn because the position of the previously marked row is
                // not stored.
                notifyDataSetChanged()
                // Runs after selectedClassId is updated, so the adapter already reflects the new
                // choice when the listener runs.
                onItemClickListener(item)
            }
        } else if (item is UserClass) {
            holder.itemView.findViewById<TextView>(R.id.tv_item_select_school)!!.text = item.schoolName
        }
    }
}
