/*
 * A dialog lets the user pick a count from 1 up to a maximum, shown under a chapter string. Both
 * values come from the "chapter" and "max" arguments in onCreateView. The plus and minus handlers
 * parse the shown text, step it by one and pass it to updateCountViews, which clamps it and swaps
 * the button icons. Confirm parses the shown text, hands it to onConfirmCallback and then
 * dismisses.
 */
package com.selrifen.www.selflearning.module.task.self

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper

class LearnGoalCountAlertFragment : DialogFragment() {

    /**
     * Upper bound for the count, read from the "max" argument with a default of 1.
     */
    private var maxCount: Int = 1

    /**
     * Gets the chosen count when confirm is tapped; the default does nothing.
     */
    var onConfirmCallback: (Int) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_learn_goal_count, container, false).apply {
            val tvChapter = findViewById<TextView>(R.id.tv_learn_goal_count_dialog_chapter_content)
            val ivMinus = findViewById<ImageView>(R.id.iv_learn_goal_count_dialog_count_minus)
            val ivPlus = findViewById<ImageView>(R.id.iv_learn_goal_count_dialog_count_plus)
            val tvCount = findViewById<TextView>(R.id.tv_learn_goal_count_dialog_count)
            val tvCancel = findViewById<TextView>(R.id.tv_learn_goal_count_dialog_cancel)
            val tvConfirm = findViewById<TextView>(R.id.tv_learn_goal_count_dialog_confirm)

            val chapter = arguments?.getString("chapter", "") ?: ""
            maxCount = arguments?.getInt("max", 1) ?: 1

            // The max replaces the layout's starting count text only when it is below 5, so max 3
            // starts at "3", while max 8 keeps the layout's text.
            if(maxCount < 5){
                tvCount.text = maxCount.toString()
            }

            tvChapter.text = chapter

            tvCancel.setOnClickListener {
                dismiss()
            }

            tvConfirm.setOnClickListener {
                // The value sent is whatever the count text parses to, so that text must always
                // hold an integer.
                onConfirmCallback.invoke(tvCount.text.toString().toInt())
                dismiss()
            }

            ivPlus.setOnClickListener {
                // For example, text "4" with maxCount 4 gives 5, which updateCountViews shows as
                // "4" while disabling plus.
                val count = tvCount.text.toString().toInt() + 1
                updateCountViews(ivMinus, ivPlus, tvCount, count)
            }

            ivMinus.setOnClickListener {
                val count = tvCount.text.toString().toInt() - 1
                updateCountViews(ivMinus, ivPlus, tvCount, count)
            }

            //目标数边框
            val style = ShapeDrawable(RectShape())
            style.paint.color = Color.parseColor("#24C789")
            style.paint.style = Paint.Style.STROKE
            // One dp green outline around the count box.
            style.paint.strokeWidth = DensityUtils.dp2pxF(this@LearnGoalCountAlertFragment.context, 1f)
            tvCount.background = style

            // The dialog container gets a white fill with 10dp rounded corners.
            UiHelper.setRoundedColorBackground(findViewById(R.id.layout_learn_goal_count_dialog), Color.WHITE, DensityUtils.dp2pxF(this@LearnGoalCountAlertFragment.context, 10f))
        }
    }

    private fun updateCountViews(ivMinus: ImageView, ivPlus: ImageView, tvCount: TextView, count: Int) {
        var countText = count.toString()
        // A count below 1 is shown as 1.
        if (count <= 1) {
            ivMinus.setImageResource(R.mipmap.ic_minus_disable)
            countText = "1"
        } else {
            ivMinus.setImageResource(R.mipmap.ic_minus)
        }
        // This check runs after the lower clamp, so if maxCount is below 1, maxCount is shown
        // instead of 1.
        if (count >= maxCount) {
            countText = maxCount.toString()
            ivPlus.setImageResource(R.mipmap.ic_plus_disable)
        } else {
            ivPlus.setImageResource(R.mipmap.ic_plus)
        }
        tvCount.text = countText
    }

}
