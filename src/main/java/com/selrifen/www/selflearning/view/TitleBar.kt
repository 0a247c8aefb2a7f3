/*
 * Builds its whole layout in code at construction: a square back button, a centred title and a
 * right-hand container that holds a text and an image. The right-hand parts start hidden.
 * setRightText and setRightImage make them visible through showRightButton, and one click listener
 * on the container serves both. applyDefaultStyle runs last in init and can be called again to
 * reset the background, the text colours and the back button.
 */
package com.selrifen.www.selflearning.view

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.PathShape
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.util.DensityUtils
import io.reactivex.Observable

/**
 * The bar at the top of a screen: a back arrow on the left, the title in the middle, and an
 * optional text and/or image on the right with one click listener.
 */
class TitleBar @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val backView = ImageView(context)
    private val titleView = TextView(context)
    private val rightLayout = LinearLayout(context)
    private val rightTextView = TextView(context)
    private val rightImageView = ImageView(context)

    init {
        // A wrap_content bar is never shorter than the square back button.
        minimumHeight = DensityUtils.dp2px(context, 44f)
        val barHeight = DensityUtils.dp2px(context, 44f)

        backView.setImageDrawable(backArrow())
        backView.scaleType = ImageView.ScaleType.CENTER
        // The button is a square barHeight on a side, larger than the 18 dp arrow. Scale type
        // CENTER draws the arrow unscaled in the middle of it.
        addView(backView, LayoutParams(barHeight, barHeight, Gravity.START or Gravity.CENTER_VERTICAL))

        titleView.setSingleLine()
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = Gravity.CENTER
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // The title is centred, so this leaves two bar heights free on each side of it. With
        // barHeight 132 on a 1080 px screen, the title gets at most 1080 - 528 = 552 px before it
        // is cut with an ellipsis.
        titleView.maxWidth = context.resources.displayMetrics.widthPixels - 4 * barHeight
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        rightTextView.setSingleLine()
        rightTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        rightTextView.visibility = View.GONE
        rightImageView.visibility = View.GONE
        rightLayout.orientation = LinearLayout.HORIZONTAL
        rightLayout.gravity = Gravity.CENTER_VERTICAL
        // The side padding widens the touch area beyond the text or image.
        rightLayout.setPadding(DensityUtils.dp2px(context, 15f), 0, DensityUtils.dp2px(context, 15f), 0)
        rightLayout.addView(rightTextView)
        rightLayout.addView(rightImageView)
        rightLayout.visibility = View.GONE
        // Full bar height, so a tap anywhere above or below the right content still counts as a
        // click.
        addView(rightLayout, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))

        applyDefaultStyle()
    }

    /** A "<" chevron drawn in the current title colour. */
    private fun backArrow(): ShapeDrawable {
        val size = DensityUtils.dp2px(context, 18f).toFloat()
        val path = Path()
        // The points are fractions of size, so with size 54 the chevron runs (35.1, 5.4), (13.5,
        // 27), (35.1, 48.6). PathShape scales them to the drawable's bounds.
        path.moveTo(size * 0.65f, size * 0.1f)
        path.lineTo(size * 0.25f, size * 0.5f)
        path.lineTo(size * 0.65f, size * 0.9f)
        val drawable = ShapeDrawable(PathShape(path, size, size))
        drawable.intrinsicWidth = size.toInt()
        drawable.intrinsicHeight = size.toInt()
        // Stroked and not filled, so only the two lines of the chevron show, not a triangle.
        drawable.paint.style = Paint.Style.STROKE
        drawable.paint.strokeWidth = DensityUtils.dp2px(context, 2f).toFloat()
        drawable.paint.strokeCap = Paint.Cap.ROUND
        drawable.paint.strokeJoin = Paint.Join.ROUND
        drawable.paint.color = DEFAULT_TEXT_COLOR
        return drawable
    }

    /** White bar, dark texts, back arrow shown. */
    fun applyDefaultStyle() {
        setBackgroundColor(Color.WHITE)
        titleView.setTextColor(DEFAULT_TEXT_COLOR)
        rightTextView.setTextColor(DEFAULT_TEXT_COLOR)
        backView.visibility = View.VISIBLE
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setLeftBack(listener: View.OnClickListener) {
        // Setting a listener also brings the button back after hideBackButton.
        backView.visibility = View.VISIBLE
        backView.setOnClickListener(listener)
    }

    fun setLeftBack(onBack: () -> Unit) {
        setLeftBack(View.OnClickListener { onBack() })
    }

    fun hideBackButton() {
        backView.visibility = View.GONE
    }

    fun setRightText(text: String?) {
        rightTextView.text = text
        // This must come before showRightButton; otherwise the fallback text would replace this
        // text.
        rightTextView.visibility = View.VISIBLE
        showRightButton()
    }

    fun setRightText(text: String?, listener: View.OnClickListener) {
        setRightText(text)
        setOnRightClickListener(listener)
    }

    fun setRightTextColor(color: Int) {
        rightTextView.setTextColor(color)
    }

    fun setRightImage(resId: Int, listener: View.OnClickListener) {
        // The image can show next to a text. The text comes first because it was added to the
        // container first.
        rightImageView.setImageResource(resId)
        rightImageView.visibility = View.VISIBLE
        showRightButton()
        setOnRightClickListener(listener)
    }

    /** Clicks on the right text or image. */
    fun setOnRightClickListener(listener: View.OnClickListener) {
        // The listener sits on the container, so a tap on the text, the image or the padding
        // reaches it. A later call replaces it.
        rightLayout.setOnClickListener(listener)
    }

    fun setRightClickable(clickable: Boolean) {
        rightLayout.isClickable = clickable
        // Both flags change together, so passing true restores clicks after false.
        rightLayout.isEnabled = clickable
    }

    /** Shows the given right text and gives its clicks. */
    fun rightTextClicks(text: String): Observable<Any> {
        setRightText(text)
        // RxView.clicks installs its own click listener on the container while subscribed, taking
        // the place of one set through setOnRightClickListener.
        return RxView.clicks(rightLayout)
    }

    /** With no text or image of its own, the right button shows a word, so a person can see it. */
    fun showRightButton() {
        // This cannot loop: setRightText makes the text visible before it calls back here, so the
        // second pass skips this branch.
        if (rightTextView.visibility != View.VISIBLE && rightImageView.visibility != View.VISIBLE) {
            setRightText("选择")
        }
        rightLayout.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Shared by the title, the right text and the back arrow.
         */
        private val DEFAULT_TEXT_COLOR = Color.parseColor("#333333")
    }
}
