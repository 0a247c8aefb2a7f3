/*
 * Shows a panel that grows from zero to its measured size once laid out, and offers three entries
 * that each open ChapterActivity with a title and a task type and then shrink the panel away.
 * collapsePanel runs the reverse animation and calls finishFragment when it ends. The back key,
 * the close icon and the three entries all route through it, and the collapsing flag lets only the
 * first call run. The close icon only gets its listener after the grow finishes. The back-key
 * listener added in init is removed in onDestroyView.
 */
package com.selrifen.www.selflearning.module.task

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.task.self.ChapterActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

class NewTaskFragment : BaseFragment() {
    // Set by the first collapse, so a second back key or tap during the shrink starts no second
    // one. init clears it, as the same instance is shown again.
    private var collapsing = false

    override fun provideContentResId(): Int {
        return R.layout.fragment_new_task
    }

    override fun init() {
        collapsing = false
        val gradientBorderDrawable = GradientBorderDrawable()
        val cornerRadius = DensityUtils.dpToPxInt(context, 8f)
        val borderWidth = DensityUtils.dpToPx(context, 10f)
        // All four corners get the 8dp radius and all four edges are enabled, so the 10dp stroke,
        // running from a faint black startColor to a fully transparent endColor, surrounds each
        // entry on every side.
        gradientBorderDrawable.cornerRadii[0] = cornerRadius
        gradientBorderDrawable.cornerRadii[1] = cornerRadius
        gradientBorderDrawable.cornerRadii[2] = cornerRadius
        gradientBorderDrawable.cornerRadii[3] = cornerRadius
        gradientBorderDrawable.edgeEnabled[0] = true
        gradientBorderDrawable.edgeEnabled[1] = true
        gradientBorderDrawable.edgeEnabled[2] = true
        gradientBorderDrawable.edgeEnabled[3] = true
        gradientBorderDrawable.strokeWidth = borderWidth.toFloat()
        gradientBorderDrawable.startColor = Color.parseColor("#07000000")
        gradientBorderDrawable.endColor = Color.parseColor("#00000000")
        gradientBorderDrawable.solidColor = Color.WHITE
        // One drawable instance is shared by all three entries, so changing any of its properties
        // later changes all three backgrounds at once.
        requireView().findViewById<ConstraintLayout>(R.id.layout_new_practice).background = gradientBorderDrawable
        requireView().findViewById<ConstraintLayout>(R.id.layout_new_prep).background = gradientBorderDrawable
        requireView().findViewById<ConstraintLayout>(R.id.layout_new_not_learned).background = gradientBorderDrawable
        // Swallow clicks so they don't reach views behind the panel
        requireView().findViewById<FrameLayout>(R.id.fl_new_task).setOnClickListener { }
        val tvSoulSoothe = requireView().findViewById<TextView>(R.id.tv_soul_soothe)
        tvSoulSoothe.text = PreferenceStore.getInstance().getStringOrNull("soulSoothe")
        // Posting defers the size read until after the pending layout pass, so measuredWidth and
        // measuredHeight hold measured values rather than zero.
        requireView().findViewById<LinearLayout>(R.id.ll_new_task).post(object : Runnable{
            override fun run() {
                val fullWidth = requireView().findViewById<LinearLayout>(R.id.ll_new_task).measuredWidth
                val fullHeight = requireView().findViewById<LinearLayout>(R.id.ll_new_task).measuredHeight
                val animator = ValueAnimator.ofFloat(0f, 1f)
                animator.addUpdateListener {
                    // Each frame scales the full size by the animated fraction and truncates. With
                    // fullWidth 600 and value 0.5 the width is 300. The last frame sets the exact
                    // measured size as fixed pixels, replacing any match_parent or wrap_content
                    // from the layout. ValueAnimator's default accelerate-decelerate interpolator
                    // applies.
                    val newWidth = (fullWidth * (it.animatedValue as Float)).toInt()
                    val newHeight = (fullHeight * (it.animatedValue as Float)).toInt()
                    requireView().findViewById<LinearLayout>(R.id.ll_new_task).layoutParams.width = newWidth
                    requireView().findViewById<LinearLayout>(R.id.ll_new_task).layoutParams.height = newHeight
                    requireView().findViewById<LinearLayout>(R.id.ll_new_task).requestLayout()
                    requireView().findViewById<LinearLayout>(R.id.ll_new_task).invalidate()
                }
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        requireView().findViewById<LinearLayout>(R.id.ll_new_task).visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // The close icon is wired only once the grow completes, so tapping it
                        // mid-grow does nothing. The back key and the entries can still collapse
                        // the panel earlier.
                        requireView().findViewById<ImageView>(R.id.iv_new_task_close).setOnClickListener(object : View.OnClickListener{
                            override fun onClick(v: View?) {
                                collapsePanel()
                            }
                        })
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }
                })
                animator.duration = 200
                animator.start()
            }

        })
        // The back key collapses the panel with the shrink animation, and the fragment is finished
        // only when that animation ends.
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                collapsePanel()
            }
        })

        requireView().findViewById<ConstraintLayout>(R.id.layout_new_practice).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // The taskType codes are 0 for this entry, 2 for the next and 1 for the last,
                // which is not the order in which the entries appear. The activity is started
                // before the panel begins shrinking.
                val intent = Intent(context, ChapterActivity::class.java)
                intent.putExtra("title", "练习")
                intent.putExtra("taskType", 0)
                this@NewTaskFragment.startActivity(intent)
                collapsePanel()
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.layout_new_prep).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, ChapterActivity::class.java)
                intent.putExtra("title", "预习")
                intent.putExtra("taskType", 2)
                this@NewTaskFragment.startActivity(intent)
                collapsePanel()
            }
        })
        requireView().findViewById<ConstraintLayout>(R.id.layout_new_not_learned).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(context, ChapterActivity::class.java)
                intent.putExtra("title", "查缺补漏")
                intent.putExtra("taskType", 1)
                this@NewTaskFragment.startActivity(intent)
                collapsePanel()
            }
        })
    }

    /**
     * The start size comes from the last measure pass. After a full grow this is the panel's full
     * size. During the grow it is the partial size, so the shrink starts from wherever the panel
     * currently is and still ends at zero.
     */
    private fun collapsePanel() {
        if (collapsing) return
        collapsing = true
        val fullWidth = requireView().findViewById<LinearLayout>(R.id.ll_new_task).measuredWidth
        val fullHeight = requireView().findViewById<LinearLayout>(R.id.ll_new_task).measuredHeight
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.addUpdateListener {
            val newWidth = (fullWidth * (it.animatedValue as Float)).toInt()
            val newHeight = (fullHeight * (it.animatedValue as Float)).toInt()
            requireView().findViewById<LinearLayout>(R.id.ll_new_task).layoutParams.width = newWidth
            requireView().findViewById<LinearLayout>(R.id.ll_new_task).layoutParams.height = newHeight
            requireView().findViewById<LinearLayout>(R.id.ll_new_task).requestLayout()
            requireView().findViewById<LinearLayout>(R.id.ll_new_task).invalidate()
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // collapsing stays true after this point, and only the next init resets it.
                finishFragment()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationRepeat(animation: Animator) {

            }
        })
        animator.duration = 200
        animator.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the back-key listener here stops a later back press from reaching
        // collapsePanel. There, requireView would throw IllegalStateException because the view no
        // longer exists.
        removeOnBackKeyClickListener()
    }
}
