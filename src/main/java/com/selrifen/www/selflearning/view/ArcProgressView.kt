/*
 * Draws a circular progress gauge: a 270-degree translucent background arc, a brighter arc sized
 * by the current percent, the percent text in the centre and a title below it. onLayout computes
 * the radius and the arc rectangle that onDraw reads. setProgress turns progress and max into a
 * whole-number percent. startAnimator replays the fill from 0 to that percent, and while it runs,
 * showAnimator makes onDraw use tempPercent instead.
 */
package com.selrifen.www.selflearning.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.selrifen.www.selflearning.util.DensityUtils
import kotlin.math.min
import kotlin.math.sqrt

class ArcProgressView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, defStyleAttr) {
  constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context?) : this(context, null)

  /*
   * 代码 改属性
   */
  // 当前进度
  private var progress: Int = 0
  // 最大值
  private var max: Int = 0
  // 标题
  private var title: String = ""

  // 当前进度百分比
  private var percent = 0
  // 临时进度百分比
  private var tempPercent = 0
  // 是否正在绘制动画
  private var showAnimator = false

  // 半径
  private var radius = 0
  /**
   * One Paint is shared by every draw step, so each step sets the style, colour and size it needs.
   */
  private val paint = Paint()
  private val backgroundColor = Color.parseColor("#4DFFFFFF")
  private val progressColor = Color.parseColor("#80FFFFFF")

  private val rect = RectF()
  private val textBounds = Rect()

  private var strokeWidth = 0f
  private var progressTextSize = 0f

  init {
    strokeWidth = DensityUtils.dpToPxFloat(context, 7f)
    max = 100
    progressTextSize = DensityUtils.dpToPxFloat(context, 30f)
    title = ""
  }

  override fun onDraw(canvas: Canvas?) {
    super.onDraw(canvas)

    // Reset clears the fill style, text size and colour left over from the title drawing in the
    // previous frame.
    paint.reset()
    // 开启抗锯齿
    paint.isAntiAlias = true
    // 设置笔触类型，圆形笔触
    paint.strokeCap = Paint.Cap.ROUND
    // 设置绘制类型为空心
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = strokeWidth
    // 设置颜色
    paint.color = backgroundColor

    // 绘制背景圆弧
    canvas?.drawArc(rect, 135f, 360f - 90f, false, paint)

    paint.color = progressColor
    // Maps 0–100 onto the 270-degree sweep that starts at 135 degrees; for example, 50 gives a
    // 135-degree arc.
    val angle = 270f * (if (showAnimator) tempPercent else percent) / 100f
    // 绘制前景圆弧
    canvas?.drawArc(rect, 135f, angle, false, paint)

    // 设置绘制类型为实心
    paint.style = Paint.Style.FILL
    /* 绘制百分比
        1. 将百分比转换为对应的字符串
        2. 设置字体大小
        3. 获取测量字体的大小，存储在Rect范围
        4. 设置字体颜色
        5. 绘制文本
     */
    val text = "${if (showAnimator) tempPercent else percent}%"
    paint.textSize = progressTextSize
    paint.getTextBounds(text, 0, text.length, textBounds)
    paint.color = Color.WHITE
    // The baseline sits at half the view height plus half the text height, which roughly centres
    // the digits vertically.
    canvas?.drawText(text, (measuredWidth - textBounds.width()) / 2f, (measuredHeight + textBounds.height()) / 2f, paint)

    /* 绘制标题
        1. 设置标题字体大小
        2. 获取测量字体大小，存储在Rect范围
        3. 设置字体颜色
        4. 绘制文本
     */
    paint.textSize = DensityUtils.dpToPxFloat(context, 14f)
    paint.getTextBounds(title, 0, title.length, textBounds);
    paint.color = Color.WHITE;
    // Drops the title below centre by radius·√2/2, the depth of the arc's open ends at 45 degrees;
    // for example, a radius of 100 puts it about 71 px lower.
    canvas?.drawText(title, (measuredWidth - textBounds.width()) / 2f,
        measuredHeight / 2f + textBounds.height() / 2f + radius.toFloat() * sqrt(2.0).toFloat() / 2f, paint);
  }

  /**
   * The rect is inset by half the stroke so the stroke stays inside the square; for a 200×300 view
   * with a 7 px stroke, radius is 100 and left/right are 3.5 and 196.5.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    // 半径取视图宽高最小值的一半
    radius = min(measuredWidth, measuredHeight) / 2
    /* 矩形范围为视图中心减去半径，即左边的位置；
        1. 以左边位置 + strokeWidth / 2 为起始位置；
        2. 以中心 + 半径 - strokeWidth / 2 为结束位置
     */
    rect.set((measuredWidth / 2 - radius + strokeWidth / 2).toFloat(),
        (measuredHeight / 2 - radius + strokeWidth / 2).toFloat(),
        (measuredWidth / 2 + radius - strokeWidth / 2).toFloat(),
        (measuredHeight / 2 + radius - strokeWidth / 2).toFloat())
  }

  /**
   * Neither percent nor the drawing is updated here, so call this before setProgress.
   */
  fun setMax(max: Int) {
    this.max = max
  }

  fun setProgress(progress: Int) {
    this.progress = progress
    // Integer division truncates, so 1 of 3 gives 33. Progress above max gives 100, and a max of
    // zero or less gives 0 instead of dividing by zero.
    percent = when {
        max > 0 -> {
        if (progress <= max) {
          progress * 100 / max
        } else {
          100
        }
      }
      else -> 0
    }
    // postInvalidate lets this be called off the UI thread.
    postInvalidate()
  }

  fun setTitle(title: String) {
    this.title = title
    // 数据改变，重绘一下
    postInvalidate()
  }

  // 开启数据变化动画
  fun startAnimator() {
    // The animator always starts from 0 and reads percent only once, here.
    val valueAnimator = ValueAnimator.ofInt(0, percent)
    valueAnimator.duration = 1500;
    valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
      override fun onAnimationUpdate(animation: ValueAnimator?) {
        // The cast holds because ofInt yields Int values.
        tempPercent = animation?.animatedValue as Int
        invalidate()
      }
    })
    valueAnimator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {}
      override fun onAnimationEnd(animation: Animator?) {
        // No redraw is needed, because the final update already drew the end value.
        showAnimator = false
      }

      override fun onAnimationCancel(animation: Animator?) {}

      override fun onAnimationStart(animation: Animator?) {
        showAnimator = true
      }
    })
    valueAnimator.start()
  }
}
