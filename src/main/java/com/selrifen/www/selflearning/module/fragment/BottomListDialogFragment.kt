/*
 * Shows a bottom sheet whose rows come from string arguments, slides it up from below, and slides
 * it down again before closing. init reads the "list", "button" and "showArrow" arguments and adds
 * one tappable row per string to the sheet's LinearLayout. A row tap, a tap on the cancel area or
 * background, and the back key all go through exit, which runs the downward slide and finishes the
 * fragment when it ends. A row tap also schedules the listener given to setOnSelectedListener to
 * run after the same duration. The isExiting flag is shared by exit and the row listeners.
 */
package com.selrifen.www.selflearning.module.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ThreadUtils

class BottomListDialogFragment : BaseFragment() {
    /**
     * Defaults to a no-op, so a selection made before setOnSelectedListener is called reports
     * nothing.
     */
    private var onClick: (String) -> (Unit) = {}
    /**
     * Milliseconds. Used for both slide animations and for the delay before a selection is
     * reported, so changing it changes all three together.
     */
    private val duration = 200L
    /**
     * Set by the first exit, so further taps and back presses during the slide neither select nor
     * finish again (a second finish would pop the screen below).
     */
    private var isExiting = false
    override fun provideContentResId(): Int {
        return R.layout.layout_bottom_list_dialog
    }

    override fun init() {
        arguments?.run {
            val list = getStringArrayList("list")
            val button = getString("button")
            val showArrow = getBoolean("showArrow")
            requireView().findViewById<TextView>(R.id.tv_bottom_list_dialog_cancel).text = button ?: "取消"
            requireView().findViewById<ImageView>(R.id.iv_bottom_list_dialog_arrow).run {
                if (showArrow) {
                    visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the arrow's space in the layout, so the
                    // rest of the sheet does not shift when it is hidden.
                    visibility = View.INVISIBLE
                }
            }
            // Items and separators are inserted before the last child (the cancel button area)
            for (i in 0 until list.size) {
                val s = list[i]
                val itemView = TextView(context)
                itemView.setTextColor(resources.getColor(R.color.font_dark_black))
                itemView.text = s
                itemView.setBackgroundColor(Color.WHITE)
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
                itemView.gravity = Gravity.CENTER
                itemView.setOnClickListener(ItemClickListener(s, this@BottomListDialogFragment))
                val itemLayoutParams =
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 50f))
                // childCount is read again on every insert because it grows with each item and
                // separator. With three strings the children end as item, line, item, line, item,
                // then the cancel area.
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).addView(
                    itemView,
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).childCount - 1,
                    itemLayoutParams
                )
                // Adds separators only between rows, so n strings get n - 1 lines and none follows
                // the last row.
                if (i < list.size - 1) {
                    val lineView = View(context)
                    lineView.setBackgroundColor(resources.getColor(R.color.line))
                    val lineLayoutParams =
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, .5f))
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).addView(
                        lineView,
                        requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).childCount - 1,
                        lineLayoutParams
                    )
                }

            }
        }
        requireView().findViewById<ConstraintLayout>(R.id.layout_bottom_list_dialog_button)
            .setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    exit()
                }
            })
        requireView().findViewById<FrameLayout>(R.id.fl_bottom_list_dialog_bg).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                exit()
            }
        })
        // Deferred with post so measuredHeight holds the laid-out sheet height. The slide starts
        // one full height below the resting place (translationY = height) and ends at 0.
        requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).post {
            val oa = ObjectAnimator.ofFloat(
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog),
                "translationY",
                requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).measuredHeight.toFloat(),
                0f
            )
            oa.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    // The sheet is made visible only as the slide begins, while it is still offset
                    // below its resting place.
                    requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).visibility = View.VISIBLE
                }

            })
            oa.duration = duration
            oa.start()
        }
        // Back presses run the same animated exit as the cancel area and background.
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                exit()
            }
        })
    }

    /**
     * Slides the sheet from 0 down to its measured height. The fragment is finished only in
     * onAnimationEnd, after the sheet is out of view.
     */
    private fun exit() {
        if (isExiting) {
            return
        }
        isExiting = true
        val oa = ObjectAnimator.ofFloat(
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog),
            "translationY",
            0f,
            requireView().findViewById<LinearLayout>(R.id.ll_bottom_list_dialog).measuredHeight.toFloat()
        )
        oa.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                finishFragment()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        oa.duration = duration
        oa.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the back-key hook so back presses no longer reach exit once this fragment's
        // view is gone.
        removeOnBackKeyClickListener()
    }

    /**
     * Holds one row's text and the owning fragment, and reads the fragment's private isExiting,
     * onClick and duration.
     */
    private class ItemClickListener(private val text: String, private val fragment: BottomListDialogFragment) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            // Ignores taps once an exit has started, so only the first selection is reported.
            if (fragment.isExiting) {
                return
            }
            // Report the selection once the exit animation has had time to run
            ThreadUtils.runOnMainThreadDelayed({
                fragment.onClick(text)
            }, fragment.duration)
            // Called after scheduling the callback, so the selection arrives about duration ms
            // later, near the moment finishFragment runs.
            fragment.exit()
        }
    }

    /**
     * onClick is read only when the delayed callback runs, so the listener used is the one set at
     * that moment.
     */
    public fun setOnSelectedListener(onSelected: (String) -> (Unit)) {
        onClick=onSelected
    }
}
