/*
 * Supplies inline images for Html text. getDrawable returns an empty LevelListDrawable at once,
 * then a pool thread loads the image with Glide scaled to the text's line height. The loaded
 * bitmap is added as level 1, and the TextView is asked on the UI thread to lay out again.
 */
package com.selrifen.www.selflearning.util

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.text.TextUtils
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target

/**
 * 处理HTML中的图片
 */
class HtmlImageGetter(private val textView: TextView) : Html.ImageGetter {
    override fun getDrawable(source: String?): Drawable {
        val levelDrawable = LevelListDrawable()
        if (!TextUtils.isEmpty(source)) {
            var imageUrl = DensityUtils.normalizeUrl(source)
            imageUrl = imageUrl.replace("/alres", "/alEngin")
            val metrics = textView.paint.fontMetricsInt
            // The height runs from the font's ascent to its bottom, so each image is as tall as
            // one line of text.
            val imageHeight = metrics.bottom - metrics.ascent
            ThreadPools.getExecutor().execute(Runnable {
                val bitmapTarget = Glide.with(textView.context).asBitmap().dontAnimate().load(imageUrl).submit(Target.SIZE_ORIGINAL, imageHeight)
                try {
                    // get() blocks the pool thread until Glide finishes; any failure is swallowed
                    // and leaves the empty drawable.
                    val resource = bitmapTarget.get()
                    val originHeight = resource?.height ?: 1
                    val originWidth = resource?.width ?: 0
                    // The width keeps the aspect ratio: a 200x100 bitmap with imageHeight 40 gives
                    // 80x40.
                    val bounds = Rect(0, 0, (originWidth * imageHeight) / originHeight, imageHeight)
                    val bitmapDrawable = BitmapDrawable(textView.resources, Bitmap.createScaledBitmap(resource, bounds.width(), bounds.height(), true))
                    bitmapDrawable.bounds = bounds
                    levelDrawable.addLevel(1, 1, bitmapDrawable)
                    levelDrawable.bounds = bounds
                    levelDrawable.level = 1
                    ThreadUtils.runOnUiThread(Runnable {
                        textView.requestLayout()
                    })
                } catch (e: Exception) {
                }
            })
        }
        // The drawable starts at zero size, so nothing is drawn until the loaded level gets its
        // bounds.
        levelDrawable.setBounds(0, 0, 0, 0)
        return levelDrawable
    }

}
