/*
 * Draws a rounded solid fill, optionally framed by a gradient band that fades from startColor
 * beside the fill to endColor strokeWidth outward. Each draw copies the bounds, insets the edges
 * flagged in edgeEnabled, and paints four linear-gradient edge strips and four radial-gradient
 * corner rings. It then paints the rounded fill inside the inset rectangle. The public fields are
 * read on every draw, so a change shows on the next one.
 */
package com.selrifen.www.selflearning.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

class GradientBorderDrawable : Drawable() {

    // 实体颜色画笔
    private val solidPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    // 渐变边框画笔
    private val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 边的渐变起始色
    var startColor: Int = Color.TRANSPARENT
    // 边的渐变结束色
    var endColor: Int = Color.TRANSPARENT

    /**
     * Thickness of the border band; at zero or below, no insets, strips or corner rings are drawn
     * and the fill covers the full bounds.
     */
    var strokeWidth: Float = 0F

    // 边圆角
    val cornerRadii: Array<Int> = arrayOf(0, 0, 0, 0)

    /**
     * 是否在对应边(左、上、右、下)内缩边框宽度
     */
    var edgeEnabled: Array<Boolean> = Array(4, { _ -> false })

    // 绘制实体颜色
    var solidColor: Int = Color.WHITE

    /**
     * 可绘制边界
     */
    private val bounds = RectF()

    /**
     * Shared by every corner ring and the fill, so each use begins with reset() to drop the
     * previous outline.
     */
    private val path: Path = Path()

    public override fun draw(canvas: Canvas) {
        // Paint colors and styles are reapplied on every draw because the public fields may change
        // between draws.
        solidPaint.color = solidColor
        gradientPaint.style = Paint.Style.FILL_AND_STROKE
        solidPaint.style = Paint.Style.FILL

        // Copied fresh from getBounds() each draw so the edge insets below never accumulate across
        // calls.
        bounds.set(getBounds())
        // 绘制边框,有边框宽度才开始绘制
        if (strokeWidth > 0) {
            // Example: bounds 0..100 wide with strokeWidth 4 and left and right enabled become
            // 4..96, putting the side strips at 0..4 and 96..100; an edge that is not enabled
            // keeps its strip beyond the bounds.
            if (edgeEnabled[0]) {
                bounds.left += strokeWidth
            }
            if (edgeEnabled[1]) {
                bounds.top += strokeWidth
            }
            if (edgeEnabled[2]) {
                bounds.right -= strokeWidth
            }
            if (edgeEnabled[3]) {
                bounds.bottom -= strokeWidth
            }

            // Each strip's gradient runs from startColor at the fill edge to endColor strokeWidth
            // outward; CLAMP holds the end colors past that span.
            var shader: Shader
            // 绘制上边
            shader = LinearGradient(0F, bounds.top, 0F, bounds.top - strokeWidth,
                    startColor, endColor, Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            // Strips stop short of the corner radii so they meet the corner rings; radius indices
            // are 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
            canvas.drawRect(bounds.left + cornerRadii[0], bounds.top - strokeWidth,
                    bounds.right - cornerRadii[1], bounds.top,
                    gradientPaint)

            // 绘制底边
            shader = LinearGradient(0F, bounds.bottom, 0F, bounds.bottom + strokeWidth,
                    startColor, endColor, Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawRect(bounds.left + cornerRadii[2], bounds.bottom,
                    bounds.right - cornerRadii[3], bounds.bottom + strokeWidth,
                    gradientPaint)

            // 绘制右边线
            shader = LinearGradient(bounds.right, 0F, bounds.right + strokeWidth, 0F,
                    startColor, endColor, Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawRect(bounds.right, bounds.top + cornerRadii[1],
                    bounds.right + strokeWidth, bounds.bottom - cornerRadii[3],
                    gradientPaint)

            // 绘制左边线
            shader = LinearGradient(bounds.left, 0F, bounds.left - strokeWidth, 0F,
                    startColor, endColor, Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawRect(bounds.left - strokeWidth, bounds.top + cornerRadii[0],
                    bounds.left, bounds.bottom - cornerRadii[2],
                    gradientPaint)

        }

        /**
         * 绘制圆角
         */
        if (strokeWidth > 0) {
            // Inside this check the gradient radius, strokeWidth plus the corner radius, stays
            // positive as RadialGradient requires, even when a corner radius is zero.
            var shader: RadialGradient
            var ro: Float
            var width: Float

            //top left
            path.reset()
            ro = cornerRadii[0].toFloat()
            width = strokeWidth + cornerRadii[0]
            path.moveTo(bounds.left, bounds.top + cornerRadii[0])
            // Traces a quarter ring: the inner arc to (left + r, top), up by strokeWidth, the
            // outer arc of radius width back to (left - strokeWidth, top + r), then right to the
            // start.
            path.arcTo(RectF(bounds.left, bounds.top, bounds.left + 2 * cornerRadii[0], bounds.top + 2 * cornerRadii[0]), 180F, 90F)
            path.rLineTo(0F, -strokeWidth)
            path.arcTo(RectF(bounds.left - strokeWidth, bounds.top - strokeWidth, bounds.left - strokeWidth + 2 * width, bounds.top - strokeWidth + 2 * width), -90F, -90F)
            path.rLineTo(strokeWidth, 0F)

            // The stops put startColor at radius ro and endColor at width, matching the strips;
            // with radius 10 and strokeWidth 5, width is 15 and the fade starts at 10/15 ≈ 0.67.
            shader = RadialGradient(bounds.left + cornerRadii[0], bounds.top + cornerRadii[0], width,
                    intArrayOf(startColor,endColor), floatArrayOf(ro/width,1F), Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawPath(path, gradientPaint)

            //top right
            path.reset()
            ro = cornerRadii[1].toFloat()
            width = strokeWidth + cornerRadii[1]

            // Mirrors the top-left ring: the inner arc down to (right, top + ro), out by
            // strokeWidth, and the outer arc back up before closing.
            path.moveTo(bounds.right - ro, bounds.top)
            path.arcTo(RectF(bounds.right - 2 * ro, bounds.top, bounds.right, bounds.top + 2 * ro), -90F, 90F)
            path.rLineTo(strokeWidth, 0F)
            path.arcTo(RectF(bounds.right - ro - width, bounds.top - strokeWidth, bounds.right + strokeWidth, bounds.top + ro + width), 0F, -90F)
            path.close()

            shader = RadialGradient(bounds.right - ro, bounds.top + ro, width,
                    intArrayOf(startColor,endColor), floatArrayOf(ro/width,1F), Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawPath(path, gradientPaint)

            //bottom left
            path.reset()
            ro = cornerRadii[2].toFloat()
            width = strokeWidth + cornerRadii[2]

            // The inner arc runs from the left edge to (left + ro, bottom), then down by
            // strokeWidth, and the outer arc returns to (left - strokeWidth, bottom - ro).
            path.moveTo(bounds.left, bounds.bottom - ro)
            path.arcTo(RectF(bounds.left, bounds.bottom - ro * 2, bounds.left + ro * 2, bounds.bottom), 180F, -90F)
            path.rLineTo(0F, strokeWidth)
            path.arcTo(RectF(bounds.left - strokeWidth, bounds.bottom - ro - width, bounds.left + ro + width, bounds.bottom + strokeWidth), 90F, 90F)
            path.close()

            shader = RadialGradient(bounds.left + ro, bounds.bottom - ro, width,
                    intArrayOf(startColor,endColor), floatArrayOf(ro/width,1F), Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawPath(path, gradientPaint)

            //bottom right
            path.reset()
            ro = cornerRadii[3].toFloat()
            width = strokeWidth + cornerRadii[3]

            // The inner arc runs to (right - ro, bottom), then down by strokeWidth, and the outer
            // arc returns to (right + strokeWidth, bottom - ro).
            path.moveTo(bounds.right, bounds.bottom - ro)
            path.arcTo(RectF(bounds.right - 2 * ro, bounds.bottom - 2 * ro, bounds.right, bounds.bottom), 0F, 90F)
            path.rLineTo(0F, strokeWidth)
            path.arcTo(RectF(bounds.right - ro - width, bounds.bottom - ro - width, bounds.right + strokeWidth, bounds.bottom + strokeWidth), 90F, -90F)
            path.close()

            shader = RadialGradient(bounds.right - ro, bounds.bottom - ro, width,
                    intArrayOf(startColor,endColor), floatArrayOf(ro/width,1F), Shader.TileMode.CLAMP)
            gradientPaint.shader = shader
            canvas.drawPath(path, gradientPaint)
        }

        // 绘制带圆角的实体背景
        path.reset()
        // The fill is always drawn, clockwise around the inset bounds, and it comes after the
        // border so it lies on top where they meet.
        path.moveTo(bounds.left + cornerRadii[0], bounds.top)
        path.lineTo(bounds.right - cornerRadii[1], bounds.top)

        // Each arc's oval is twice the corner radius, so the quarter arc joins the straight lines
        // at radius distance from the corner.
        path.arcTo(RectF(bounds.right - cornerRadii[1] * 2, bounds.top, bounds.right, bounds.top + cornerRadii[1] * 2),
                -90F, 90F)
        path.lineTo(bounds.right, bounds.bottom - cornerRadii[3])

        path.arcTo(RectF(bounds.right - cornerRadii[3] * 2, bounds.bottom - cornerRadii[3] * 2, bounds.right, bounds.bottom),
                0F, 90F)
        path.lineTo(bounds.left + cornerRadii[2], bounds.bottom)
        path.arcTo(RectF(bounds.left, bounds.bottom - cornerRadii[2] * 2, bounds.left + cornerRadii[2] * 2, bounds.bottom),
                90F, 90F)
        path.lineTo(bounds.left, bounds.top + cornerRadii[0])
        path.arcTo(RectF(bounds.left, bounds.top, bounds.left + cornerRadii[0] * 2, bounds.top + cornerRadii[0] * 2),
                180F, 90F)
        canvas.drawPath(path, solidPaint)
    }


    override fun setAlpha(alpha: Int) {
        solidPaint.alpha = alpha
    }

    /**
     * Alpha and the color filter reach only the fill paint; the border paint is left untouched.
     */
    override fun setColorFilter(filter: ColorFilter?) {
        solidPaint.colorFilter = filter
    }

    /**
     * Opacity is judged from the fill paint's alpha alone, ignoring the border colors.
     */
    override fun getOpacity(): Int {
        return if (solidPaint.alpha < 255) {
            PixelFormat.TRANSLUCENT
        } else {
            PixelFormat.OPAQUE
        }
    }

}
