/*
 * Checks that GifDecoder clears a frame according to its disposal method before drawing the next
 * one. For disposal 3 and then 2, the second frame covers only the left pixel, so the right pixel
 * of the decoded second frame must not still hold the first frame's white. Native graphics mode
 * runs the real Android graphics code for the bitmaps.
 */
package com.selrifen.www.selflearning.util

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GifDecoderTest {

    /**
     * A 2x1 GIF: frame 1 is white across, disposed with [disposal]; frame 2 paints only the left pixel black.
     * Colours: 0 black, 1 white, 2 red, 3 blue (the transparent index).
     */
    private fun gif(disposal: Int): ByteArray = (listOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 2, 0, 1, 0, 0x81, 0, 0,
            0, 0, 0, 255, 255, 255, 255, 0, 0, 0, 0, 255,
            0x21, 0xF9, 4, disposal shl 2, 10, 0, 3, 0,
            0x2C, 0, 0, 0, 0, 2, 0, 1, 0, 0, 2, 2, 0x4C, 0x0A, 0,
            0x21, 0xF9, 4, 1 shl 2, 10, 0, 3, 0,
            0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0,
            0x3B)).map { it.toByte() }.toByteArray()

    @Test
    fun aFrameDisposedToTheBackgroundOrToThePreviousIsNotUnderTheNext() {
        for (disposal in listOf(3, 2)) {
            val decoder = GifDecoder()
            decoder.read(ByteArrayInputStream(gif(disposal)))
            assertEquals(2, decoder.frameCount)
            assertEquals(Color.WHITE, decoder.getFrame(0).getPixel(1, 0))
            assertEquals(Color.BLACK, decoder.getFrame(1).getPixel(0, 0))
            // The message names the disposal value, so a failure shows which of the two runs
            // broke.
            assertNotEquals("disposal $disposal", Color.WHITE, decoder.getFrame(1).getPixel(1, 0))
        }
    }
}
