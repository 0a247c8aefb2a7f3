/*
 * Covers the settings screen's links, the notification switch, logout, and the change-password
 * screen's checks. passwordScreen fills the three password fields and confirms, and Screens.alert
 * reads the message that follows. The successful change is reverted through UserApi directly, and
 * student3 logs in again. Logout is confirmed in the screen's dialog, tagged "dialog". The test
 * then checks that the token is cleared and the login screen starts.
 */
package com.selrifen.www.selflearning.module.mine.setting

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.Screens.text
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    /**
     * Returns the screen without waiting, so the caller reads whichever alert the confirm tap
     * produced.
     */
    private fun passwordScreen(old: String, new1: String, new2: String): EditPasswordActivity {
        val screen = Robolectric.buildActivity(EditPasswordActivity::class.java).setup().get()
        screen.findViewById<EditText>(R.id.et_edit_password_old).setText(old)
        screen.findViewById<EditText>(R.id.et_edit_password_new_1).setText(new1)
        screen.findViewById<EditText>(R.id.et_edit_password_new_2).setText(new2)
        screen.findViewById<View>(R.id.tv_edit_password_confirm).performClick()
        return screen
    }

    @Test
    fun settingsOpenTheirPagesSwitchNotificationsAndLogOut() {
        TestBackend.loginAs("student3")
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.item_view_setting_password).performClick()
        // Only the started intent's target is checked; the password screen has tests of its own
        // below.
        assertEquals(EditPasswordActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.item_view_setting_about).performClick()
        val about = Robolectric.buildActivity(AboutUsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // The about screen shows the app's version name after some leading text.
        assertTrue(about.findViewById<TextView>(R.id.tv_about_us_version_name).text.endsWith(" 1.4.1"))

        settings.findViewById<View>(R.id.item_view_setting_notification).performClick()
        val notify = Robolectric.buildActivity(NotificationSettingActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Each setting row is an item view holding its own switch with the shared switch_item id.
        val voice = notify.findViewById<View>(R.id.item_view_message_setting_voice).findViewById<SwitchCompat>(R.id.switch_item)
        assertTrue(voice.isChecked)
        voice.performClick()
        // The default passed is true, so the test fails unless the tap stored false.
        assertFalse(PreferenceStore.getInstance().getBoolean("notification_voice", true))

        settings.findViewById<View>(R.id.tv_setting_logout).performClick()
        settle(0)
        // settle(0) lets the dialog transaction commit before it is looked up by tag.
        val dialog = settings.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment
        (text(dialog.dialog!!.window!!.decorView, "退出登录") ?: text(dialog.requireView(), "退出登录"))!!.performClick()
        settle(0)
        // Either null or empty counts as logged out.
        assertTrue(PreferenceStore.getInstance().getStringOrNull("token").isNullOrEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordIsChangedThenPutBack() {
        TestBackend.loginAs("student3")
        val screen = passwordScreen("123456", "abc1234", "abc1234")
        assertEquals("修改成功", Screens.alert(screen))
        // The screen closes itself after success.
        assertTrue(waitFor { screen.isFinishing })
        // Logging in with the new password and getting a token shows the server stored it.
        assertTrue(TestBackend.loginAs("student3", "abc1234").token!!.isNotEmpty())
        // "123456" is not a valid new password on this screen: put it back through the same call
        HttpService.createService(UserApi::class.java).editPassword(hashMapOf(
                "originalPwd" to DensityUtils.encode(DensityUtils.encrypt("abc1234", "YOUR_SECRET_KEY_")),
                "newPwd" to DensityUtils.encode(DensityUtils.encrypt("123456", "YOUR_SECRET_KEY_")))).blockingFirst()
        // Logs in again with the same call as the start, after the password is back to its old
        // value.
        TestBackend.loginAs("student3")
    }

    @Test
    fun passwordRules() {
        TestBackend.loginAs("student3")
        // Each case fails at a different step: empty old, empty new, empty repeat, then format.
        assertEquals("请输入旧密码", Screens.alert(passwordScreen("", "abc1234", "abc1234")))
        assertEquals("请输入新密码", Screens.alert(passwordScreen("123456", "", "abc1234")))
        assertEquals("请再次输入新密码", Screens.alert(passwordScreen("123456", "abc1234", "")))
        // Letters only, seven characters, breaks the letters-and-digits rule.
        assertEquals("请输入6-16位数字与字母组合的密码", Screens.alert(passwordScreen("123456", "abcdefg", "abcdefg")))
        // The two new passwords differ by one character.
        assertEquals("两次输入的密码不一致", Screens.alert(passwordScreen("123456", "abc1234", "abc12345")))
        // Passes every local check with a valid new password; only the old password is wrong, so
        // the message comes from the server's answer.
        assertEquals("原密码错误", Screens.alert(passwordScreen("654321", "abc1234", "abc1234")))
    }
}
