/*
 * Shows a share panel that slides up from the bottom and slides back down before the fragment
 * closes. The icon and the label of each target both store that target in resultData under
 * "target" and then call exit. The background, the cancel label and the back key call exit without
 * setting resultData. Every closing path ends in finishFragment, which runs only once the exit
 * animation has finished.
 */
package com.selrifen.www.selflearning.module.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_share.*

class ShareFragment : BaseFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters the back-key listener added in init, so a later back press no longer calls
        // exit once the views are gone.
        removeOnBackKeyClickListener()
    }

    // Int codes stored under the "target" key of resultData, one for each share target.
    companion object {
        //微信
        @JvmField
        val TARGET_WECHAT = 0
        //QQ
        @JvmField
        var TARGET_QQ = 1
        //朋友圈
        @JvmField
        var TARGET_TIMELINE = 2
    }

    override fun provideContentResId(): Int = R.layout.fragment_share

    private fun exit() {
        // Moves the panel down by its own height. For example, a 300 px panel goes from
        // translationY 0 to 300, which puts it fully below its resting place.
        val animator = ObjectAnimator.ofFloat(layout_share, "translationY", 0f, layout_share.measuredHeight.toFloat())
        animator.addListener(object :Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The fragment closes only after the slide has finished, so the panel is seen
                // leaving first.
                finishFragment()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        animator.duration = 200
        animator.start()
    }

    override fun init() {
        fl_share_bg.setOnClickListener(View.OnClickListener {
            exit()
        })
        // Posted so the animation runs after layout. Before layout, measuredHeight is 0, so the
        // slide-in would start and end in the same place.
        fl_share_bg.post(Runnable {
            val animator = ObjectAnimator.ofFloat(layout_share, "translationY", layout_share.measuredHeight.toFloat(), 0f)
            animator.addListener(object :Animator.AnimatorListener{
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {

                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                    // The panel is made visible only as the slide starts, from its offset below
                    // the resting place.
                    layout_share.visibility = View.VISIBLE
                }

            })
            animator.duration = 200
            animator.start()


        })
        //微信
        iv_share_weChat.setOnClickListener(View.OnClickListener {
            // A new Bundle on each tap replaces any earlier choice before exit closes the
            // fragment.
            resultData = Bundle()
            resultData?.putInt("target", TARGET_WECHAT)
            exit()
        })
        tv_share_weChat.setOnClickListener(View.OnClickListener {
            resultData = Bundle()
            resultData?.putInt("target", TARGET_WECHAT)
            exit()
        })
        //QQ
        iv_share_qq.setOnClickListener(View.OnClickListener {
            resultData = Bundle()
            resultData?.putInt("target", TARGET_QQ)
            exit()
        })
        tv_share_qq.setOnClickListener(View.OnClickListener {
            resultData = Bundle()
            resultData?.putInt("target", TARGET_QQ)
            exit()
        })
        //朋友圈
        iv_share_webChat_timeline.setOnClickListener(View.OnClickListener {
            resultData = Bundle()
            resultData?.putInt("target", TARGET_TIMELINE)
            exit()
        })
        tv_share_webChat_timeline.setOnClickListener(View.OnClickListener {
            resultData = Bundle()
            resultData?.putInt("target", TARGET_TIMELINE)
            exit()
        })
        //取消
        tv_share_cancel.setOnClickListener(View.OnClickListener {
            // Like the background tap, this leaves resultData as it is.
            exit()
        })

        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener{
            override fun onBackKeyClick() {
                exit()
            }

        })
    }

}
