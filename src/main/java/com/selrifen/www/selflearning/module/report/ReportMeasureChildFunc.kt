package com.selrifen.www.selflearning.module.report

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Measures a row the way the list's layout manager would and writes its width and height,
 * margins included, into result[0] and result[1] (used to size the report screenshot).
 */
class ReportMeasureChildFunc(private val layoutManager: RecyclerView.LayoutManager) : (View, Int, Int, IntArray) -> Unit {
    override fun invoke(child: View, widthUsed: Int, heightUsed: Int, result: IntArray) {
        layoutManager.measureChildWithMargins(child, widthUsed, heightUsed)
        val lp = child.layoutParams as ViewGroup.MarginLayoutParams
        result[0] = child.measuredWidth + lp.leftMargin + lp.rightMargin
        result[1] = child.measuredHeight + lp.topMargin + lp.bottomMargin
    }
}
