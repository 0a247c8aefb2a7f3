/*
 * Checks that MyWebView, after a quick upward drag, hands a fling on to its nested scrolling
 * parent as a run of non-touch pre-scroll steps that get smaller. Parent accepts every nested
 * scroll and records the dy of only the non-touch calls, so the drag itself is not counted.
 */
package com.selrifen.www.selflearning.view

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.NestedScrollingParent2
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MyWebViewTest {

    /** A nested scrolling parent that keeps the steps of a fling (non-touch scrolls) it is handed. */
    private class Parent(context: Context) : FrameLayout(context), NestedScrollingParent2 {
        val steps = ArrayList<Int>()
        override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int) = true
        override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {}
        override fun onStopNestedScroll(target: View, type: Int) {}
        override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {}
        override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
            // Type 1 is ViewCompat.TYPE_NON_TOUCH.
            if (type == 1) steps.add(dy)
        }
    }

    @Test
    fun aQuickDragFlingsTheParentInShrinkingSteps() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = Parent(activity)
        val web = MyWebView(activity)
        parent.addView(web)
        activity.setContentView(parent)
        ShadowLooper.idleMainLooper()
        val down = SystemClock.uptimeMillis()
        // A down and then moves at 0, 16, 32 and 48 ms from y 800 to 500: the finger goes up 100
        // pixels a frame, giving the velocity the fling starts from.
        listOf(800f, 700f, 600f, 500f).forEachIndexed { i, y ->
            web.onTouchEvent(MotionEvent.obtain(down, down + i * 16L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 100f, y, 0))
        }
        web.onTouchEvent(MotionEvent.obtain(down, down + 48L, MotionEvent.ACTION_UP, 100f, 500f, 0))
        // 300 steps of 16 ms advance the clock 4.8 seconds one frame at a time, so each animation
        // frame of the fling gets to run.
        repeat(300) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        assertTrue(parent.steps.toString(), parent.steps.size > 2)
        // each frame hands on the distance since the last one, so the steps shrink as the fling slows
        assertTrue(parent.steps.toString(), parent.steps.last() < parent.steps.first())
    }
}
