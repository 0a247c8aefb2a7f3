/*
 * Shows a panel listing the user's classes, lets the user pick one and hands the choice back
 * through resultData. init builds the panel's background, wires up the list adapter and the close
 * handlers, starts loading the class list on an IO thread and then calls show. show slides the
 * panel up from below and registers a back-key handler. Every way out (picking a class, the close
 * icon, the backdrop, the back key) goes through exit, which slides the panel down and only then
 * calls finishFragment. onDestroyView removes the back-key listener and clears resultData.
 */
package com.selrifen.www.selflearning.module.main

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseActivity
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class SelectClassFragment : BaseFragment() {

    override fun provideContentResId(): Int {
        return R.layout.fragment_select_class
    }

    override fun init() {

        val bgDrawable = ShapeDrawable()
        val radius = DensityUtils.dp2pxF(context, 18f)
        // RoundRectShape takes eight outer radii as x/y pairs, starting at the top-left and going
        // clockwise, so the first four values round only the top two corners.
        bgDrawable.shape = RoundRectShape(floatArrayOf(radius,radius,radius,radius,0f,0f,0f,0f),null,null)
        val paint = bgDrawable.paint
        paint.color = Color.WHITE

        view!!.findViewById<FrameLayout>(R.id.fl_select_class).run {
            background = bgDrawable
        }

        view!!.findViewById<RecyclerView>(R.id.rv_school_list).run {
            layoutManager = LinearLayoutManager(context)
        }

        // A missing argument becomes an empty string, and the adapter receives that as its current
        // class id.
        val currentClassId = arguments?.getString("currentClassId").orEmpty()
        val adapter = SchoolListAdapter().apply { setCurrentClassId(currentClassId) }
        view!!.findViewById<RecyclerView>(R.id.rv_school_list).adapter = adapter
        // resultData is filled before exit is called, so className and classId are already set by
        // the time the close animation ends and finishFragment runs.
        adapter.setOnClassSelectedListener { classId, className ->
            resultData = Bundle()
            resultData?.putString("className", className)
            resultData?.putString("classId", classId)
            exit()
        }

        // The list is loaded off the main thread and delivered on it, because SchoolListUpdater
        // touches the adapter; errors go to the inherited onError. The subscription is held in
        // compositeDisposable.
        compositeDisposable += UserClassRepository.getInstance().getUserClassList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(SchoolListUpdater(adapter), onError)

        // The close icon and the backdrop close the panel without setting resultData.
        view!!.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            exit()
        }

        view!!.findViewById<FrameLayout>(R.id.fl_select_class_bg).setOnClickListener {
            exit()
        }


        show()
    }

    private fun show() {
        // Posting defers the read until after the pending layout pass, so measuredHeight holds the
        // panel's real height; if it were read earlier it could be 0, and the panel would not
        // slide.
        view!!.findViewById<FrameLayout>(R.id.fl_select_class).post {
            val animator = ObjectAnimator.ofFloat(view!!.findViewById<FrameLayout>(R.id.fl_select_class), "translationY",
                view!!.findViewById<FrameLayout>(R.id.fl_select_class).measuredHeight.toFloat() ,
                0f)
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {

                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                // Visibility is switched on as the slide begins, when the panel starts one full
                // height below its resting place.
                override fun onAnimationStart(animation: Animator?) {
                    view!!.findViewById<FrameLayout>(R.id.fl_select_class).run {
                        visibility = View.VISIBLE
                    }
                }

            })
            animator.duration = 200
            animator.start()
        }

        // The back key is routed through the same slide-down exit; the listener is removed again
        // in onDestroyView.
        addOnBackKeyClickListener(object : BaseActivity.OnBackKeyClickListener {
            override fun onBackKeyClick() {
                exit()
            }
        })
    }

    private fun exit() {
        // This is the show animation in reverse: it runs from the resting position to one full
        // panel height down.
        val animator =  ObjectAnimator.ofFloat(view!!.findViewById<FrameLayout>(R.id.fl_select_class), "translationY" , 0f,
            view!!.findViewById<FrameLayout>(R.id.fl_select_class).measuredHeight.toFloat())
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {

            }

            // finishFragment is called only here, so the fragment is not removed while the panel
            // is still sliding.
            override fun onAnimationEnd(animation: Animator?) {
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

    override fun onDestroyView() {
        super.onDestroyView()
        removeOnBackKeyClickListener()
        resultData = null
    }

    /**
     * Consumer for the class list stream: it replaces the adapter's data and calls
     * notifyDataSetChanged, so the whole list is redrawn.
     */
    private class SchoolListUpdater(private val adapter: SchoolListAdapter) : Consumer<ArrayList<UserClass>> {
        override fun accept(t: ArrayList<UserClass>) {
            adapter.setData(t)
            adapter.notifyDataSetChanged()
        }
    }
}
