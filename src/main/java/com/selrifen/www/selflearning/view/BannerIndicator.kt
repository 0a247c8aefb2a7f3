package com.selrifen.www.selflearning.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.youth.banner.indicator.Indicator

/**
 * The banner's page indicator: a pale track as wide as the view with a white thumb,
 * indicatorWidth wide, that slides along it from the first page to the last.
 */
class BannerIndicator @JvmOverloads constructor(
        context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr), Indicator {

    private var indicatorWidth = 30f
    private var total = 0
    /** The current page plus how far it is scrolled towards the next one. */
    private var position = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setIndicatorWidth(width: Float) {
        indicatorWidth = width
        invalidate()
    }

    fun setTotal(total: Int) {
        this.total = total
        position = position.coerceIn(0f, Math.max(0, total - 1).toFloat())
        invalidate()
    }

    override fun getIndicatorView(): View = this

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (total <= 0) return
        // the last page scrolls on to the first: keep the thumb at the end meanwhile
        this.position = if (position >= total - 1) (total - 1).toFloat() else position + positionOffset
        invalidate()
    }

    override fun onPageSelected(position: Int) {
        if (total <= 0) return
        this.position = (position % total).toFloat()
        invalidate()
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (total <= 1) return
        val radius = height / 2f
        paint.color = Color.parseColor("#80FFFFFF")
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        val thumbLeft = (width - indicatorWidth) * position / (total - 1)
        paint.color = Color.WHITE
        rect.set(thumbLeft, 0f, thumbLeft + indicatorWidth, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
    }
}
