/*
 * Builds a single-choice dialog when its view is created. Each text in the "list" argument becomes
 * a 48dp TextView added to the layout's LinearLayout, and the card gets a white background with
 * 8dp rounded corners. A choice leaves the dialog only through the onSelected lambda, which does
 * nothing until setOnSelectedListener replaces it. The lambda is a plain field and not part of the
 * arguments, so a recreated dialog starts with the empty default again.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils

/**
 * Single-choice list dialog. Arguments: "title", "list" (the choices) and "select" (the text of
 * the current choice, shown in green). A tap reports the position and closes the dialog.
 */
class ListDialogFragment : DialogFragment() {

    private var onSelected: (Int) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME removes the default frame, so the rounded background set in onCreateView
        // forms the visible edge.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_list_dialog, container, false)
        val list = arguments?.getStringArrayList("list") ?: arrayListOf<String>()
        val select = arguments?.getString("select")
        view.findViewById<TextView>(R.id.tv_list_dialog_title)!!.text = arguments?.getString("title") ?: ""
        val listLayout = view.findViewById<LinearLayout>(R.id.ll_list_dialog)!!
        for (i in 0 until list.size) {
            val itemView = TextView(context)
            itemView.text = list[i]
            itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            itemView.gravity = Gravity.CENTER
            // Rows are matched to "select" by text, so every row whose text equals it turns green.
            // When "select" is absent, all rows stay black.
            itemView.setTextColor(if (TextUtils.equals(list[i], select)) resources.getColor(R.color.font_green) else resources.getColor(R.color.font_black))
            itemView.setOnClickListener {
                // dismiss runs before the callback. Each listener captures its own i, so the
                // reported index is the position in the "list" argument.
                dismiss()
                onSelected(i)
            }
            listLayout.addView(itemView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 48f)))
        }
        val drawable = GradientDrawable()
        drawable.setColor(Color.WHITE)
        drawable.cornerRadius = DensityUtils.dp2px(context, 8f).toFloat()
        view.findViewById<View>(R.id.layout_list_dialog)!!.background = drawable
        return view
    }

    fun setOnSelectedListener(onSelected: (Int) -> Unit) {
        this.onSelected = onSelected
    }
}
