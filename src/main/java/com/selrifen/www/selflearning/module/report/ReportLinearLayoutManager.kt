package com.selrifen.www.selflearning.module.report

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.activity_user_report.*

/**
 * Layout manager of the report list, which stays still while the chapter statistics panel is
 * shown over it.
 */
class ReportLinearLayoutManager private constructor(context: Context?, private val statisticsPanel: () -> View?) :
        LinearLayoutManager(context) {

    constructor(activity: UserReportActivity, context: Context?) : this(context, { activity.fl_user_report_chapter_statistics })

    constructor(fragment: UserReportFragment, context: Context?) : this(context, { fragment.fl_user_report_chapter_statistics })

    override fun canScrollVertically(): Boolean =
            super.canScrollVertically() && statisticsPanel()?.visibility != View.VISIBLE
}
