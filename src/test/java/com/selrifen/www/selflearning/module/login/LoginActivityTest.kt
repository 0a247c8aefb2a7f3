/*
 * Tests the login screen. open starts the backend and builds LoginActivity, and logIn types both
 * fields, presses the button and waits for either an alert or a started screen. The cases cover
 * the empty-field and wrong-password messages, a masked password field, routing a first login to
 * InitActivity, and prefilling the last user's mobile number.
 */
package com.selrifen.www.selflearning.module.login

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private fun open(): LoginActivity {
        TestBackend.start()
        return Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    /** Types [name] and [password], presses 登录 and returns the alert text shown (after the 500 ms throttle). */
    private fun logIn(login: LoginActivity, name: String, password: String): String {
        login.findViewById<EditText>(R.id.et_login_name).setText(name)
        login.findViewById<EditText>(R.id.et_login_password).setText(password)
        val alert = login.findViewById<TextView>(R.id.tv_alert_activity)
        // Waiting for the earlier alert to hide makes sure the text read afterwards belongs to
        // this press.
        waitFor { alert.visibility != View.VISIBLE }
        login.findViewById<TextView>(R.id.tv_login_button).performClick()
        // Either an alert or a started screen ends the wait; when a screen starts, the returned
        // text is not checked.
        waitFor { alert.visibility == View.VISIBLE || shadowOf(login).peekNextStartedActivity() != null }
        return alert.text.toString()
    }

    @Test
    fun emptyFieldsAndAWrongPasswordAreToldAndNothingStarts() {
        val login = open()
        assertEquals("用户名不能为空", logIn(login, "", "123456"))
        assertEquals("密码不能为空", logIn(login, "student1", ""))
        assertEquals("用户名或密码错误", logIn(login, "student1", "wrong1"))
        // Failed logins start nothing and store no token.
        assertNull(shadowOf(login).nextStartedActivity)
        assertNull(PreferenceStore.getInstance().getStringOrNull("token"))
    }

    @Test
    fun thePasswordTypedOnTheKeyPadIsMasked() {
        val password = open().findViewById<EditText>(R.id.et_login_password)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun aFirstLoginGoesToProfileSetupAndKeepsLoginBelow() {
        val login = open()
        logIn(login, "newbie", "123456")
        assertEquals(InitActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // Login stays open beneath InitActivity, so going back returns to it.
        assertFalse(login.isFinishing)
        assertTrue(PreferenceStore.getInstance().getBoolean("needInit", false))
    }

    @Test
    fun theLastUserIsOfferedByMobileNumber() {
        // The earlier login stores a user, and the new screen fills the name field with that
        // user's mobile number rather than the name "student1".
        TestBackend.loginAs("student1")
        val name = open().findViewById<EditText>(R.id.et_login_name)
        waitFor { name.text.isNotEmpty() }
        assertEquals("13800000001", name.text.toString())
    }
}
