/*
 * Shows a loading screen where a counter climbs from 0 to 99 while a GIF read from the app's
 * assets plays; init also registers an empty back-key handler, which onDestroyView removes.
 */
package com.selrifen.www.selflearning.module.fragment

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.bumptech.glide.Glide
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_select_question_loading.*
import java.io.ByteArrayOutputStream

class SelectQuestionLoadingFragment : BaseFragment() {

    override fun init() {
        // Linear over 3000 ms, so the number rises about one step every 30 ms and stops at 99,
        // never 100.
        val animator = ValueAnimator.ofInt(0, 99)
        animator.apply {
            this.addUpdateListener {
                // The safe call makes an update that arrives after the view is gone do nothing.
                tv_loading_progress?.text = it.animatedValue.toString()
            }
            this.interpolator = LinearInterpolator()
            this.duration = 3000
            // Posting queues the start on the view's message loop instead of starting it inside
            // init.
            tv_loading_progress.post { start() }
        }
        val inputStream = context?.assets?.open("ic_select_question_loading.gif")
        inputStream?.let {
            val stream = ByteArrayOutputStream()
            val bytes = ByteArray(1024)
            var len = 0
            // Copies the asset in 1024-byte chunks until read returns a negative count at end of
            // stream; only len bytes of each chunk are written, so a short final read adds no
            // stale bytes.
            while (true) {
                len = it.read(bytes, 0, 1024)
                if (len < 0) {
                    break
                }
                stream.write(bytes, 0, len)
            }
            Glide.with(this).asGif().load(stream.toByteArray()).into(iv_select_question)
        }

        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        removeOnBackKeyClickListener()
    }

    override fun provideContentResId(): Int = R.layout.fragment_select_question_loading
}
