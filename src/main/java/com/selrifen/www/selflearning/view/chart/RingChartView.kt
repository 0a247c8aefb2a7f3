/*
 * Draws a ring chart from a list of string maps whose "name", "value" and "color" entries give
 * each slice's label, weight and color, and sizes each slice as value / total of 360 degrees.
 * onDraw fills each slice as a closed path between the outer and inner circles, then adds in-ring
 * percentages, outside labels with a dot and leader line, divider lines and a centered total, each
 * switched by its own flag. In side mode (atSide with showOutDesc), calculateBottom runs first on
 * every draw and fills allBottomList with one vertical slot per item, so labels stack along the
 * left and right edges; onDraw reads those slots by data index. atSide and couldTouchRotate
 * exclude each other. When rotation is on, a press held for 500 ms lets MyHandler arm it, and each
 * later move adds the clockwise angle swept around the center to rotateAngle and redraws.
 */
package com.selrifen.www.selflearning.view.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Message
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.annotation.ColorInt
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.floatPercentage
import com.selrifen.www.selflearning.util.formatThousands
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class RingChartView(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
    View(context, attrs, defStyleAttr) {

    /**
     * Both shorter constructors pass a defStyleAttr of 0 to the main one, and the two-argument one
     * also serves inflation from XML.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context?) : this(context, null)

    /**
     * Degrees in canvas convention: 0 points to 3 o'clock and positive angles turn clockwise
     * because y grows downward, so -90 is 12 o'clock.
     */
    private var startAngle_ = 0f

    /**
     * The center total is drawn only when this is true, total is not negative and totalTextSize is
     * above zero.
     */
    var showCenterTotalNum = false
    var totalDescTextSize = 0f
    var totalTextSize = 0f
    /**
     * Running text bottoms used while placing side labels: the right column starts at 0 and moves
     * down, the left starts at measuredHeight and moves up. calculateBottom and onDraw both reset
     * them.
     */
    private var rightLastTextBottom = 0f
    private var leftLastTextBottom = 0f

    /**
     * Both radii are in pixels and measured from the view center; slices fill the band between
     * them.
     */
    var inRadius = 0f //圆环内环
    var outRadius = 0f //圆环外环
    /**
     * Every slice angle and percentage divides by this, and it is not summed from data, so the
     * ring closes only when it equals the sum of the values. At 0 onDraw returns before drawing
     * anything.
     */
    var total = 0f //占比总数
    var textSizeInRing = 0f // 圆环内文字大小
    var showPercentInRing = false // 圆环内文字
    var showOutDesc = false //圆环外文字
    var outTextSize = 0f // 圆环外文字大小
    var outTextColor = Color.BLACK //圆环外文字颜色
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Added to startAngle on every draw. It is kept within (-360, 360) by the modulo in
     * onTouchEvent and cleared by onSizeChanged and resetRotate.
     */
    private var rotateAngle = 0f // 旋转的角度
    /**
     * Set by MyHandler once a press has been held long enough; until then ACTION_MOVE only checks
     * whether the finger strayed.
     */
    private var startRotate = false // 是否开始旋转

    /**
     * Start angle of the next slice while onDraw walks the data; it is reset to startAngle +
     * rotateAngle on each draw.
     */
    private var lastAngle = -90f
    private val rectF = RectF()
    private val outRectF = RectF()
    private val inRectF = RectF()
    private val piePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textInRingPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outPointPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Holds a (start, sweep) pair for each drawn slice, so the divider loop reads angles at
     * index*2 and index*2+1.
     */
    private val angleList = ArrayList<Float>()
    private val bounds = Rect()
    var dividerWidth = DensityUtils.dp2pxF(context, 1f)
    @ColorInt
    var dividerColor = Color.BLACK
    /**
     * onDraw overwrites this with 6dp on each draw, so the 20f initial value is only seen by a
     * calculateBottom run before the first draw.
     */
    private var pointMargin = 20f
    /**
     * Dot radius in pixels; dot centers sit at outRadius + pointMargin + pointRadius from the
     * center, so the dot's edge stays pointMargin clear of the ring.
     */
    var pointRadius = 10f
    private val path = Path()
    /**
     * Full length of the radial leader segment; getShortLineScale shrinks it to between about 23%
     * and 90% depending on direction.
     */
    private val baseShortLineWidth: Float = DensityUtils.dp2pxF(context, 28f)

    /**
     * Setting this only stores the value and doesn't trigger a redraw by itself.
     */
    var startAngle: Float
        get() = startAngle_
        set(value) {
            startAngle_ = value
        }

    private val arcPath = Path()

    var totalDesc = ""

    private var atSide_ = false //是否是侧面

    /**
     * Turning side mode on also turns touch rotation off, because side labels are placed for fixed
     * angles starting at the top.
     */
    var atSide: Boolean
        get() = atSide_
        set(value) {
            if (value) {
                couldTouchRotate = false
            }
            atSide_ = value
        }

    private var couldTouchRotate_ = false //是否能够响应滑动
    /**
     * Turning rotation on clears atSide. atSide's setter changes couldTouchRotate only when given
     * true, so this doesn't loop back.
     */
    var couldTouchRotate: Boolean
        get() = couldTouchRotate_
        set(value) {
            if (value) {
                atSide = false
            }
            couldTouchRotate_ = value
        }

    /**
     * 设置占比数据
     */
    var data = ArrayList<Map<String, String>>()
        set(value) {
            // In side mode the start is forced to 12 o'clock so that right-hand items come first
            // in data order, which is the order allBottomList is built in. atSide has to be set
            // before data for this reset to happen.
            if (atSide) {
                startAngle = -90f // 竖状模式，默认顶部开始
            }
            field = value
        }

    /**
     * x 是否在圆环中心的左侧
     */
    private fun inRingLeft(x: Int): Boolean {
        // x exactly at the center counts as right: with width 400, x = 199 is left and x = 200 is
        // not.
        return measuredWidth / 2 > x
    }

    private val metrics: Paint.FontMetrics = Paint.FontMetrics()
    /**
     * Filled by calculateBottom; entries are inserted at index 0, so each side list is in reverse
     * order of encounter.
     */
    private val rightBottomList = ArrayList<Float>()
    private val allBottomList = ArrayList<Float>()
    private val leftBottomList = ArrayList<Float>()
    private val handler: MyHandler =
        MyHandler(this)

    /**
     * Holds the view through a WeakReference so a delayed message still queued cannot keep a
     * discarded view reachable. The no-argument Handler binds to the looper of the thread that
     * creates the view.
     */
    class MyHandler(ringChartView: RingChartView) : Handler() {
        private val weakReference = WeakReference(ringChartView)

        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // If the view has already been collected the message does nothing. Otherwise it arms
            // rotation and asks the parent not to intercept, so later moves of the same drag reach
            // this view.
            weakReference.get()?.let {
                it.startRotate = true
                it.parent.requestDisallowInterceptTouchEvent(true)
            }
        }
    }


    // 计算底部
    private fun calculateBottom() {
        // Computes side-mode label slots. Each item's mid-angle picks a side and maps linearly to
        // a slot index, which gives a target bottom. Targets are pushed apart so blocks don't
        // overlap, then two passes tidy each column and merge both into allBottomList. Zero-value
        // items reuse the current running bottom.
        leftBottomList.clear()
        rightBottomList.clear()
        allBottomList.clear()
        // With a zero or negative total no slots are built, so allBottomList stays empty.
        if (total > 0) {

            rightLastTextBottom = 0f
            leftLastTextBottom = measuredHeight.toFloat()
            // 文字内部间距
            val txtInnerMargin = DensityUtils.dp2pxF(context, 4f)
            // 每个文字之间固定间隔的高度
            val height = DensityUtils.dp2pxF(context, 10f)
            var currentAngle = startAngle

            // spaceHeight is the gap between label blocks and is computed once, from the first
            // item's block height.
            var spaceHeight = 0f
            var txtItemBlockHeight = 0f // 两行字组合叠加的高度

            for (itemData in data) {

                val label = itemData["name"]
                val value = itemData["value"]?.toFloat() ?: 0f
                val angle = 360f * value / total

                // Only side mode with outside labels needs slots. currentAngle still advances for
                // every item below so later mid-angles stay correct.
                if (showOutDesc && atSide) {
                    // x of the item's dot; it alone decides which column the label goes to,
                    // matching the test in onDraw.
                    val startX =
                        measuredWidth / 2f + cos(Math.PI.toFloat() * (currentAngle + angle / 2) / 180) * (pointMargin + pointRadius + outRadius)


                    outTextPaint.textSize = outTextSize
                    outTextPaint.getTextBounds(label, 0, label?.length ?: 0, bounds)

                    val percent = value * 100 / total
                    val percentText = percent.floatPercentage(1)

                    // 两行字组合叠加的高度
                    txtItemBlockHeight =
                        bounds.height() * 2 + txtInnerMargin * 2 + DensityUtils.dp2px(
                            context,
                            1f
                        )


                    // 每个文字之间间隔的距离
                    if (spaceHeight == 0f) {
                        // Spreads the leftover height over the gaps. Example: height 700, gap h
                        // 30, 5 items, block 100 gives (700 - 30 - 4 * 130) / 3 = 50 per gap.
                        spaceHeight =
                            (measuredHeight - height - (data.size - 1) *
                                    (txtItemBlockHeight + height)) / (data.size - 2)
                    }
                    // Right column: slots run top to bottom as the mid-angle goes from -90 to 90.
                    if (!inRingLeft(startX.toInt())) { // 右侧
                        // 判断角度，用于计算坐标
                        val index = (currentAngle + angle / 2 + 90) * (data.size - 1) / 180
                        val newBottom = (txtItemBlockHeight + height) * index + (index - 1) *
                                spaceHeight + height

                        // A zero-value item takes the current running bottom without moving it, so
                        // it shares a slot with the previous label.
                        if (value == 0f) { // 如果占比为0，文字放置到最上方
                            rightBottomList.add(0, rightLastTextBottom)
                        } else {
                            var tempTxtBottom = newBottom
                            // 如果新的坐标小于上次文件的位置，则直接放到上次文字底部 + 间隔高度
                            if (tempTxtBottom <= rightLastTextBottom + height) {
                                tempTxtBottom =
                                    if (rightLastTextBottom == 0f) txtItemBlockHeight +
                                            height else
                                    // 如果不是第一个文字
                                        rightLastTextBottom + height +
                                                txtItemBlockHeight +
                                                spaceHeight
                            } else {
                                tempTxtBottom += bounds.height() + txtInnerMargin
                            }
                            // 更新坐标
                            rightLastTextBottom = tempTxtBottom + bounds.height() +
                                    txtInnerMargin + DensityUtils.dp2px(context, 1f)
                            rightBottomList.add(0, rightLastTextBottom)
                        }

                    } else { // 左侧
                        // 判断角度，用于计算坐标
                        val midAngle = (currentAngle + angle / 2 + 360) % 360

                        // 90 maps to index 0 and 270 to n - 1, and the result is measured up from
                        // the bottom, so the left column fills upward.
                        val index = (midAngle - 90) * (data.size - 1) / 180 // 左侧统一
                        val newBottom = (txtItemBlockHeight + height) * index + (index - 1) *
                                spaceHeight + height

                        if (value == 0f) { // 如果占比为0，文字放置到最上方
                            leftBottomList.add(0, leftLastTextBottom)
                        } else {
                            // 用全部高 - 新坐标 - 额外的高度，得到最终坐标
                            var tempTxtBottom = (measuredHeight - newBottom)
                            // 如果新的坐标大于上次的位置，则直接放到上次文字的顶部 - 间隔高度
                            if (tempTxtBottom >= leftLastTextBottom - txtItemBlockHeight) {
                                tempTxtBottom =
                                    if (leftLastTextBottom == measuredHeight.toFloat()) {
                                        leftLastTextBottom - txtItemBlockHeight - height
                                    } else {
                                        // 如果不是第一个文字
                                        leftLastTextBottom - txtItemBlockHeight -
                                                height - spaceHeight
                                    }
                            } else {
                                tempTxtBottom -= bounds.height() + txtInnerMargin
                            }
                            leftLastTextBottom = tempTxtBottom + bounds.height() +
                                    txtInnerMargin + DensityUtils.dp2px(context, 1f)
                            leftBottomList.add(0, leftLastTextBottom)
                        }
                    }
                }
                currentAngle += angle
            }

            // Left pass: walks the reversed list top to bottom and forces each distinct bottom to
            // be at least one block plus gap below the one before. A first entry that is too close
            // to the top becomes sumHeight. Equal bottoms from zero-value items are left as they
            // are.
            var lastBottom = 0f
            val sumHeight = txtItemBlockHeight + height
            for (i in leftBottomList.indices) {
                val bottom = leftBottomList[i]
                if (bottom != lastBottom) {
                    if (bottom - txtItemBlockHeight - height < lastBottom) {
                        if (i == 0) {
                            leftBottomList[0] = sumHeight
                        } else {
                            leftBottomList[i] = lastBottom + sumHeight
                        }
                    }
                    lastBottom = leftBottomList[i]
                }
                // Prepending undoes the list's reversal, so allBottomList ends up with left items
                // in data order.
                allBottomList.add(0, lastBottom)
            }

            // Right pass: walks bottom to top and keeps each distinct bottom at least sumHeight
            // above the previous one. A first entry is capped at measuredHeight - height.
            lastBottom = measuredHeight + txtItemBlockHeight
            for (i in rightBottomList.indices) {
                val bottom = rightBottomList[i]
                if (bottom != lastBottom) {
                    // 最大最小判定
                    if (bottom > lastBottom - txtItemBlockHeight - height) {
                        if (i == 0) {
                            // 右边固定添加最后一个
                            rightBottomList[0] = measuredHeight - height
                        } else {
                            rightBottomList[i] = lastBottom - sumHeight
                        }
                    }
                    lastBottom = rightBottomList[i]
                }
                // Prepended in front of the left entries, giving right items in data order
                // followed by left items. This matches data index j in onDraw when all right-side
                // items come before the left ones.
                allBottomList.add(0, lastBottom)
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 计算出所有均匀的坐标

        if (showOutDesc && atSide) { // 如果是竖直模式，需要提前计算出所有项的坐标
            // Recomputed on every draw, before the slice loop, because the side labels below read
            // allBottomList by data index.
            calculateBottom()
        }
        var currentAngle = startAngle

        val textInnerMargin = DensityUtils.dp2pxF(context, 4f)
        val standardPadding = DensityUtils.dp2pxF(context, 4f)
        val overLapPadding = DensityUtils.dp2pxF(context, 10f)
        rightLastTextBottom = 0f
        leftLastTextBottom = measuredHeight.toFloat()
        // Slices are drawn from the stored start angle plus whatever touch rotation has built up.
        currentAngle += rotateAngle
        piePaint.style = Paint.Style.FILL
        piePaint.strokeWidth = 1f

        // Squares centered in the view with the outer and inner radii; arcTo needs them to trace
        // the two edges of each slice.
        outRectF.set(
            measuredWidth / 2f - outRadius, measuredHeight / 2f - outRadius,
            measuredWidth / 2f + outRadius, measuredHeight / 2f + outRadius
        )
        inRectF.set(
            measuredWidth / 2f - inRadius, measuredHeight / 2f - inRadius,
            measuredWidth / 2f + inRadius, measuredHeight / 2f + inRadius
        )


        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL_AND_STROKE
        dividerPaint.strokeWidth = dividerWidth

        //内部圆圈颜色
        innerCirclePaint.color = Color.WHITE

        //内部圆文字颜色
        textInRingPaint.color = Color.WHITE
        textInRingPaint.textAlign = Paint.Align.CENTER
        textInRingPaint.textSize = textSizeInRing

        //外部描述文字颜色
        outTextPaint.color = outTextColor

        pointMargin = DensityUtils.dp2pxF(context, 6f)
        // Counts the slices actually drawn; dividers appear only when there are at least two.
        var i = 0
        // The early return also skips the center total, even though its own check allows a total
        // of 0.
        if (total == 0f) {
            return
        }
        lastAngle = currentAngle
        angleList.clear()

        // Any exception in the slice, label or divider code is printed and ends the loop, for
        // example a "value" or "color" string that doesn't parse. The center total below is still
        // drawn.
        try {
            val n = data.size
            var j = 0
            var textBlockHeight = 0f
            while (j < n) {


                val map = data[j]
                val label = map["name"]
                val value = map["value"]?.toFloat() ?: 0f

                // A zero-value item draws nothing and adds nothing to angleList, but j still
                // advances so allBottomList stays indexed by data position.
                if (value == 0f) {
                    j++
                    continue
                }

                // "color" has to be the decimal text of an ARGB Int, such as the string form of
                // Color.RED. If it is missing the theme's colorPrimary is used.
                val cl = map["color"]?.toInt() ?: resources.getColor(R.color.colorPrimary)
                i++

                piePaint.color = cl
                // For example, a value of 25 out of a total of 100 gives 90 degrees.
                val sweepAngle = value * 360 / total
                angleList.add(lastAngle)
                angleList.add(sweepAngle)
                // A path that starts and ends at the same angle would collapse, so a single full
                // slice is drawn as a stroked circle instead. The stroke's center line sits at (in
                // + out) / 2 and its width is out - in; with in 60 and out 100 that is radius 80
                // and width 40, which covers 60 to 100.
                if (sweepAngle == 360f) { // 如果占比只有一个，那么变成空心圆
                    // 边框矩形
                    rectF.set(
                        measuredWidth / 2f - outRadius + (outRadius - inRadius) / 2,
                        measuredHeight / 2f - outRadius + (outRadius - inRadius) / 2,
                        measuredWidth / 2f + outRadius - (outRadius - inRadius) / 2,
                        measuredHeight / 2f + outRadius - (outRadius - inRadius) / 2
                    )

                    piePaint.style = Paint.Style.STROKE
                    piePaint.strokeWidth = outRadius - inRadius // 以中间线作为半径

                    canvas?.drawArc(rectF, lastAngle, sweepAngle, false, piePaint)
                } else {
                    piePaint.style = Paint.Style.FILL
                    piePaint.strokeWidth = 1f

                    // The filled slice runs from the inner start point out to the outer start,
                    // clockwise along the outer arc, in to the inner end point, then back along
                    // the inner arc with a negative sweep, closing the band.
                    val startX = measuredWidth / 2f + cos(lastAngle * Math.PI.toFloat() / 180) *
                            inRadius
                    val startY = measuredHeight / 2f + sin(lastAngle * Math.PI.toFloat() / 180) *
                            inRadius
                    val startX2 =
                        measuredWidth / 2f + cos(lastAngle * Math.PI.toFloat() / 180) * outRadius
                    val startY2 =
                        measuredHeight / 2f + sin(lastAngle * Math.PI.toFloat() / 180) * outRadius
                    val endX = measuredWidth / 2f +
                            cos((lastAngle + sweepAngle) * Math.PI.toFloat() / 180) *
                            inRadius
                    val endY = measuredHeight / 2f +
                            sin((lastAngle + sweepAngle) * Math.PI.toFloat() / 180) *
                            inRadius
                    // 重置路径
                    arcPath.reset()
                    // 移动到开始点
                    arcPath.moveTo(startX, startY)
                    arcPath.lineTo(startX2, startY2)
                    arcPath.arcTo(outRectF, lastAngle, sweepAngle)
                    arcPath.lineTo(endX, endY)
                    arcPath.arcTo(inRectF, lastAngle + sweepAngle, -sweepAngle)
                    canvas?.drawPath(arcPath, piePaint)
                }


                // Only slices above 10% of the total get a percentage. It is placed at the
                // mid-angle on the middle radius, and its baseline is lowered by half the text
                // height so the text centers on that point.
                if (showPercentInRing && value > 0 && (value / total) > 0.1f) {
                    val startX = measuredWidth / 2f +
                            cos((lastAngle + sweepAngle / 2) * Math.PI.toFloat() / 180) *
                            ((inRadius + outRadius) / 2)
                    val startY = measuredHeight / 2f +
                            sin((lastAngle + sweepAngle / 2) * Math.PI.toFloat() / 180) *
                            ((inRadius + outRadius) / 2)
                    val percentNum = value * 100 / total
                    val percent = percentNum.floatPercentage(1)
                    textInRingPaint.getTextBounds(percent, 0, percent.length, bounds)
                    canvas?.drawText(
                        percent, startX, startY + bounds.height() / 2f, textInRingPaint
                    )
                }

                // Radial label mode: a dot just outside the ring, a leader going outward and then
                // sideways, the percentage above the sideways run and the name below it.
                if (showOutDesc && !atSide && value > 0) { // 如果出现的原本用户传入的文字，并且不是竖直模式
                    val singleDegree = (lastAngle + sweepAngle / 2) * Math.PI.toFloat() / 180
                    // The scale is 0.9 - 2|cos| / 3. With a 28dp base, a slice centered at 3
                    // o'clock gets about 6.5dp and one at 12 o'clock gets 25.2dp.
                    val shortLineWidth = getShortLineScale(singleDegree) * baseShortLineWidth
                    val startX = measuredWidth / 2f +
                            cos((singleDegree.toDouble())).toFloat() *
                            (pointMargin + pointRadius + outRadius)
                    val startY = measuredHeight / 2f +
                            sin((singleDegree.toDouble())).toFloat() *
                            (pointMargin + pointRadius + outRadius)

                    // 画小圆点
                    outPointPaint.reset()
                    outPointPaint.isAntiAlias = true

                    // 画小圆点
                    outPointPaint.style = Paint.Style.FILL
                    outPointPaint.color = cl

                    canvas?.drawCircle(startX, startY, pointRadius, outPointPaint)


                    path.reset()

                    path.moveTo(startX, startY)
                    // The radial run goes outward along the mid-angle, and the horizontal run is
                    // the label's width plus margin. Only the name is measured, so a longer
                    // percentage string can extend past the line.
                    path.rLineTo(
                        cos(singleDegree) * shortLineWidth,
                        sin(singleDegree) * shortLineWidth
                    )

                    outTextPaint.textSize = outTextSize
                    outTextPaint.getTextBounds(label, 0, label?.length ?: 0, bounds)


                    val isRight = !inRingLeft(startX.toInt())
                    if (isRight) {
                        path.rLineTo(bounds.width() + textInnerMargin, 0f)
                    } else {
                        path.rLineTo(-bounds.width() - textInnerMargin, 0f)
                    }

                    outPointPaint.strokeWidth = DensityUtils.dp2pxF(context, 1f)
                    outPointPaint.style = Paint.Style.STROKE
                    canvas?.drawPath(path, outPointPaint)


                    val percent = value * 100 / total
                    val percentText = percent.floatPercentage(1)
                    // Text is right-aligned at the far end of the leader on the right side and
                    // left-aligned there on the left side. Both texts then line up with the end of
                    // the line, the percentage baseline just above it and the name's baseline one
                    // text height plus padding below it.
                    if (isRight) {
                        outTextPaint.textAlign = Paint.Align.RIGHT
                        canvas?.drawText(
                            percentText,
                            startX + cos(singleDegree) * shortLineWidth + bounds.width() + textInnerMargin,
                            startY + sin(singleDegree) * shortLineWidth - standardPadding, outTextPaint
                        )
                        canvas?.drawText(
                            label,
                            startX + cos(singleDegree) * shortLineWidth + bounds.width() + textInnerMargin,
                            startY + sin(singleDegree) * shortLineWidth + bounds.height() +
                                    standardPadding,
                            outTextPaint
                        )
                    } else {
                        outTextPaint.textAlign = Paint.Align.LEFT
                        canvas?.drawText(
                            percentText,
                            startX + cos(singleDegree) * shortLineWidth - bounds.width() - textInnerMargin,
                            startY + sin(singleDegree) * shortLineWidth - standardPadding, outTextPaint
                        )
                        canvas?.drawText(
                            label,
                            startX + cos(singleDegree) * shortLineWidth - bounds.width() - textInnerMargin,
                            startY + sin(singleDegree) * shortLineWidth + bounds.height() +
                                    standardPadding,
                            outTextPaint
                        )
                    }
                }

                // Side mode: labels sit against the view's left or right edge at the slot heights
                // from calculateBottom, and the leader bends from the dot to that slot.
                if (showOutDesc && atSide) { // 如果出现的原本用户传入的文字，并且是竖直模式
                    val singleDegree = (lastAngle + sweepAngle / 2) * Math.PI.toFloat() / 180
                    val startX = measuredWidth / 2f + cos(
                        (singleDegree.toDouble())
                    ).toFloat() * (pointMargin + pointRadius + outRadius)
                    val startY = measuredHeight / 2f + sin(
                        (singleDegree.toDouble())
                    ).toFloat() * (pointMargin + pointRadius + outRadius)

                    // 画小圆点
                    outPointPaint.reset()
                    outPointPaint.isAntiAlias = true

                    // 画小圆点
                    outPointPaint.style = Paint.Style.FILL
                    outPointPaint.color = cl

                    canvas?.drawCircle(startX, startY, pointRadius, outPointPaint)

                    path.reset()
                    path.moveTo(startX, startY)

                    // 绘制文字
                    outTextPaint.textSize = outTextSize
                    outTextPaint.getTextBounds(label, 0, label?.length ?: 0, bounds)

                    val percent = value * 100 / total
                    val percentText = percent.floatPercentage(1)

                    // 两行字组合叠加的高度
                    val txtItemBlockHeight =
                        bounds.height() * 2 + standardPadding * 2 +
                                DensityUtils.dp2px(context, 1f)
                    if (textBlockHeight == 0f) {
                        // 每个文字之间间隔的距离
                        textBlockHeight =
                            (measuredHeight - overLapPadding - (data.size - 1) *
                                    (txtItemBlockHeight + overLapPadding)) / (data.size - 2)
                    }

                    if (!inRingLeft(startX.toInt())) { // 右侧
                        // The horizontal run ends at width - paddingEnd, where the right-aligned
                        // text is anchored.
                        val desiredX = measuredWidth - paddingEnd - bounds.width() - textInnerMargin
                        // Subtracting half a block moves from the slot's bottom to its vertical
                        // middle, which is where the leader meets the text.
                        val desiredY = allBottomList.get(j) - txtItemBlockHeight / 2
                        path.lineTo(desiredX, desiredY)
                        path.rLineTo(bounds.width() + textInnerMargin, 0f)

                        // 占比数字
                        outTextPaint.textAlign = Paint.Align.RIGHT
                        canvas?.drawText(
                            percentText,
                            desiredX + bounds.width() + textInnerMargin,
                            desiredY - standardPadding, outTextPaint
                        )

                        // 描述文字
                        canvas?.drawText(
                            label,
                            desiredX + bounds.width() + textInnerMargin,
                            desiredY + bounds.height() + standardPadding,
                            outTextPaint
                        )
                    } else { // 左侧
                        // Mirror of the right side: the run ends at paddingStart and the text is
                        // left-aligned there.
                        val desiredX = paddingStart + bounds.width() + textInnerMargin
                        val desiredY = allBottomList.get(j) - txtItemBlockHeight / 2
                        path.lineTo(desiredX, desiredY)
                        path.rLineTo(-(bounds.width() + textInnerMargin), 0f)

                        outTextPaint.textAlign = Paint.Align.LEFT
                        canvas?.drawText(
                            percentText,
                            desiredX - bounds.width() - textInnerMargin,
                            desiredY - standardPadding, outTextPaint
                        )

                        // 描述文字
                        canvas?.drawText(
                            label,
                            desiredX - bounds.width() - textInnerMargin,
                            desiredY + bounds.height() + standardPadding,
                            outTextPaint
                        )
                    }

                    outPointPaint.strokeWidth = DensityUtils.dp2pxF(context, 1f)
                    outPointPaint.style = Paint.Style.STROKE
                    canvas?.drawPath(path, outPointPaint)
                }


                // The next slice starts where this one ended. Zero-value items never reach this
                // point, so they add no gap.
                lastAngle += sweepAngle
                j++
            }

            // 画分隔线
            if (i > 1) {
                // 第一条分隔线
                // 计算开始点(x,y)
                val startX = measuredWidth / 2f +
                        cos(Math.PI.toFloat() * (startAngle + rotateAngle) / 180) * inRadius
                // The first divider is at the start of the first drawn slice, which is startAngle
                // + rotateAngle.
                val startY = measuredHeight / 2f +
                        sin(Math.PI.toFloat() * (startAngle + rotateAngle) / 180) * inRadius

                // 计算结束点(x,y)
                val endX = measuredWidth / 2f +
                        cos(Math.PI.toFloat() * (startAngle + rotateAngle) / 180) * outRadius
                val endY = measuredHeight / 2f +
                        sin(Math.PI.toFloat() * (startAngle + rotateAngle) / 180) * outRadius

                // 画出分隔线
                canvas?.drawLine(startX, startY, endX, endY, dividerPaint)

                // 其余的分隔线
                for (index in data.indices) {
                    // Each stored pair gives the end angle of a slice. When the slices add up to
                    // 360, the last of these lines falls on the first divider.
                    var mAngle = angleList[index * 2]
                    val mSweepAngle = angleList[index * 2 + 1]

                    // 计算开始点(x，y)
                    val startMX = measuredWidth / 2f +
                            cos(Math.PI.toFloat() * (mAngle + mSweepAngle) / 180) * inRadius
                    val startMY = measuredHeight / 2f +
                            sin(Math.PI.toFloat() * (mAngle + mSweepAngle) / 180) * inRadius

                    // 计算结束点(x，y)
                    val endMX = measuredWidth / 2f +
                            cos(Math.PI.toFloat() * (mAngle + mSweepAngle) / 180) * outRadius
                    val endMY = measuredHeight / 2f +
                            sin(Math.PI.toFloat() * (mAngle + mSweepAngle) / 180) * outRadius
                    canvas?.drawLine(startMX, startMY, endMX, endMY, dividerPaint)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }


        if (showCenterTotalNum && total >= 0 && totalTextSize > 0) {
            // The total is cut to a whole number before formatting, so 1234.9 is shown as 1234
            // with grouping applied.
            val text = total.toLong().formatThousands()
            centerPaint.textAlign = Paint.Align.CENTER
            centerPaint.textSize = totalTextSize
            centerPaint.typeface = Typeface.DEFAULT_BOLD
            centerPaint.getTextBounds(text, 0, text.length, bounds)
            val height = bounds.height()
            centerPaint.getFontMetrics(metrics)
            if (totalDesc.isNotEmpty()) {
                centerPaint.typeface = Typeface.DEFAULT
                centerPaint.textSize = totalDescTextSize
                centerPaint.getTextBounds(totalDesc, 0, totalDesc.length, bounds)
                val totalDescHeight = bounds.height()
                // The two lines form one block of total height + description height + 5dp,
                // centered vertically. With heights 40 and 20 and 15px for the 5dp, the block is
                // 75, the description baseline is at center - 17.5 and the total's baseline at
                // center + 37.5.
                val totalHeight = height + totalDescHeight + DensityUtils.dp2pxInt(context, 5f)
                centerPaint.color = Color.parseColor("#666666")
                canvas?.drawText(
                    totalDesc,
                    measuredWidth / 2f,
                    measuredHeight / 2f + totalDescHeight -
                            totalHeight.toFloat() / 2,
                    centerPaint
                )

                // 总数文字部分
                centerPaint.textSize = totalTextSize
                centerPaint.color = Color.parseColor("#333333")
                centerPaint.typeface = Typeface.DEFAULT_BOLD
                canvas?.drawText(
                    text,
                    measuredWidth / 2f,
                    measuredHeight / 2f + totalHeight.toFloat() / 2,
                    centerPaint
                )
            } else {
                centerPaint.color = Color.parseColor("#333333")
                canvas?.drawText(
                    text,
                    measuredWidth / 2f,
                    measuredHeight / 2f + height / 2,
                    centerPaint
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Rotation is cleared whenever the size changes, so the chart returns to startAngle after
        // a layout change.
        rotateAngle = 0f
        startRotate = false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // While rotation is enabled every event is consumed, so the view keeps getting the rest of
        // the gesture.
        return if (!couldTouchRotate) { // 不响应 touch事件
            super.onTouchEvent(event)
        } else {
            if (event != null) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        lastTouchX = event.x
                        lastTouchY = event.y
                        // This starts the long press: if no cancel happens within 500 ms,
                        // MyHandler sets startRotate and takes the gesture away from the parent.
                        handler.sendEmptyMessageDelayed(0, 500)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (startRotate) {
                            // A point 100px above the center sets the 12 o'clock direction. Angles
                            // from it are turned into clockwise bearings from 0 to 360 for the
                            // previous touch and the current one, and their difference rotates the
                            // chart.
                            val standardPointX = measuredWidth / 2f
                            val standardPointY = measuredHeight / 2f
                            val standardPoint2X = standardPointX
                            val standardPoint2Y = standardPointY - 100f
                            val lastDegree =
                                calDegree(
                                    standardPointX,
                                    standardPointY,
                                    lastTouchX,
                                    lastTouchY,
                                    standardPoint2X,
                                    standardPoint2Y
                                )
                            val currentDegree =
                                calDegree(
                                    standardPointX,
                                    standardPointY,
                                    event.x,
                                    event.y,
                                    standardPoint2X,
                                    standardPoint2Y
                                )

                            val lastClockAngle =
                                CWAngle(
                                    standardPointX,
                                    standardPointY,
                                    lastTouchX,
                                    lastTouchY,
                                    lastDegree
                                )
                            val currentClockAngle =
                                CWAngle(
                                    standardPointX,
                                    standardPointY,
                                    event.x,
                                    event.y,
                                    currentDegree
                                )

                            lastTouchX = event.x
                            lastTouchY = event.y
                            // Example: from 3 o'clock (90) to 6 o'clock (180) adds 90. Crossing 12
                            // o'clock from 350 to 10 adds -340, which draws the same as +20
                            // because canvas angles repeat every 360.
                            rotateAngle += currentClockAngle - lastClockAngle
                            rotateAngle %= 360
                            postInvalidate()
                        } else {
                            // Before rotation is armed, moving more than 100px on either axis
                            // cancels the pending long press, so the drag behaves as an ordinary
                            // one for the parent.
                            if (Math.abs(event.x - lastTouchX) > 100 ||
                                Math.abs(event.y - lastTouchY) > 100
                            ) {
                                handler.removeMessages(0)
                                startRotate = false
                            }
                        }
                    }
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        // Ending the gesture cancels a long press still waiting, disarms rotation
                        // and lets the parent intercept touches again.
                        handler.removeMessages(0)
                        startRotate = false
                        // 启用父视图的触摸拦截功能
                        parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            true
        }
    }

    // 当cos = 1 时返回 0.9f - 2/3，当cos = 0 时返回 0.9f
    private fun getShortLineScale(radian: Float): Float {
        // The result ranges from about 0.233 when the mid-angle is horizontal to 0.9 when it is
        // vertical.
        return 0.9f - 2 * abs(cos(radian)) / 3
    }

    // 把与正上方的夹角换算为顺时针角度
    private fun CWAngle(
        px: Float,
        py: Float,
        fx: Float,
        fy: Float,
        a: Float
    ): Float {
        // The angle a from calDegree is unsigned (0 to 180). Touches right of center keep it and
        // touches left of center use 360 - a, giving a clockwise bearing: a touch straight left
        // with a = 90 becomes 270. A touch exactly at the center matches no branch and gives 0.
        if (fx > px && fy < py) { //1
            return a % 360
        } else if (fx > px && fy >= py) { //2
            return a % 360
        } else if (fx < px && fy >= py) { //3
            return 360 - a % 360
        } else if (fx < px && fy < py) { //4
            return 360 - a % 360
        } else if (fx == px && fy < py) { //正上方
            return 0f
        } else if (fx == px && fy > py) { //正下方
            return 360 / 2f
        }
        return 0f
    }

    /**
     * Returns the unsigned angle in degrees at (px0, py0) between the directions to (px1, py1) and
     * to (px2, py2), using acos of the normalized dot product. A touch on the center has length 0,
     * but CWAngle returns a fixed value for fx == px without reading this result.
     */
    private fun calDegree(
        px0: Float,
        py0: Float,
        px1: Float,
        py1: Float,
        px2: Float,
        py2: Float
    ): Float {
        //两点的x、y值
        val x1 = px1 - px0
        val y1 = py1 - py0
        val x2 = px2 - px0
        val y2 = py2 - py0

        //两点的点乘 & 两点长度
        val dian = x1 * x2 + y1 * y2
        val len1 = sqrt(x1 * x1 + y1 * y1)
        val len2 = sqrt(x2 * x2 + y2 * y2)

        //计算弧度
        val radian = acos((dian / (len1 * len2)).toDouble())

        //计算角度
        return (180 * radian / Math.PI).toFloat()
    }

    private fun inRingRight(radian: Float): Boolean {
        // 偏移 PI/2 后，(0, PI] 区间即为右半部
        val tempAngle = (radian + Math.PI / 2) % (Math.PI * 2)
        // 注意：x轴和y轴不算
        return tempAngle > 0 && tempAngle <= Math.PI
    }

    fun resetRotate() {
        // Clears the touch rotation but doesn't redraw by itself.
        rotateAngle = 0f
        startRotate = false
    }
}
