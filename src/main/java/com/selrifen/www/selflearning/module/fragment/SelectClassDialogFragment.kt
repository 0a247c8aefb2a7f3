/*
 * Shows a panel that slides down from the top and lists class groups, each followed by its
 * classes. Picking a class updates the current class in UserClassRepository, sends a local
 * "changeClass" broadcast and closes the panel. init fills the adapter only after the current
 * class has loaded, and starts the slide-in once the layout has been measured. Item clicks, the
 * back key and taps on the background all go through exit. exit slides the panel out and calls
 * finishFragment when that animation ends.
 */
package com.selrifen.www.selflearning.module.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.ClassSelectAdapter
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.layout_select_class_dialog.*

class SelectClassDialogFragment : BaseFragment() {
    // Lets only the first close request start the slide-out animation, even when a click, the back
    // key and a background tap all arrive. onDestroyView sets it back to false.
    var isExiting = false

    override fun init() {
        val classList = arguments?.getParcelableArrayList<UserClass>("classList")
        rv_select_class_dialog.layoutManager = LinearLayoutManager(context)
        val adapter = ClassSelectAdapter()
        // Flat list: each class group followed by its classes
        val list = ArrayList<Any>()
        // Example: group A with classes a1 and a2, then group B with b1, becomes [A, a1, a2, B,
        // b1], so the adapter gets mixed types. If the "classList" argument is missing, the list
        // stays empty.
        classList?.forEach {
            list.add(it)
            list.addAll(it.classInfo)
        }
        adapter.setOnItemClickListener { data ->
            UserClassRepository.getInstance().updateCurrentClass(data.classId, data.className)
            activity?.run {
                // Sent after updateCurrentClass so receivers can react to the change.
                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("changeClass"))
            }
            exit()
        }
        rv_select_class_dialog.adapter = adapter
        // The list goes to the adapter only after the current class arrives, so the selected class
        // is marked on the first bind. Errors go to onError.
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    adapter.setSelectedClass(it)
                    adapter.setClassList(list)
                    adapter.notifyDataSetChanged()
                }, onError)
        // Posted so the panel has been measured first. Before layout, measuredHeight is 0.
        // Example: a 600px panel starts at translationY -600 and slides to 0 over 200 ms.
        rv_select_class_dialog.post {
            ObjectAnimator.ofFloat(ll_select_class_dialog,
                    "translationY", -ll_select_class_dialog.measuredHeight.toFloat(), 0f).apply {
                interpolator = LinearInterpolator()
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                        // The panel becomes visible only when the slide starts.
                        ll_select_class_dialog.visibility = View.VISIBLE
                    }

                })
                duration = 200
            }.start()
        }
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                exit()
            }

        })
        fl_select_class_bg.setOnClickListener {
            exit()
        }
    }

    override fun onDestroyView() {
        isExiting = false
        super.onDestroyView()
        // Removes the back-key listener added in init, so back presses no longer reach exit once
        // the view is gone.
        removeOnBackKeyClickListener()
    }

    fun exit() {
        if (isExiting) {
            return
        }
        isExiting = true
        // Runs the entry animation in reverse. finishFragment waits for its end, so the panel is
        // removed only after it has slid fully off screen.
        ObjectAnimator.ofFloat(ll_select_class_dialog, "translationY", 0f, -ll_select_class_dialog.measuredHeight.toFloat()).apply {
            addListener(object : Animator.AnimatorListener {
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
            duration = 200
        }.start()
    }

    override fun provideContentResId(): Int {
        return R.layout.layout_select_class_dialog
    }
}
