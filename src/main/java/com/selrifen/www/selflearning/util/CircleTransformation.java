/*
 * Glide transformation that center-crops the source to a square and paints it as an anti-aliased
 * circle with a stroked border of the given width and color. transform hands the work to
 * circleCrop. equals, hashCode and updateDiskCacheKey all derive from the same two constructor
 * values, so instances with equal width and color share Glide's memory and disk cache entries.
 */
package com.selrifen.www.selflearning.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

public class CircleTransformation extends BitmapTransformation {

    /**
     * The class name is a prefix, so this key string differs from other transformations that
     * happen to hash the same two numbers.
     */
    private final String ID = CircleTransformation.class.getName();
    private float borderWidth;
    private int borderColor;
    private Paint borderPaint;

    public CircleTransformation(float borderWidth, int borderColor) {
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
        borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setDither(true);
    }

    private Bitmap circleCrop(BitmapPool pool, Bitmap source) {
        // The square side is the shorter edge, cropped from the center: a 300x200 source gives
        // size 200 and a crop starting at x 50, y 0.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap temp = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2,
                size, size);

        // A pooled bitmap of this size is reused when one is free. ARGB_8888 has an alpha channel,
        // so the corners outside the circle can stay transparent.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(temp, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        // The fill and the stroke share the radius r minus half the border, so the stroke
        // straddles that edge and its outer rim lands on r. With size 200 and border 4, the radius
        // is 98 and the stroke covers 96 to 100.
        canvas.drawCircle(r, r, r - borderWidth / 2f, paint);
        // 绘制圆形边框
        canvas.drawCircle(r, r, r - borderWidth/2f, borderPaint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CircleTransformation && ((CircleTransformation) o).borderWidth == borderWidth
                && ((CircleTransformation) o).borderColor == borderColor;
    }

    @Override
    public int hashCode() {
        return (ID + borderWidth + borderColor).hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + borderWidth + borderColor).getBytes(Key.CHARSET));
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The output side follows the source's shorter edge, whatever outWidth and outHeight ask
        // for.
        return circleCrop(pool, toTransform);
    }
}
