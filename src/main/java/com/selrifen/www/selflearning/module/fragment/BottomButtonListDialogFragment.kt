/*
 * Shows a bottom panel of buttons, one per string in the "list" argument, above a cancel label
 * built from the "button" argument. After layout, the panel slides up from below, and its children
 * are clickable only once that slide ends. A button tap, the cancel label, a background tap or the
 * back key all lead to animateOut, which slides the panel down and then finishes the fragment. The
 * clicked and exiting flags make sure only one selection is delivered and only one exit runs. A
 * chosen button's text reaches the setOnSelectedListener callback about one slide-duration after
 * the tap.
 */
package com.selrifen.www.selflearning.module.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.text.SpannableString
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ThreadUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.CenteredImageSpan
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.layout_bottom_button_list_dialog_fragment.*
import java.util.concurrent.TimeUnit

class BottomButtonListDialogFragment : BaseFragment() {
  /**
   * Starts as a no-op and is replaced through setOnSelectedListener, so a tap before that call
   * reports nothing.
   */
  private var onSelected: (text: String) -> Unit = {}
  /**
   * Set by any button, cancel or background tap; once true, later button taps do nothing, so at
   * most one text is reported.
   */
  private var clicked: Boolean = false
  /**
   * Milliseconds used both for each slide and for the delay before onSelected runs.
   */
  private val duration = 150L
  private var exiting = false
  private fun animateOut() {
    // Only the first call slides out and finishes: a back press or tap during the slide would
    // otherwise pop the screen below too.
    if (exiting)
      return
    exiting = true
    // With the panel view gone there is nothing to animate, so the fragment finishes at once.
    if (ll_bottom_button_list_dialog == null) {
      finishFragment()
      return
    }
    // Slides from rest down by the panel's own height, e.g. a 300px panel moves from 0 to 300 over
    // 150ms.
    val animator = ObjectAnimator.ofFloat(ll_bottom_button_list_dialog, "translationY", 0f,
        ll_bottom_button_list_dialog.measuredHeight.toFloat())
    animator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationStart(animation: Animator?) {
        if (ll_bottom_button_list_dialog == null)
          return
        // Disables every child so nothing in the panel reacts to taps while it leaves.
        for (i in 0 until ll_bottom_button_list_dialog.childCount) {
          ll_bottom_button_list_dialog.getChildAt(i)
              .isClickable = false
        }
      }

      override fun onAnimationRepeat(animation: Animator?) {
      }

      // The fragment is removed only once the panel has fully slid out.
      override fun onAnimationEnd(animation: Animator?) {
        finishFragment()
      }

      override fun onAnimationCancel(animation: Animator?) {
      }
    })
    animator.setDuration(duration)

    animator.start()
  }


  override fun provideContentResId(): Int {
    return R.layout.layout_bottom_button_list_dialog_fragment
  }


  override fun init() {
    arguments?.let {
      val list = it.getStringArrayList("list")
      val button = it.getString("button")

      // Appends a space and a placeholder character, which the span set next replaces with the
      // arrow image; a default label is used when no "button" argument is given.
      val buttonSpan = SpannableString("${button ?: "取消"} x")
      val drawable = context?.getDrawable(R.mipmap.arrow_down_small_white)
      drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
      // The span covers only the final placeholder character.
      buttonSpan.setSpan(CenteredImageSpan(drawable), buttonSpan.length - 1, buttonSpan.length, 1)
      tv_bottom_button_list_dialog_cancel.text = buttonSpan
      for (text in list) {
        val button = TextView(context)
        button.setTextColor(resources.getColor(R.color.font_dark_black))
        button.text = text
        button.setBackgroundResource(R.drawable.bg_button_green_stork_green_corner_22)
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        button.gravity = Gravity.CENTER
        // throttleFirst keeps the first tap and drops repeats within 500ms.
        compositeDisposable += RxView.clicks(button)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              if (!clicked) {
                val message = "时候点击过$clicked"
                clicked = true
                // Delaying the callback by duration lets it run about when the exit slide ends.
                ThreadUtils.runOnMainThreadDelayed(Runnable { onSelected(text) }, duration)
                animateOut()
              }
            }, {})
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 44f))
        params.bottomMargin = DensityUtils.dp2px(context, 15f)
        params.marginStart = DensityUtils.dp2px(context, 16f)
        params.marginEnd = DensityUtils.dp2px(context, 16f)
        // Inserting at childCount - 1 keeps the layout's last child below every generated button,
        // while the buttons keep list order.
        ll_bottom_button_list_dialog.addView(button, ll_bottom_button_list_dialog.childCount - 1, params)

      }
    }

    UiHelper.setRippleBackground(tv_bottom_button_list_dialog_cancel,
        resources.getColor(R.color.button_green),
        DensityUtils.dp2pxFloat(context, 22f),
        true
    )
    // Cancel marks clicked so a pending button tap is ignored, and it never calls onSelected.
    tv_bottom_button_list_dialog_cancel.setOnClickListener {
      clicked = true
      animateOut()
    }

    fl_bottom_button_list_dialog_bg.setOnClickListener {
      clicked = true
      animateOut()
    }


    // Posting waits for layout so measuredHeight is known; run earlier, it would be 0 and the
    // panel would not slide.
    ll_bottom_button_list_dialog.post(object : Runnable {
      override fun run() {
        if (ll_bottom_button_list_dialog == null)
          return
        val animator = ObjectAnimator.ofFloat(ll_bottom_button_list_dialog, "translationY",
            ll_bottom_button_list_dialog.measuredHeight.toFloat(), 0f)
        animator.addListener(object : Animator.AnimatorListener {
          override fun onAnimationStart(animation: Animator?) {
            if (ll_bottom_button_list_dialog == null)
              return
            // The panel is shown only once it has been moved below by its height, so it appears by
            // sliding in.
            ll_bottom_button_list_dialog.visibility = View.VISIBLE
            for (i in 0 until ll_bottom_button_list_dialog.childCount) {
              ll_bottom_button_list_dialog.getChildAt(i)
                  .isClickable = false
            }
          }

          override fun onAnimationRepeat(animation: Animator?) {
          }

          override fun onAnimationEnd(animation: Animator?) {
            if (ll_bottom_button_list_dialog == null)
              return
            // Children become clickable only after the entry slide completes.
            for (i in 0 until ll_bottom_button_list_dialog.childCount) {
              ll_bottom_button_list_dialog.getChildAt(i)
                  .isClickable = true
            }
          }

          override fun onAnimationCancel(animation: Animator?) {
          }
        })
        animator.setDuration(duration)

        animator.start()
      }
    })

    // The back key takes the same exit path without reporting a selection.
    addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
      override fun onBackKeyClick() {
        animateOut()
      }
    })
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Unregisters the back-key listener together with the view.
    removeOnBackKeyClickListener()
  }

  fun setOnSelectedListener(onSelected: (text: String) -> Unit) {
    this.onSelected = onSelected
  }
}
