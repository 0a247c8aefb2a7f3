/*
 * Shows the user's schools as a list, one row per UserClass, with the first class name when the
 * school has any classes. The caller hands over the list through setData and a click callback
 * through setOnItemClickListener. For each position, onBindViewHolder reads the entry, fills the
 * holder's views, and connects the class row's click to that callback. The holder looks each view
 * up only once, and any lookup may be null, so every view access here is null-safe.
 */
package com.selrifen.www.selflearning.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.UserClass

class MyClassListAdapter : RecyclerView.Adapter<MyClassListAdapter.ClassListViewHolder>() {

    /**
     * This list is nullable and may hold null entries. getItemCount returns 0 until setData is
     * called, and the list is kept by reference, not copied.
     */
    private var userClasses: List<UserClass?>? = null
    /**
     * The default is a no-op, so a click before any listener is set does nothing.
     */
    private var onItemClickListener: ((UserClass) -> Unit) = {}

    override fun getItemCount(): Int {
        return this.userClasses?.size ?: 0
    }

    fun setData(list: List<UserClass?>): Unit {
        this.userClasses = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClassListViewHolder {
        return ClassListViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_my_class, parent, false))
    }

    fun setOnItemClickListener(listener: (UserClass) -> Unit) {
        this.onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: ClassListViewHolder, position: Int) {
        // The position is always below getItemCount, so the list is non-null here. The entry
        // itself may be null, and then the school name is set to null and the no-class branch
        // runs.
        val userClass: UserClass? = this@MyClassListAdapter.userClasses?.get(position)
        val classInfos: List<UserClass.ClassInfo>? = userClass?.classInfo

        // A new click handler is set on every bind and replaces the one left by the row's previous
        // item. A null entry makes the click do nothing.
        holder.getClassLayout()?.setOnClickListener {
            userClass?.also {
                onItemClickListener.invoke(it)
            }
        }

        holder.getSchoolNameView()?.setText(userClass?.schoolName)

        // There are two display states. With defaultSchool "1" and no classes, the class row is
        // hidden and the school marker is shown. With at least one class, the class row shows
        // classInfos[0] and the class marker is shown instead.
        if (classInfos == null || classInfos.isEmpty()) {
            holder.getClassLayout()?.visibility = View.GONE
            holder.getDefaultClassView()?.visibility = View.GONE
            // The literal is on the left, so a null userClass compares false and hides the marker.
            if ("1" == userClass?.defaultSchool) {
                holder.getDefaultSchoolView()?.visibility = View.VISIBLE
            } else {
                holder.getDefaultSchoolView()?.visibility = View.GONE
            }
        } else {
            holder.getClassLayout()?.visibility = View.VISIBLE
            holder.getDefaultSchoolView()?.visibility = View.GONE
            // Only the first ClassInfo is shown; the rest are not displayed.
            holder.getClassNameView()?.setText(classInfos[0].className)
            if ("1" == userClass?.defaultSchool) {
                holder.getDefaultClassView()?.visibility = View.VISIBLE
            } else {
                holder.getDefaultClassView()?.visibility = View.GONE
            }
        }
    }

    class ClassListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val schoolLayout: View? = itemView.findViewById(R.id.fl_my_class_list_school)
        private val classLayout: View? = itemView.findViewById(R.id.fl_my_class_list_class)
        private val schoolNameText: TextView? = itemView.findViewById(R.id.tv_my_class_list_school)
        private val selectedText: TextView? = itemView.findViewById(R.id.tv_my_class_list_selected)
        private val selectedClassText: TextView? = itemView.findViewById(R.id.tv_my_class_list_selected_class)
        private val classNameText: TextView? = itemView.findViewById(R.id.tv_my_class_list_class)

        fun getClassLayout(): View? {
            return classLayout
        }

        fun getSchoolLayout(): View? {
            return schoolLayout
        }

        fun getClassNameView(): TextView? {
            return classNameText
        }

        fun getDefaultClassView(): TextView? {
            return selectedClassText
        }

        fun getSchoolNameView(): TextView? {
            return schoolNameText
        }

        fun getDefaultSchoolView(): TextView? {
            return selectedText
        }
    }

}
