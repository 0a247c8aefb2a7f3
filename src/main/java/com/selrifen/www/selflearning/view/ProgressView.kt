/*
 * Draws a circular progress indicator: a full ring in circleColor, an arc in progressColor
 * covering progress/max of it, and optionally the integer percentage as centered text. Styled
 * attributes are read once at construction. After that, each public property's setter stores the
 * value and calls postInvalidate, so any change schedules a redraw. One Paint is reconfigured in
 * turn for the ring, the arc and the text.
 */
package com.selrifen.www.selflearning.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import kotlin.math.min

class ProgressView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * Ring thickness in pixels; half of it is also subtracted from the radius so the stroke stays
     * inside the view.
     */
    var circleStrokeWidth

            : Int = 0
        set(value) {
            field = value
            postInvalidate()
        }
    /**
     * Shared by all drawing steps; onDraw sets its style and color before each one.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var progressColor
            : Int = Color.GREEN
        set(value) {
            field = value
            postInvalidate()
        }

    var circleColor
            : Int = Color.GRAY
        set(value) {
            field = value
            postInvalidate()
        }

    var progress
            : Int = 100
        set(value) {
            field = value
            postInvalidate()
        }

    var max
            : Int = 360
        set(value) {
            field = value
            postInvalidate()
        }

    var textSize
            : Int = 20
        set(value) {
            field = value
            postInvalidate()
        }

    var textColor
            : Int = Color.BLACK
        set(value) {
            field = value
            postInvalidate()
        }

    var showText
            : Boolean = true
        set(value) {
            field = value
            postInvalidate()
        }

    /**
     * When a context is present, these attribute defaults replace the property defaults above:
     * black colors, 12dp text, 2dp stroke, max 100 and progress 0. Each assignment goes through
     * its setter.
     */
    init {
        val array = context?.obtainStyledAttributes(attrs, R.styleable.ProgressView)
        if (array != null) {
            circleColor = array.getColor(R.styleable.ProgressView_circleColor, Color.BLACK)
            progressColor = array.getColor(R.styleable.ProgressView_progressColor, Color.BLACK)
            textColor = array.getColor(R.styleable.ProgressView_textColor, Color.BLACK)
            textSize = array.getDimensionPixelSize(R.styleable.ProgressView_textSize, DensityUtils.dp2px(context, 12F))
            circleStrokeWidth = array.getDimensionPixelSize(R.styleable.ProgressView_circleStrokeWidth, DensityUtils.dp2px(context, 2F))
            max = array.getInteger(R.styleable.ProgressView_max, 100)
            progress = array.getInteger(R.styleable.ProgressView_progress, 0)
        }
        array?.recycle()
    }

    private val rectF = RectF()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        //画圆圈
        paint.strokeWidth = circleStrokeWidth.toFloat()
        paint.style = Paint.Style.STROKE
        paint.color = circleColor
        // Example: a 200x100 view with stroke 10 gives 100/2 - 5 = 45; the stroke width is halved
        // with integer division.
        val radius = min(
            measuredWidth,
            measuredHeight
        ) / 2f - (circleStrokeWidth / 2)
        canvas?.drawCircle(
            measuredWidth / 2f, measuredHeight / 2f,
            radius, paint
        )


        //画进度条
        val sweepAngle =
            if (max > 0)  progress * 360f / max else 360f
        paint.color = progressColor
        // Same square as the ring's bounds, so the arc lies exactly over the circle.
        rectF[measuredWidth / 2f - radius, measuredHeight / 2f - radius, measuredWidth / 2f + radius] = measuredHeight / 2f + radius
        // Starts at 270 degrees (the top) with a negative sweep, so progress grows
        // counterclockwise; a max of 0 or less draws a full circle.
        canvas?.drawArc(rectF, 270f, -sweepAngle,
            false, paint)

        //画字体
        if(showText) {
            // Truncated integer percentage: progress 1 of max 3 shows 33%, and a max of 0 shows
            // 100%.
            val text = "${if (max != 0) progress * 100 / max else 100}%"
            paint.setTypeface(Typeface.DEFAULT)
            paint.style = Paint.Style.FILL
            paint.textSize = textSize.toFloat()
            paint.color = textColor
            val fontMetricsInt = paint.fontMetricsInt
            // Baseline that centers the text's top-to-bottom box: for height 100, top -20 and
            // bottom 5 it is (100 - 5 - 20)/2 + 20 = 57.5.
            val centerY = ((measuredHeight - fontMetricsInt.bottom + fontMetricsInt.top) / 2f - fontMetricsInt.top)
            paint.textAlign = Paint.Align.CENTER
            canvas?.drawText(text, measuredWidth/2f, centerY, paint)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
    }
}
