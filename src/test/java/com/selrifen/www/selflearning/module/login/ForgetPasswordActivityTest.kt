/*
 * Tests the password-reset screen: typing a phone number, asking for a code, typing the code the
 * backend recorded for that number, entering the new password twice and submitting. open starts
 * the backend and builds the activity. Alerts are read by clicking a button through
 * Screens.alertOn. Because a successful reset changes a stored account, user U3 is captured when
 * the test class is built and restored after every test.
 */
package com.selrifen.www.selflearning.module.login

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForgetPasswordActivityTest {

    private val restore = TestBackend.keepUser("U3")

    @After
    fun putBack() = restore()

    private fun ForgetPasswordActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun ForgetPasswordActivity.alertOn(button: Int) = Screens.alertOn(this, findViewById(button))

    /**
     * Backend is loaded through the system class loader, not the test's own loader, so this
     * reaches the same class instance the running server uses; lastSms is static, hence
     * invoke(null), and its result is cast to a nullable String.
     */
    private fun smsCode(mobile: String) = Class.forName("com.selrifen.www.selflearning.server.Backend", true, ClassLoader.getSystemClassLoader())
            .getMethod("lastSms", String::class.java).invoke(null, mobile) as String?

    private fun open(): ForgetPasswordActivity {
        TestBackend.start()
        return Robolectric.buildActivity(ForgetPasswordActivity::class.java).setup().get()
    }

    @Test
    fun aTextedCodeSetsANewPassword() {
        val page = open()
        page.type(R.id.et_set_password_phone, "13800000003")
        page.findViewById<View>(R.id.tv_set_password_get_verify_code).performClick()
        val button = page.findViewById<TextView>(R.id.tv_set_password_get_verify_code)
        // The button text turns into the countdown "60" only after the request succeeds, which
        // confirms a code was sent.
        waitFor { button.text.toString() == "60" }
        assertFalse(button.isClickable)
        // During the countdown the button ignores clicks and focus moves to the code field.
        assertTrue(page.findViewById<EditText>(R.id.et_set_password_verify_code).hasFocus())

        page.type(R.id.et_set_password_verify_code, smsCode("13800000003")!!)
        page.type(R.id.et_set_password_new, "abc123")
        page.type(R.id.et_set_password_confirm, "abc123")
        assertEquals("修改成功", page.alertOn(R.id.tv_set_password_submit))
        // On success the screen finishes and the new password is stored locally under "password".
        assertTrue(page.isFinishing)
        assertEquals("abc123", PreferenceStore.getInstance().getStringOrNull("password"))
        // Logging in with the new password shows the server changed it too.
        assertEquals("13800000003", TestBackend.loginAs("student3", "abc123").alUser!!.mobile)
    }

    @Test
    fun wrongNumbersPasswordsAndCodesAreTold() {
        val page = open()
        // The code button checks the format before asking the server whether the number is
        // registered.
        page.type(R.id.et_set_password_phone, "1380000")
        assertEquals("请输入正确的手机号", page.alertOn(R.id.tv_set_password_get_verify_code))
        page.type(R.id.et_set_password_phone, "13900000000")
        assertEquals("该手机号未注册", page.alertOn(R.id.tv_set_password_get_verify_code))

        page.type(R.id.et_set_password_phone, "13800000003")
        // With the code empty, submit reports it before looking at the passwords.
        assertEquals("请填写验证码", page.alertOn(R.id.tv_set_password_submit))
        page.type(R.id.et_set_password_verify_code, "000000")
        page.type(R.id.et_set_password_new, "123456")
        page.type(R.id.et_set_password_confirm, "123456")
        // A password of digits only is refused, though its length of six is allowed.
        assertEquals("请输入6-16位数字与字母组合的密码", page.alertOn(R.id.tv_set_password_submit))
        page.type(R.id.et_set_password_new, "abc123")
        assertEquals("两次输入的密码不一致", page.alertOn(R.id.tv_set_password_submit))
        page.type(R.id.et_set_password_confirm, "abc123")
        // Every local check now passes, so the refusal comes from the server's check of "000000".
        assertEquals("验证码错误", page.alertOn(R.id.tv_set_password_submit))
        // A failed submit leaves the screen open.
        assertFalse(page.isFinishing)
    }
}
