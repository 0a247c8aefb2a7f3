package com.selrifen.www.selflearning.view.chart

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * One column of a vertical bar chart: bars standing side by side on a horizontal axis, each as tall
 * as its fraction (0-1) of the space above the axis, with its value text on top; the label goes
 * under the axis, and a dotted line may close the column on the right.
 */
class VerticalBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var axisWidth = 1
    var axisBottomMargin = 40
    var axisColor = Color.GRAY
    var dottedLineWidth = 1
    var dottedLineColor = Color.LTGRAY
    var showDottedLine = true
    var textColor = Color.DKGRAY
    var textSize = 24
    var valueTextSize = 26
    var textMaxWidth = 100
    var barWidth = 20
    var isBarClickable = false

    private var text = ""
    private var bars: Array<Triple<Float, String, Int>> = arrayOf()
    private var onBarClick: (Int, Int) -> Unit = { _, _ -> }
    private val barRects = ArrayList<RectF>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    fun setText(text: String?) {
        this.text = text ?: ""
        invalidate()
    }

    /** Each bar: its height as a fraction of the full height, the text over it, its colour. */
    fun setBarData(bars: Array<Triple<Float, String, Int>>) {
        this.bars = bars
        invalidate()
    }

    /** Called with the top centre of the touched bar, in this view's coordinates. */
    fun setOnBarClickListener(listener: (Int, Int) -> Unit) {
        onBarClick = listener
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val axisY = height - paddingBottom - axisBottomMargin.toFloat()
        textPaint.textSize = valueTextSize.toFloat()
        val valueHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        val fullHeight = axisY - paddingTop - valueHeight

        // bars, centred as a group
        barRects.clear()
        val groupLeft = (width - bars.size * barWidth) / 2f
        bars.forEachIndexed { i, (fraction, value, color) ->
            val left = groupLeft + i * barWidth
            val top = axisY - fullHeight * fraction.coerceIn(0f, 1f)
            val rect = RectF(left, top, left + barWidth, axisY)
            barRects.add(rect)
            paint.style = Paint.Style.FILL
            paint.pathEffect = null
            paint.color = color
            canvas.drawRect(rect, paint)
            if (value.isNotEmpty()) {
                textPaint.color = color
                canvas.drawText(value, rect.centerX() - textPaint.measureText(value) / 2, top - textPaint.fontMetrics.descent, textPaint)
            }
        }

        // axis
        paint.style = Paint.Style.STROKE
        paint.color = axisColor
        paint.strokeWidth = axisWidth.toFloat()
        canvas.drawLine(0f, axisY, width.toFloat(), axisY, paint)

        // dotted line on the right edge
        if (showDottedLine) {
            paint.color = dottedLineColor
            paint.strokeWidth = dottedLineWidth.toFloat()
            paint.pathEffect = DashPathEffect(floatArrayOf(dottedLineWidth * 4f, dottedLineWidth * 4f), 0f)
            val x = width - dottedLineWidth / 2f
            canvas.drawLine(x, paddingTop.toFloat(), x, axisY, paint)
            paint.pathEffect = null
        }

        // label under the axis
        textPaint.textSize = textSize.toFloat()
        textPaint.color = textColor
        val label = TextUtils.ellipsize(text, textPaint, textMaxWidth.toFloat(), TextUtils.TruncateAt.END).toString()
        canvas.drawText(label, (width - textPaint.measureText(label)) / 2, axisY + axisWidth - textPaint.fontMetrics.ascent, textPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isBarClickable) return super.onTouchEvent(event)
        val hit = barRects.firstOrNull { it.contains(event.x, event.y) } ?: return super.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP) {
            onBarClick(hit.centerX().toInt(), hit.top.toInt())
        }
        return true
    }
}
