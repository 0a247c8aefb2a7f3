/*
 * Makes a WebView act as a nested-scrolling child, so that an enclosing nested-scrolling parent
 * can take part of each vertical drag and fling. onTouchEvent works on a shifted copy of each
 * event. On a move it offers the drag to the parent first, gives what is left to the WebView's own
 * touch handling, then reports any drag past the top back to the parent. On release the tracked
 * velocity starts a fling, which postOnAnimation steps frame by frame as non-touch nested
 * scrolling. All typed nested-scroll calls go through one lazily created helper, and results come
 * back in the shared mScrollConsumed and mScrollOffset arrays.
 */
package com.selrifen.www.selflearning.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.Interpolator
import android.webkit.WebView
import android.widget.OverScroller
import androidx.core.view.NestedScrollingChild2
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

class MyWebView : WebView, NestedScrollingChild2 {


    /**
     * Running total, in pixels, of how far the parent has shifted this view during the current
     * gesture. It is added to every event copy so that coordinates stay in one frame while the
     * view moves in its window.
     */
    private var mNestedOffsetY = 0f
    /**
     * Y of the previous touch event, so each move's dy is this minus the new y; a finger moving up
     * gives a positive dy.
     */
    private var mLastY: Int = 0
    private var mVelocityTracker: VelocityTracker? = null
    //嵌套滑动辅助类
    private var mScrollingChildHelper: NestedScrollingChildHelper? = null

    //父布局的滑动距离数组
    private val mScrollOffset = IntArray(2)

    //父布局已消耗的滑动距离数组
    private val mScrollConsumed = IntArray(2)

    //按下和抬起都是通过这个东西
    private var mScrollPointerId = MotionEvent.INVALID_POINTER_ID


    /**
     * Fling limits in pixels per second, scaled for screen density by ViewConfiguration and set
     * once in the constructor.
     */
    private val mMinFlingVelocity: Int
    private val mMaxFlingVelocity: Int


    //减速插值器
    private val sQuinticInterpolator = Interpolator { t ->
        val t1 = t - 1.0f
        // Computes (t - 1)^5 + 1, which runs from 0 at t = 0 to 1 at t = 1 and rises fast early.
        // For example, t = 0.5 gives 0.96875, so a fling covers most of its distance at the start
        // and then slows down.
        t1 * t1 * t1 * t1 * t1 + 1.0f
    }

    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs,0)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {

        // Sets the View-level flag; the helper keeps its own flag, which getScrollingChildHelper
        // enables separately.
        isNestedScrollingEnabled = true
        val configuration: ViewConfiguration = ViewConfiguration.get(context)
        mMinFlingVelocity = configuration.scaledMinimumFlingVelocity
        mMaxFlingVelocity = configuration.scaledMaximumFlingVelocity


    }

    /**
     * Creates and enables the helper on first use, so the overrides below work whatever is called
     * first; after that it never returns null, which their !! relies on.
     */
    private fun getScrollingChildHelper(): NestedScrollingChildHelper? {
        if (mScrollingChildHelper == null) {
            mScrollingChildHelper = NestedScrollingChildHelper(this)
            mScrollingChildHelper?.isNestedScrollingEnabled = true
        }
        return mScrollingChildHelper
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        //获取到按键按下的事件
        val action = event?.action
        //初始化速度监听的类
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain()
        }
        //复制一次事件对象
        val eventCopy = MotionEvent.obtain(event)
        //获取到y坐标
        val y = eventCopy?.y?.toInt()
        // Cleared on ACTION_DOWN before the shift below, so a new gesture starts unshifted; y was
        // read from the copy before any shift.
        if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0f
        }
        //矫正一下坐标，坐标加上父布局滑动的距离。
        eventCopy?.offsetLocation(0f, mNestedOffsetY)

        // Matches the raw action value, so only these four constants get extra work; ACTION_MOVE
        // returns inside its branch, the rest fall through to the final call.
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                mLastY = y ?: 0
                //初始化父布局滑动距离
                mNestedOffsetY = 0f
                //记录触摸点的id
                mScrollPointerId = eventCopy.getPointerId(0)
                mVelocityTracker?.addMovement(eventCopy)
            }
            MotionEvent.ACTION_MOVE -> {
                mVelocityTracker?.addMovement(eventCopy)
                //计算y方向的滑动距离
                var dy: Int = mLastY - (y ?: 0)
                // Page position before this move, used below to find how much of a downward drag
                // the page can take before reaching the top.
                val oldY = scrollY
                //开启一次滑动
                startNestedScroll(SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH)
                //父布局优先处理滑动
                if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset, ViewCompat.TYPE_TOUCH)) {
                    //减去父布局消耗的距离
                    dy -= mScrollConsumed[1]
                    //矫正event
                    eventCopy.offsetLocation(0f, mScrollOffset[1].toFloat())
                    //父布局的滑动距离
                    mNestedOffsetY += mScrollOffset[1]
                } else {
                    //不处理滑动，就根据自己的判断走。
                    mNestedOffsetY -= dy.toFloat()
                    // Traced from an offset of 0 with dy = 10: the offset becomes -10 and the copy
                    // is shifted down by a further 10.
                    eventCopy.offsetLocation(0f, -mNestedOffsetY)
                }

                // 滑动距离为0，不处理。or给子布局自己处理滑动
                val handled = if (dy != 0) {
                    // Only a non-zero remaining dy reaches the WebView; when the parent consumed
                    // the whole drag, the move counts as handled without scrolling the page.
                    super.onTouchEvent(eventCopy)
                } else true
                // Shifts the reference point by the parent's reported window offset, so the next
                // dy is measured relative to the moved view; for example, y = 500 with an offset
                // of -20 stores 520.
                mLastY = if (y != null) y - mScrollOffset[1] else 0
                //判断一下滑动距离
                if (dy < 0) {
                    //矫正一下坐标。
                    val newScrollY = Math.max(0, oldY + dy)
                    // Part of a downward drag that would pass the top. For example, oldY = 10 and
                    // dy = -30 give newScrollY = 0 and unconsumedY = -20, which goes to the parent
                    // as unconsumed.
                    val unconsumedY = dy - (newScrollY - oldY)
                    //给父布局传递滑动距离
                    if (dispatchNestedScroll(0, newScrollY - unconsumedY, 0, unconsumedY, mScrollOffset, ViewCompat.TYPE_TOUCH)) {
                        // When the parent moved this view, the copy, the running offset and mLastY
                        // shift by the same amount so later moves agree.
                        eventCopy.offsetLocation(0f, mScrollOffset[1].toFloat())
                        mNestedOffsetY += mScrollOffset[1]
                        mLastY -= mScrollOffset[1]
                    }
                }
                // 停止滑动
                stopNestedScroll(ViewCompat.TYPE_TOUCH)
                //回收event
                eventCopy.recycle()
                // A move returns here, so its copy is recycled once and never reaches the final
                // super call.
                return handled

            }

            MotionEvent.ACTION_UP -> {
                //将event加入到速度分析中
                mVelocityTracker?.addMovement(eventCopy)
                //计算当前的速度
                mVelocityTracker?.computeCurrentVelocity(1000, mMaxFlingVelocity.toFloat())
                //获取到y方向的速度
                val initialVelocityY = mVelocityTracker?.getYVelocity(mScrollPointerId)
                //方向取反
                val initialVelocity = -initialVelocityY!!
                // The tracker gives pixels per second capped at mMaxFlingVelocity. The sign is
                // flipped so that a finger moving up gives a positive velocity, like a positive
                // dy, and zero starts no fling.
                if (initialVelocity != 0f) {
                    fling(0, initialVelocity.toInt())
                }
                // 停止滑动
                stopNestedScroll(ViewCompat.TYPE_TOUCH)
            }
            // This is the no-argument stopNestedScroll inherited from the view, not the typed
            // helper override below.
            MotionEvent.ACTION_CANCEL -> stopNestedScroll()
        }
        // DOWN, UP, CANCEL and every other action reach the WebView as the shifted copy.
        return super.onTouchEvent(eventCopy)
    }

    /**
     * The scroller starts at 0, and lastX and lastY also start at 0, so each frame's dx and dy are
     * the distance travelled since the previous frame.
     */
    fun postOnAnimation(scroller: OverScroller) {
        ViewCompat.postOnAnimation(this, object : Runnable {
            //上一次滑动器的位置
            private var lastX: Int = 0
            private var lastY: Int = 0
            // Does nothing once computeScrollOffset returns false, and in that case it neither
            // reposts nor stops the nested scroll. Each delta goes to the parent first, and the
            // parent's consumption lands in mScrollConsumed, which the touch path also uses.
            override fun run() {
                //判断是否执行结束
                if (scroller.computeScrollOffset()) {
                    //父布局消耗的滑动距离
                    val parentConsumed = mScrollConsumed
                    //获取到滑动器中单前的位置
                    val currentX = scroller.currX
                    val currentY = scroller.currY
                    //x移动的距离
                    val dx = currentX - lastX
                    //y移动的距离
                    val dy = currentY - lastY
                    lastX = currentX
                    lastY = currentY
                    //父布局优先处理滑动
                    if (dispatchNestedPreScroll(dx, dy, parentConsumed, null, ViewCompat.TYPE_NON_TOUCH)) {
                        //父布局消耗的X和Y的滑动距离
                        val unConsumedX = parentConsumed[0]
                        val unConsumedY = parentConsumed[1]
                    }
                    //滑动后传递
                    dispatchNestedScroll(0, 0, 0, 0, null, ViewCompat.TYPE_NON_TOUCH)
                    //如果失败了，就重新绘制
                    if (!awakenScrollBars()) {
                        //重新绘制
                        this@MyWebView.invalidate()
                    }
                    // 如果滑动器里面的数据已经读取完毕，或者没有父布局处理滑动，取消滑动处理。
                    if (scroller.isFinished || !hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH)) {
                        // Ends the non-touch nested scroll that fling started.
                        stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
                    } else {
                        // Reposts this same Runnable, so lastX and lastY carry over to the next
                        // frame.
                        ViewCompat.postOnAnimation(this@MyWebView, this)
                    }
                }
            }
        })
    }

    /**
     * 触发滑动事件
     *
     * @param velocityX x轴的速度
     * @param velocityY y轴的速度
     * @return 是否进行了fling
     */
    private fun fling(velocityX: Int, velocityY: Int): Boolean {

        // Shadowed so that a Y speed below mMinFlingVelocity can be zeroed; because onTouchEvent
        // always passes 0 for X, fling then returns false.
        var velocityY = velocityY

        //速度小于mMinFlingVelocity时忽略
        if (Math.abs(velocityY) < mMinFlingVelocity) {
            velocityY = 0
        }
        //x、y的速度不都为0时才进行处理
        return if (velocityX != 0 || velocityY != 0) {
            //询问父布局是否对滑动事件进行了处理
            if (!dispatchNestedPreFling(velocityX.toFloat(), velocityY.toFloat())) {
                //把fling传递给父布局
                dispatchNestedFling(velocityX.toFloat(), velocityY.toFloat(), true)
                //开启非触摸类型的嵌套滑动
                startNestedScroll(SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_NON_TOUCH)
                //限制速度不超过mMaxFlingVelocity
                val maxVelocityX = Math.max(-mMaxFlingVelocity, Math.min(velocityX, mMaxFlingVelocity))
                // Bounds each velocity to [-mMaxFlingVelocity, mMaxFlingVelocity]; the tracker
                // already capped Y.
                val maxVelocityY = Math.max(-mMaxFlingVelocity, Math.min(velocityY, mMaxFlingVelocity))

                val scroller = OverScroller(context, sQuinticInterpolator)
                // Starts from the origin with unbounded limits, so positions are pure travel
                // distances and no edge stops the scroller.
                scroller.fling(0, 0, maxVelocityX, maxVelocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE)
                postOnAnimation(scroller)

                // True once the parent has declined the pre-fling. dispatchNestedPreFling and
                // dispatchNestedFling are not overridden here, so they use the inherited view
                // implementation rather than the helper.
                true
            } else {
                false
            }
        } else false

    }

    //子孙首先将自己的滑动距离传递给父布局
    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean {
        // The parent's consumed distance and this view's window shift come back through consumed
        // and offsetInWindow; with no parent of this type the call returns false.
        return getScrollingChildHelper()!!.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)

    }

    //子孙自己处理完掉落的事件，再次回传给父布局
    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int): Boolean {
        return getScrollingChildHelper()!!.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)

    }

    //判断是否存在父布局
    override fun hasNestedScrollingParent(type: Int): Boolean {
        return getScrollingChildHelper()!!.hasNestedScrollingParent(type)
    }


    //关闭嵌套
    override fun stopNestedScroll(type: Int) {
        getScrollingChildHelper()!!.stopNestedScroll(type)
    }


    override fun startNestedScroll(axes: Int, type: Int): Boolean {
        // Looks up the view parents for one that accepts the vertical axis. onTouchEvent starts
        // and stops this on every move, so each move is its own nested-scroll session.
        return getScrollingChildHelper()!!.startNestedScroll(axes, type)
    }

}
