/*
 * Draws the span's drawable so that its vertical middle sits midway between the font's ascent and
 * descent around the baseline.
 */
package com.selrifen.www.selflearning.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

class CenteredImageSpan(drawable: Drawable?) : ImageSpan(drawable) {

    override fun draw(
        canvas: Canvas?,
        text: CharSequence?,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint?
    ) {
        // 获取图片的drawable
        val drawable = drawable
        // Example: baseline 100, ascent -20 and descent 5 give a midpoint of 92, so a drawable
        // with bounds.bottom 30 starts at 92 - 15 = 77. A null paint counts both metrics as 0.
        val fm = paint?.fontMetricsInt
        // 计算使图片垂直居中的平移量
        val transY = ((y + (fm?.descent ?: 0) + y + (fm?.ascent ?: 0)) / 2 - drawable
            .bounds.bottom / 2)
        // 保存画布
        canvas?.save()
        // 平移画布
        canvas?.translate(x, transY.toFloat())
        // 绘制图像
        drawable.draw(canvas!!)
        // 恢复画布
        canvas?.restore()
    }

}
