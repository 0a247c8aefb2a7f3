/*
 * Checks that CircleTransformation instances with different borders get different equality and
 * disk-cache keys, while equal parameters get equal keys.
 */
package com.selrifen.www.selflearning.util

import android.graphics.Color
import com.bumptech.glide.request.RequestOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class CircleTransformationTest {

    /**
     * Feeds the transformation's disk-cache key into a SHA-256 digest and returns the bytes as a
     * List, because arrays compare by identity.
     */
    private fun diskKey(t: CircleTransformation) = MessageDigest.getInstance("SHA-256").apply { t.updateDiskCacheKey(this) }.digest().toList()

    /** ImageLoader's circles: 1 px white border (loadTransformed) and none (loadUrl); Glide keeps them apart only by these keys. */
    @Test
    fun circlesWithOtherBordersAreCachedApart() {
        val bordered = CircleTransformation(1f, Color.WHITE)
        val plain = CircleTransformation(0f, Color.WHITE)
        // RequestOptions equality depends on the transformation's equals, so these must differ.
        assertFalse(RequestOptions.bitmapTransform(bordered) == RequestOptions.bitmapTransform(plain))
        assertFalse(diskKey(bordered) == diskKey(plain))
        // The border colour alone must also change the disk key.
        assertFalse(diskKey(bordered) == diskKey(CircleTransformation(1f, Color.BLACK)))
        assertEquals(RequestOptions.bitmapTransform(bordered), RequestOptions.bitmapTransform(CircleTransformation(1f, Color.WHITE)))
    }
}
