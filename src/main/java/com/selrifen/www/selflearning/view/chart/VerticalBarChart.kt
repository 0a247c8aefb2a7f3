/*
 * Draws a vertical bar chart as a custom View. onSizeChanged applies the paint settings and
 * computes chartRectF, the plotting area, from the padding, the label widths and whether any x
 * label needs a second line. onDraw then reads that rectangle to draw the y axis with its labels
 * and grid lines, the x axis, the x labels (wrapped to at most two lines), and one rounded bar per
 * data entry. Paint and text settings, and changes to xAxisTexts, only take effect at the next
 * size change.
 */
package com.selrifen.www.selflearning.view.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.selrifen.www.selflearning.util.DensityUtils

/**
 * 竖向的柱状图
 */
class VerticalBarChart: View{
    /**
     * Each shorter constructor passes null attrs and then style 0 down the chain, so every path
     * ends at the three-argument View constructor.
     */
    constructor(context: Context?): this(context, null)
    constructor(context: Context?, attrs: AttributeSet?): this(context, attrs, 0)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    private var xAxisLength: Float = 0f // x轴绘制长度
    private var xTextMaxWidth: Float = 0f // x轴文字最大占用长度
    var textSize = 30f // 轴文字大小
    var textColor = Color.BLACK // 轴文字颜色
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG) // 轴文字画笔
    var yTextMaxWidth = 100f // y轴文字最大占用长度
    private val gridLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val axisLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    var textRightMargin = 10f // 轴文字右边距
    var textTopMargin = 10f // x轴文字顶边距
    var axisColor = Color.BLUE // 坐标轴颜色
    var axisWidth = 15f // 坐标轴线宽
    var gridLineColor = Color.BLACK
    var gridLineWidth = 2f // 网格线宽
    private val textBounds = Rect()
    private val path = Path()
    private val chartRectF = RectF()
    var barWidth = 50f
    var yAxisTexts = arrayListOf( "0", "100", "200", "300")
    /**
     * The number of labels sets the number of columns and their width (xStep). Each label is drawn
     * at the centre of its column.
     */
    var xAxisTexts = arrayListOf("首次就会案件第三方类库", "联席会的", "还是不会", "看视频了", "做里纳西")
    /**
     * Entry i goes with column i and is read by the keys color (a decimal Int string), value (text
     * drawn above the bar) and percent (a fraction of the top y tick). A missing color falls back
     * to white, and a missing percent falls back to 0.
     */
    var data = arrayListOf<HashMap<String, String>>()
    private val highLightColor = Color.parseColor("#cccccccc")

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        textPaint.textSize = textSize
        textPaint.color = textColor

        axisLinePaint.color = axisColor
        axisLinePaint.strokeWidth = axisWidth
        axisLinePaint.style = Paint.Style.STROKE

        gridLinePaint.color = gridLineColor
        gridLinePaint.strokeWidth = gridLineWidth
        gridLinePaint.style = Paint.Style.STROKE

        barPaint.style = Paint.Style.FILL

        // x轴绘制长度为总宽度-padding-y轴文字长度-轴文字边距
        xAxisLength = measuredWidth - paddingStart - paddingEnd - yTextMaxWidth - textRightMargin
        // The column width minus a 5dp gap. For example, xAxisLength 500 with 5 labels gives 100
        // minus 5dp. If the list is empty, the Float division gives infinity instead of throwing.
        xTextMaxWidth = xAxisLength/xAxisTexts.size-DensityUtils.dpToPx(context, 5f)

        // If any single label does not fit on one line, the space reserved below the axis is
        // doubled for every label.
        var textInOneLine = true
        for (xAxisText in xAxisTexts) {
            val measuredWidth = floatArrayOf(0f)
            val charsCnt = textPaint.breakText(xAxisText, true, xTextMaxWidth, measuredWidth)
            if (charsCnt < xAxisText.length) {
                textInOneLine = false
                break
            }
        }
        // ascent is negative, so this is the full height of one line of text.
        var xTextOneLineHeight = textPaint.fontMetrics.descent-textPaint.fontMetrics.ascent
        var xTextHeight = if (textInOneLine) xTextOneLineHeight else xTextOneLineHeight * 2 // x轴文字占用的高度

        // The axis stroke is centred on left, so the extra half stroke keeps it from overlapping
        // the y label column.
        chartRectF.left = paddingStart + yTextMaxWidth + textRightMargin + axisWidth/2
        chartRectF.right = measuredWidth.toFloat() - paddingEnd
        chartRectF.top = 0f
        // The x labels start half an axis width below bottom, so that half is kept clear too.
        chartRectF.bottom = measuredHeight - paddingBottom - xTextHeight - textTopMargin - axisWidth/2
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas == null) return
        // Dividing by size-0.5 leaves half a step above the top tick. For example, a height of 350
        // with 4 labels gives a step of 100, putting the ticks at 350, 250, 150 and 50 from the
        // top.
        var yStep = chartRectF.height()/(yAxisTexts.size-0.5f)
        // 绘制y轴
        canvas.drawLine(chartRectF.left, chartRectF.top, chartRectF.left, chartRectF.bottom + axisWidth/2, axisLinePaint)
        for (i in yAxisTexts.indices) { // 绘制y轴的文字和横向的网格线
            val yText = yAxisTexts[i]
            // Only the first character is measured, to find how far the glyph's vertical centre
            // sits from the baseline.
            textPaint.getTextBounds(yText, 0, 1, textBounds)
            val measureWidthArray = floatArrayOf(0f)
            // A label wider than yTextMaxWidth is cut to the characters that fit. The measured
            // width then right-aligns it so it ends at paddingStart+yTextMaxWidth.
            val charsCnt = textPaint.breakText(yText, true, yTextMaxWidth, measureWidthArray)
            /**
             * someLetterTop 文字边界的垂直中点，用于让文字与网格线居中对齐
             */
            val someLetterTop = (textBounds.bottom+textBounds.top)/2f
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(yText, 0, charsCnt, paddingStart+yTextMaxWidth-measureWidthArray[0],
                    chartRectF.bottom-yStep*i-someLetterTop, textPaint) // 这个文字的y是按照baseline来算的

            canvas.drawLine(chartRectF.left, yStep*(i+0.5f), chartRectF.right, yStep*(i+0.5f), gridLinePaint)
        }
        canvas.drawLine(chartRectF.left, chartRectF.bottom, chartRectF.right, chartRectF.bottom, axisLinePaint)

        var xStep = chartRectF.width() / xAxisTexts.size
        for (i in xAxisTexts.indices) {
            textPaint.textAlign = Paint.Align.CENTER
            val xText = xAxisTexts[i]
            val measureWidthArray = floatArrayOf(0f) //记录了测量出的文字宽度
             if (xText.isNotEmpty()) {
                 /**
                  * xTextFontHeight X轴文字的高度
                  */
                 var xTextFontHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
                 var offsetIndex = 0
                 var charsCnt: Int
                 // The first pass draws the whole label and stops if it fits. Otherwise each pass
                 // draws the next chunk that fits, and the second chunk goes one line lower. Any
                 // text beyond two lines is not drawn.
                 for (index in 0..1) {
                     // 最多只计算两行
                     charsCnt = textPaint.breakText(xText, offsetIndex, xText.length, true, xTextMaxWidth, measureWidthArray)
                     if (index <= 0 && charsCnt >= xText.length) {
                         // The baseline minus ascent puts the top of the text textTopMargin below
                         // the lower edge of the axis stroke.
                         canvas.drawText(xText, 0, charsCnt, chartRectF.left + xStep*(i+0.5f) , chartRectF.bottom+ axisWidth/2 + textTopMargin - textPaint.fontMetrics.ascent, textPaint) // 这个文字的y是按照baseline来算的
                         break
                     } else {
                         canvas.drawText(xText, offsetIndex, charsCnt+offsetIndex, chartRectF.left + xStep*(i+0.5f) , chartRectF.bottom + index*xTextFontHeight + axisWidth/2 + textTopMargin - textPaint.fontMetrics.ascent, textPaint)
                         offsetIndex += charsCnt
                     }
                 }
            }

            if (i < data.size) {
                try {
                    // If toInt or toFloat throws, the catch below skips this bar and its value
                    // text.
                    val color = data[i]["color"]?.toInt() ?: Color.WHITE
                    val text = data[i]["value"]
                    val percent = data[i]["percent"]?.toFloat() ?: 0f
                    // The span from the bottom tick to the top tick, scaled by percent. For
                    // example, 3 steps of 100 at 0.5 gives 150.
                    val height = (yAxisTexts.size - 1) * yStep * percent
                    path.reset()
                    // The bar starts at the inner edge of the x axis stroke.
                    path.moveTo(chartRectF.left + xStep*(i+0.5f) - barWidth / 2, chartRectF.bottom - axisWidth/2)
                    // A bar taller than the radius gets straight sides and a semicircular cap of
                    // diameter barWidth. The arc runs from -180° clockwise across the top, from
                    // the left side to the right side.
                    if (height > barWidth / 2) {
                        path.lineTo(chartRectF.left + xStep*(i+0.5f) - barWidth / 2, chartRectF.bottom - height + barWidth / 2)
                        path.arcTo(chartRectF.left + xStep*(i+0.5f) - barWidth / 2, chartRectF.bottom - height, chartRectF.left + xStep*(i+0.5f) + barWidth / 2, chartRectF.bottom - height + barWidth / 2*2, -180f, 180f, true)
                        path.lineTo(chartRectF.left + xStep*(i+0.5f) + barWidth/2, chartRectF.bottom - height + barWidth/2)
                        path.lineTo(chartRectF.left + xStep*(i+0.5f) + barWidth/2, chartRectF.bottom - axisWidth/2)
                        path.lineTo(chartRectF.left + xStep*(i+0.5f) - barWidth/2, chartRectF.bottom - axisWidth/2)
                    } else {
                        // A short bar becomes a dome: two relative quadratic curves rise to height
                        // and come back down across barWidth, and the line closes the base.
                        path.rQuadTo(0f, -height, barWidth / 2, -height)
                        path.rQuadTo(barWidth / 2, 0f, barWidth / 2, height)
                        path.rLineTo(-barWidth, 0f)
                    }
                    barPaint.color = color
                    canvas.drawPath(path, barPaint)
                    textPaint.textAlign = Paint.Align.CENTER
                    // The value text's baseline is 10px above the top of the bar.
                    canvas.drawText(text ?: "", chartRectF.left + xStep*(i+0.5f), chartRectF.bottom - height - 10f, textPaint)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }
}
