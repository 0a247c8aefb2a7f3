/*
 * Checks the phone-change screen's input rules: each case opens a fresh EditPhoneActivity with an
 * empty "phone" extra, types a number and a code, presses one of two buttons and returns the alert
 * text that Screens.alert reads. The cases run from local format checks to the server's check of
 * the code.
 */
package com.selrifen.www.selflearning.module.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.Screens.text
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditPhoneActivityTest {

    /** A fresh screen with [mobile] and [code] typed in; [confirm] presses "确定", else "获取验证码". */
    private fun alertAfter(mobile: String, code: String, confirm: Boolean): String {
        // A new screen per case keeps typed text and any countdown from one case out of the next.
        val screen = Robolectric.buildActivity(EditPhoneActivity::class.java, Intent().putExtra("phone", "")).setup().get()
        screen.findViewById<EditText>(R.id.et_edit_phone).setText(mobile)
        screen.findViewById<EditText>(R.id.et_edit_phone_verify_code).setText(code)
        // The button is found by its label, and its parent view is what gets clicked.
        if (confirm) (text(screen.window.decorView, "确定")!!.parent as View).performClick()
        else screen.findViewById<View>(R.id.tv_edit_phone_get_verify_code).performClick()
        return Screens.alert(screen)
    }

    @Test
    fun phoneAndCodeRules() {
        // The backend is started first because the last case reaches the server's code check.
        TestBackend.start()
        assertEquals("手机号不能为空", alertAfter("", "", false))
        assertEquals("请输入正确的手机号", alertAfter("1380000", "", false))
        // An eleven-digit number beginning with 12 is refused just like the short one, even when a
        // code is typed.
        assertEquals("请输入正确的手机号", alertAfter("12800000001", "123456", true))
        assertEquals("请输入验证码", alertAfter("13900000009", "", true))
        // no code was sent to this number: the server turns the check down
        assertEquals("验证码错误", alertAfter("13900000009", "123456", true))
    }
}
