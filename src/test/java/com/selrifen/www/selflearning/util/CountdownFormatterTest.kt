/*
 * Checks the deadline text CountdownFormatter builds from two times given in milliseconds.
 */
package com.selrifen.www.selflearning.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CountdownFormatterTest {

    private val hour = 60 * 60 * 1000L

    @Test
    fun deadlineTextByRemainingTime() {
        // 47 hours shows as 1 day; the leftover hours are dropped.
        assertEquals("距离截止还有1天", CountdownFormatter(0, 47 * hour).buildCountdownText().toString())
        // Exactly 24 hours is not shown as a day; the text reads 0 hours 0 minutes.
        assertEquals("距离截止还有0小时0分", CountdownFormatter(0, 24 * hour).buildCountdownText().toString())
        // The 59 extra seconds are dropped, not rounded up.
        assertEquals("距离截止还有2小时5分", CountdownFormatter(0, 2 * hour + 5 * 60_000 + 59_000).buildCountdownText().toString())
        assertEquals("距离截止还有59分", CountdownFormatter(0, hour - 1).buildCountdownText().toString())
        // When both times are equal, the text ends in the passed-deadline wording.
        assertTrue(CountdownFormatter(hour, hour).buildCountdownText().toString().endsWith("已截止"))
    }
}
