/*
 * Implements the picture picker's ImageEngine by handing every load to Glide. Plain, folder and
 * grid loads go straight into the given ImageView, the latter two decoded at fixed pixel sizes and
 * cropped. The preview load fetches a Bitmap into a custom target, reports start and end through
 * the optional callback, and then chooses which of two views shows the picture. The object keeps
 * no state between calls.
 */
package com.selrifen.www.selflearning.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * Loads the picture picker's images with Glide.
 */
object GlideImageEngine : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * Preview: a picture more than three times as tall as wide goes to the long-image view, which
     * can be scrolled and zoomed; any other goes to the plain image view.
     */
    override fun loadImage(context: Context, url: String, imageView: ImageView,
                           longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) {
        // The bitmap is needed because its width and height pick the view, and the custom target
        // never sets a view on its own, so each callback below must update the views itself.
        Glide.with(context).asBitmap().load(url).into(object : CustomTarget<Bitmap>() {
            override fun onLoadStarted(placeholder: Drawable?) {
                callback?.onShowLoading()
            }

            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback?.onHideLoading()
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback?.onHideLoading()
                // Example: a 400 x 1300 bitmap is long because 1300 > 1200, while 400 x 1200 is
                // not. When no long-image view is given, every picture takes the plain path.
                val isLong = longImageView != null && resource.height > resource.width * 3
                // One view is shown and the other hidden, so only one of the pair is visible after
                // a load.
                longImageView?.visibility = if (isLong) View.VISIBLE else View.GONE
                imageView.visibility = if (isLong) View.GONE else View.VISIBLE
                if (isLong) {
                    longImageView?.setQuickScaleEnabled(true)
                    longImageView?.setZoomEnabled(true)
                    longImageView?.setImage(ImageSource.cachedBitmap(resource))
                } else {
                    imageView.setImageBitmap(resource)
                }
            }

            // Glide calls this when it frees the bitmap, so the plain view stops drawing it.
            override fun onLoadCleared(placeholder: Drawable?) {
                imageView.setImageDrawable(placeholder)
            }
        })
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        // Glide decodes to these pixel sizes, and centerCrop then fills the view.
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }
}
