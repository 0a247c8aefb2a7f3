/*
 * Draws one bar row. Setters store a value and redraw; text size and bar width also ask for a new
 * layout, because the height depends on them. onMeasure takes any width offered and asks for twice
 * the larger of bar thickness and text height. onDraw lays the row out from left to right: a fixed
 * label column, a margin, the axis, then the grid up to the right padding. It draws the label, the
 * grid and the bar, then the axis over them.
 */
package com.selrifen.www.selflearning.view.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextUtils
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View

/**
 * One row of a horizontal bar chart: a label on the left, the vertical axis, columnCount grid
 * columns and a bar from the axis whose length is value percent (0-100) of the grid width, shaded
 * from startColor to endColor.
 */
class HorizontalBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var text = ""
    private var value = 0f
    private var textRightMargin = 10
    /**
     * The label column is this wide whatever the text, so rows stacked in a list keep their axes
     * lined up.
     */
    private var textMaxWidth = 100
    private var barWidth = 30
    private var axisWidth = 2
    private var gridLineWidth = 1
    /**
     * The setter keeps this at least 1, so onDraw never divides by zero.
     */
    private var columnCount = 5
    private var startColor = Color.GREEN
    private var endColor = Color.GREEN
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#666666"); textSize = 30f }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.LTGRAY }
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setText(text: String?) {
        this.text = text ?: ""
        requestLayout()
        invalidate()
    }

    /** A percent such as "45.5" or "45.5%"; anything else counts as 0. */
    fun setValue(value: String?) {
        // " 45.5% " becomes 45.5, "120" is clamped to 100, and "abc" or null becomes 0.
        this.value = value?.trim()?.removeSuffix("%")?.toFloatOrNull()?.coerceIn(0f, 100f) ?: 0f
        invalidate()
    }

    fun setTextRightMargin(px: Int) { textRightMargin = px; invalidate() }
    fun setTextSize(px: Int) { textPaint.textSize = px.toFloat(); requestLayout(); invalidate() }
    fun setTextMaxWidth(px: Int) { textMaxWidth = px; invalidate() }
    fun setBarWidth(px: Int) { barWidth = px; requestLayout(); invalidate() }
    fun setAxisWidth(px: Int) { axisWidth = px; invalidate() }
    fun setAxisColor(color: Int) { axisPaint.color = color; invalidate() }
    fun setGridLineWidth(px: Int) { gridLineWidth = px; invalidate() }
    fun setGridLineColor(color: Int) { gridPaint.color = color; invalidate() }
    fun setStartColor(color: Int) { startColor = color; invalidate() }
    fun setEndColor(color: Int) { endColor = color; invalidate() }
    fun setColumnCount(count: Int) { columnCount = Math.max(1, count); invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textHeight = (textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent).toInt()
        // With barWidth 30 and a text height of 35, it asks for 70 plus padding. resolveSize then
        // keeps an exact height and caps the request at an at-most limit.
        val wanted = Math.max(barWidth, textHeight) * 2 + paddingTop + paddingBottom
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
                resolveSize(wanted, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        // The axis stroke is centred here. With no padding, textMaxWidth 100, margin 10 and
        // axisWidth 2, axisX is 111.
        val axisX = paddingLeft + textMaxWidth + textRightMargin + axisWidth / 2f
        val right = (width - paddingRight).toFloat()

        // label, right-aligned before the axis and cut with "…" when too long
        val label = TextUtils.ellipsize(text, textPaint, textMaxWidth.toFloat(), TextUtils.TruncateAt.END).toString()
        // The font's ascent is negative, so this baseline puts the middle of the text on centerY.
        val baseline = centerY - (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2
        // The label's right end meets the end of the label column, so short labels sit right
        // against the margin.
        canvas.drawText(label, paddingLeft + textMaxWidth - textPaint.measureText(label), baseline, textPaint)

        // grid columns
        val gridWidth = right - axisX
        gridPaint.strokeWidth = gridLineWidth.toFloat()
        for (i in 1..columnCount) {
            val x = axisX + gridWidth * i / columnCount
            canvas.drawLine(x, paddingTop.toFloat(), x, (height - paddingBottom).toFloat(), gridPaint)
        }

        // bar
        val barEnd = axisX + gridWidth * value / 100f
        // A value of 0 draws no bar, and no gradient of zero length is built.
        if (barEnd > axisX) {
            // The gradient spans only the bar, so each bar runs the full startColor to endColor
            // whatever its length. It is rebuilt each draw because barEnd moves with the value.
            barPaint.shader = LinearGradient(axisX, 0f, barEnd, 0f, startColor, endColor, Shader.TileMode.CLAMP)
            canvas.drawRect(axisX, centerY - barWidth / 2f, barEnd, centerY + barWidth / 2f, barPaint)
        }

        // axis
        axisPaint.strokeWidth = axisWidth.toFloat()
        // The axis is drawn last, so it covers the bar's start and the ends of the grid lines.
        canvas.drawLine(axisX, paddingTop.toFloat(), axisX, (height - paddingBottom).toFloat(), axisPaint)
    }
}
