package com.selrifen.www.selflearning.view.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * A pie chart. Each slice is a map: "percent" (its share, 0-1), "color" (a colour int as text),
 * "name" and "value" (two lines of text drawn in the middle of the slice). Slices follow one
 * another clockwise from startAngle.
 */
class PieChartView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    var startAngle = 0f
    var textSize = 30f
    var textColor = Color.WHITE

    private var data: List<Map<String, String>> = emptyList()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val oval = RectF()

    fun setData(data: List<Map<String, String>>) {
        this.data = data
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val radius = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom) / 2f
        if (radius <= 0f) return
        val cx = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius)

        var angle = startAngle
        textPaint.textSize = textSize
        textPaint.color = textColor
        val lineHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        for (slice in data) {
            val sweep = 360f * (slice["percent"]?.toFloatOrNull() ?: 0f).coerceIn(0f, 1f)
            if (sweep <= 0f) continue
            paint.color = slice["color"]?.toIntOrNull() ?: Color.GRAY
            canvas.drawArc(oval, angle, sweep, true, paint)

            // texts at two thirds of the radius, in the middle of the slice
            val middle = Math.toRadians((angle + sweep / 2).toDouble())
            val tx = cx + (radius * 2 / 3 * Math.cos(middle)).toFloat()
            val ty = cy + (radius * 2 / 3 * Math.sin(middle)).toFloat()
            val lines = listOfNotNull(slice["name"], slice["value"]).filter { it.isNotEmpty() }
            var baseline = ty - lineHeight * lines.size / 2 - textPaint.fontMetrics.ascent
            for (line in lines) {
                canvas.drawText(line, tx - textPaint.measureText(line) / 2, baseline, textPaint)
                baseline += lineHeight
            }
            angle += sweep
        }
    }
}
