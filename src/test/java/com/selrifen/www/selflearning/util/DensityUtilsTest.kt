package com.selrifen.www.selflearning.util

import android.app.Application
import com.selrifen.www.selflearning.net.HttpService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The input checks of the login screens, the addresses built on the server's base address and the
 * password ciphers the server expects.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DensityUtilsTest {

    private var savedHost = ""

    @Before
    fun pointAtLoopback() {
        savedHost = HttpService.BASE_HOST
        HttpService.BASE_HOST = "http://127.0.0.1:8080/"
    }

    @After
    fun restoreHost() {
        HttpService.BASE_HOST = savedHost
    }

    @Test
    fun mobilePasswordAndEmailChecks() {
        assertTrue(DensityUtils.isMobileNumber("13800000001"))
        assertFalse(DensityUtils.isMobileNumber("12800000001")) // second digit 3-9 only
        assertFalse(DensityUtils.isMobileNumber("1380000000")) // 10 digits
        assertFalse(DensityUtils.isMobileNumber(null))

        assertTrue(DensityUtils.isValidPassword("abc123"))
        assertFalse(DensityUtils.isValidPassword("abcdef")) // no digit
        assertFalse(DensityUtils.isValidPassword("123456")) // no letter
        assertFalse(DensityUtils.isValidPassword("ab12")) // shorter than 6
        assertFalse(DensityUtils.isValidPassword("abcdefgh123456789")) // longer than 16
        assertFalse(DensityUtils.isValidPassword("abc 123"))

        assertTrue(DensityUtils.isValidEmail("li.ming@school.example.cn"))
        assertFalse(DensityUtils.isValidEmail("li.ming@school"))
        assertFalse(DensityUtils.isValidEmail("li ming@school.cn"))
    }

    @Test
    fun addressesAreBuiltOnTheBaseAddress() {
        assertEquals("http://127.0.0.1:8080/alEngin/photo/a.png", DensityUtils.getImageUrl("/alEngin/photo/a.png"))
        assertEquals("http://127.0.0.1:8080/selfLearning/photoHtml/showMessage.html",
                DensityUtils.buildUrl("selfLearning/photoHtml/showMessage.html"))
        // an address that is already whole stays as it is, so applying twice changes nothing
        assertEquals("https://cdn.example/a.png", DensityUtils.getImageUrl(DensityUtils.getImageUrl("https://cdn.example/a.png")))
        assertEquals("", DensityUtils.toFullUrl(null))
        // the query is begun so "&token=" can follow
        assertEquals("http://127.0.0.1:8080/p.html?", DensityUtils.getUrlWithParams("p.html"))
        assertEquals("http://127.0.0.1:8080/p.html?a=1", DensityUtils.getUrlWithParams("p.html?a=1"))
        // Chinese text and spaces are escaped, the URL's own punctuation is not
        assertEquals("http://127.0.0.1:8080/p.html?name=%E6%9D%8E%20M&id=1", DensityUtils.encodeUrl("/p.html?name=李 M&id=1"))
    }

    @Test
    fun passwordCiphersMatchTheServerProtocol() {
        // AES/ECB/PKCS5Padding with the key's bytes; expected values made with
        // `openssl enc -aes-128-ecb -K <hex key>`
        assertEquals("cd796d7fafce6a2f200dc1a1e23a1ca5",
                DensityUtils.toHexString(DensityUtils.encrypt("abc123", "PASSWORD_KEY_16B")))
        assertEquals("k94xvCmU++8JsRn+8F1llQ==",
                DensityUtils.encode(DensityUtils.encrypt("abc123", "YOUR_SECRET_KEY_")))
    }

    @Test
    fun durationAndPercentFormatting() {
        // seconds, as the report screens pass them
        assertEquals("59秒", 59L.formatDuration())
        assertEquals("1分", 119L.formatDuration())
        assertEquals("1.5小时", 5400L.formatDuration())
        assertEquals("02:05", UiHelper.formatDuration(125))
        assertEquals("1:02:05", UiHelper.formatDuration(3725))
        // percents are cut, not rounded, and clamp at 100
        assertEquals("45.6%", 45.678.percentage(1))
        assertEquals("100%", 100.5.percentage(1))
        assertEquals("66.6%", 66.66f.floatPercentage(1))
    }
}
