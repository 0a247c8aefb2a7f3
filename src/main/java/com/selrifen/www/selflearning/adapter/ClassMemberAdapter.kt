/*
 * Shows a class roster in a RecyclerView: all teachers first, then all students, taken from one
 * ClassMember given to setData. getItemCount and onBindViewHolder both split the flat adapter
 * position at the teacher count. A position below that count indexes the teacher list, and the
 * rest index the student list shifted by it. Each row reuses one layout whose header, subject and
 * two duty labels are toggled per row. Clicks go to a position callback and then to a teacher or
 * student callback.
 */
package com.selrifen.www.selflearning.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.ClassMember
import com.selrifen.www.selflearning.data.bean.Student
import com.selrifen.www.selflearning.data.entity.Teacher
import com.selrifen.www.selflearning.util.ImageLoader

class ClassMemberAdapter : RecyclerView.Adapter<ClassMemberAdapter.ViewHolder>() {

    /**
     * Null until setData is called, and while it is null the list shows no rows.
     */
    private var classMember: ClassMember? = null

    override fun getItemCount(): Int {
        var count = 0
        // Only counted when the student list is present
        classMember?.student?.let {
            // With 3 teachers and 20 students this gives 23 rows, and a null teacher list adds 0.
            count = it.size + (classMember?.teacher?.size ?: 0)
        }
        return count
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_class_member, parent, false)
        return ViewHolder(view)
    }

    /**
     * Defaults to a no-op, so clicks do nothing before a listener is set.
     */
    private var onItemClickListener : (position: Int) -> Unit = { }

    fun setOnItemClickListener(onItemClickListener: (position: Int) -> Unit) {
        this.onItemClickListener = onItemClickListener
    }

    private var onTeacherClickListener: (teacher: Teacher) -> Unit ={}

    private var onStudentClickListener: (student: Student) -> Unit ={}

    /**
     * Registers per-role callbacks; the position callback from the other overload stays in place
     * and runs before these on each click.
     */
    fun setOnItemClickListener(onTeacherClickListener: (teacher: Teacher)->Unit,onStudentClickListener: (student: Student)->Unit) {
        this.onTeacherClickListener = onTeacherClickListener
        this.onStudentClickListener =onStudentClickListener
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so the section header is hidden first and shown again only on the
        // first row of each section.
        holder.getRole()?.visibility = View.GONE
        val teacherSize = classMember?.teacher?.size?:0
        var type = R.mipmap.ic_avatar_default_student
        var avatar = ""
        var name = ""
        //职务、科目。  班长、班委会
        when {
            // Example with 3 teachers: positions 0 to 2 are teachers, and position 3 is student
            // index 0.
            position < teacherSize -> {
                type = R.mipmap.ic_avatar_default_teacher
                val teacher = classMember?.teacher?.get(position)
                avatar = teacher?.photoPath ?: ""
                teacher?.realName?.let {
                    name = it
                }
                // Position 0 is the first teacher row, so it carries the teacher section header
                // with the teacher count.
                if (position == 0) {
                    //增加教师title
                    holder.getRole()?.visibility = View.VISIBLE
                    holder.getRole()?.text = "教师共${teacherSize}人"
                }
                if (!TextUtils.isEmpty(teacher?.subjectName)) {
                    holder.getSubject()?.visibility = View.VISIBLE
                    holder.getSubject()?.text = teacher?.subjectName
                } else {
                    holder.getSubject()?.visibility = View.GONE
                }
                holder.getPosition2()?.visibility = View.GONE
                // A master value of 1 marks the head teacher; otherwise the label is INVISIBLE
                // rather than GONE, so it keeps its space in the row.
                if (teacher != null && teacher.master == 1) {
                    holder.getPosition1()?.visibility = View.VISIBLE
                    holder.getPosition1()?.text = "班主任"
                } else {
                    holder.getPosition1()?.visibility = View.INVISIBLE
                }

                // The listener captures the bind-time position and teacher, and each bind replaces
                // it, so a recycled view never keeps the previous row's callback.
                holder.itemView.setOnClickListener {
                    onItemClickListener(position)
                    if(teacher!=null)  onTeacherClickListener(teacher)
                }
            }
            else -> {
                type = R.mipmap.ic_avatar_default_student
                // Subtracting teacherSize maps the flat position back into the student list.
                val student = classMember?.student?.get(position - teacherSize)
                avatar = student?.photoPath?:""
                student?.realName?.let {
                    name = it
                }

                val teacherCount = classMember?.teacher?.size ?: 0
                // The first student row comes right after the last teacher, so it shows the
                // student section header with the student count.
                if (position == teacherCount) {
                    //增加学生title
                    holder.getRole()?.visibility = View.VISIBLE
                    val studentCount = classMember?.student?.size ?: 0
                    holder.getRole()?.text = "学生共${studentCount}人"
                }
                // All extra labels start hidden and are shown below only as the student's master
                // flag and duties require.
                holder.getSubject()?.visibility = View.GONE
                holder.getPosition1()?.visibility = View.GONE
                holder.getPosition2()?.visibility = View.GONE
                //显示班长学委
                if (student != null&&student.master ==1) {
                    //班长
                    holder.getPosition1()?.visibility = View.VISIBLE
                    holder.getPosition1()?.text = "班长"
                }
                // An empty duty list leaves only the monitor label, if there is one.
                if (student != null && student.duty != null && student.duty!!.size == 0) {

                } else {
                    // A monitor already uses position1, so the first duty moves to position2 and
                    // no second duty is shown.
                    if (student != null && student.master==1) {
                        holder.getPosition2()?.visibility = View.VISIBLE
                        holder.getPosition2()?.text = student?.duty?.get(0)
                    } else {
                        // For other students, position1 takes the first duty and position2 takes
                        // the second when there is more than one.
                        holder.getPosition1()?.visibility = View.VISIBLE
                        holder.getPosition1()?.text = student?.duty?.get(0)
                        if (student != null && student.duty != null && student.duty!!.size == 1) {

                        } else {
                            holder.getPosition2()?.visibility = View.VISIBLE
                            holder.getPosition2()?.text = student?.duty?.get(1)
                        }
                    }
                }
                holder.itemView.setOnClickListener {
                    onItemClickListener(position)
                    if(student!=null) onStudentClickListener(student)
                }
            }
        }
        holder.getName()?.text = name
        val context = holder.itemView.context
        // type picks the teacher or student default avatar, passed along with the photo path,
        // which is empty when the member has none.
        ImageLoader.loadTransformed(context, avatar, holder.getAvatar(), type)
    }

    /**
     * Only stores the reference and does not notify the adapter, so the caller must trigger a
     * refresh such as notifyDataSetChanged.
     */
    fun setData(classMember: ClassMember?) {
        this.classMember = classMember
    }

    /**
     * Looks up each child view once per holder; every lookup is nullable, and the binder uses safe
     * calls, so a missing view is skipped.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 班主任，班长,学委
        private val avatar: ImageView? = itemView.findViewById(R.id.iv_item_class_member_avatar)
        private val role: TextView? = itemView.findViewById(R.id.tv_item_class_member_role)
        private val name: TextView? = itemView.findViewById(R.id.tv_item_class_member_name)
        private val subject: TextView? = itemView.findViewById(R.id.tv_item_class_member_subject)
        private val position1: TextView? = itemView.findViewById(R.id.tv_item_class_member_position1)
        private val position2: TextView? = itemView.findViewById(R.id.tv_item_class_member_position2)

        fun getAvatar(): ImageView? = avatar
        fun getName(): TextView? = name
        fun getPosition1(): TextView? = position1
        fun getPosition2(): TextView? = position2
        fun getRole(): TextView? = role
        fun getSubject(): TextView? = subject
    }
}
