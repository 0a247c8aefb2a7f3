/*
 * Room entity holding one user's per-class chapter statistics: goal counts, score and time used.
 * It also serves as an expandable, multi-type list item. Child chapters and the expanded flag are
 * marked @Ignore, so they are not stored and exist only in memory.
 */
package com.selrifen.www.selflearning.data.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import com.chad.library.adapter.base.entity.IExpandable
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.selrifen.www.selflearning.module.report.UserReportAdapter

/**
 * The key combines textbook code, user and class, so the same code may appear once for each user
 * and class pair.
 */
@Entity(tableName = "chapter",primaryKeys = ["textBookCode","userId","class_id"])
class Chapter: MultiItemEntity, IExpandable<Chapter> {


    var textBookName: String? = null
    var textBookCode = ""
    @ColumnInfo(name = "goal_total")var objTotal = 0
    @ColumnInfo(name = "goal_learned_count")var zw = 0
    @ColumnInfo(name = "goal_not_learned_count")var wzw=0
    @ColumnInfo(name = "goal_unknown_count")var wz = 0
    var score = 0.0
    var useTime = 0

    var parentCode: String? = null

    var userId = ""

    @ColumnInfo(name = "class_id") var classId = ""

    @Ignore
    private var subLessonList: ArrayList<Chapter>? = null

    @Ignore
    private var expanded = false

    /**
     * Returns the child chapters, creating an empty list on first access.
     */
    var subLessons: ArrayList<Chapter>
        get() {
            // Lazily created, so subLessons never returns null.
            if (subLessonList == null) {
                subLessonList = ArrayList()
            }
            return subLessonList!!
        }
        set(value) {
            subLessonList = value
        }

    override fun getItemType(): Int =
            if (textBookCode.isNotEmpty()) {
                // Example: an empty code gives a title row, a 12-character code gives a
                // sub-chapter row, and an 8-character code gives a chapter row.
                if (textBookCode.length == 12) {
                    UserReportAdapter.getSubChapterItemType()
                } else {
                    UserReportAdapter.getChapterItemType()
                }
            } else {
                UserReportAdapter.getTitleItemType()
            }

    override fun getSubItems(): List<Chapter>? {
        // Unlike subLessons, this returns null until the list is first read or set.
        return subLessonList
    }


    override fun isExpanded(): Boolean {
        return expanded
    }

    override fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    override fun getLevel(): Int {
        // Every chapter reports the same level.
        return -1
    }
}
