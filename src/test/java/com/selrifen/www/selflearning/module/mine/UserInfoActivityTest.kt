/*
 * Drives the user-info screen under Robolectric against the test backend, checking that edits
 * reach the server and come back on a freshly opened screen. Each test logs in through
 * TestBackend, or only starts it, then taps items and feeds activity results back by hand through
 * the shadow activity. The e-mail path goes through the edit dialog. The phone path goes through
 * EditPhoneActivity, whose SMS code is read off the backend. Tests that change stored data write
 * the seeded values back at the end, so later tests see the same user.
 */
package com.selrifen.www.selflearning.module.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.fragment.EditDialogFragment
import com.selrifen.www.selflearning.module.login.EditPhoneActivity
import com.selrifen.www.selflearning.Screens.imageChecksReleased
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.Screens.text
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.view.ItemView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UserInfoActivityTest {

    /**
     * Returns only once the loaded user's name is shown, so callers can read item contents that
     * came from the server rather than the empty layout.
     */
    private fun open(): UserInfoActivity {
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        // waitFor's result is asserted, so a user that never loads fails here instead of in a
        // later comparison.
        assertTrue(waitFor { item(info, R.id.item_view_user_info_name) == "李明" })
        return info
    }

    /**
     * Reads the right-hand text of an ItemView, or null when it has no content.
     */
    private fun item(a: Activity, id: Int) = a.findViewById<ItemView>(id).content?.toString()

    /** Types [email] into the e-mail dialog and confirms; true when the dialog closed. */
    private fun confirmEmail(dialog: EditDialogFragment, email: String): Boolean {
        dialog.view!!.findViewById<EditText>(R.id.et_edit_dialog).setText(email)
        dialog.view!!.findViewById<View>(R.id.tv_edit_dialog_confirm).performClick()
        // Waits for the dialog's own check and any save call before reading isAdded; an invalid
        // address leaves the dialog open, a valid one dismisses it.
        settle(600)
        return !dialog.isAdded
    }

    /**
     * Looks up the backend class in the system class loader and calls its static lastSms for the
     * number; null until a code has been sent to that number, which is what the polling below
     * waits on.
     */
    private fun smsCode(mobile: String): String? = Class.forName("com.selrifen.www.selflearning.server.Backend", true, ClassLoader.getSystemClassLoader())
            .getMethod("lastSms", String::class.java).invoke(null, mobile) as String?

    @Test
    fun emailIsCheckedAndSavedAndTheNewPhoneNeedsTheSmsCode() {
        TestBackend.loginAs("student1")
        val info = open()
        val oldEmail = item(info, R.id.item_view_user_info_email)!!
        info.findViewById<View>(R.id.item_view_user_info_email).performClick()
        settle(0)
        val dialog = info.supportFragmentManager.findFragmentByTag("dialog") as EditDialogFragment
        // The same dialog instance is reused: a rejected address keeps it added, so the second
        // confirmEmail types into it again.
        assertTrue(!confirmEmail(dialog, "not-an-email"))
        assertEquals("请填写正确的邮箱", (ShadowToast.getLatestToast().view as TextView).text.toString())
        assertTrue(confirmEmail(dialog, "liming2@school.test"))

        info.findViewById<View>(R.id.item_view_user_info_phone).performClick()
        // Tapping the phone item starts EditPhoneActivity for a result and passes the current
        // number as the "phone" extra.
        val ask = shadowOf(info).nextStartedActivityForResult
        assertEquals("13800000001", ask.intent.getStringExtra("phone"))
        // The phone screen is built from the very intent the info screen started, so it sees the
        // same extras.
        val phone = Robolectric.buildActivity(EditPhoneActivity::class.java, ask.intent).setup().get()
        phone.findViewById<EditText>(R.id.et_edit_phone).setText("13900000001")
        phone.findViewById<View>(R.id.tv_edit_phone_get_verify_code).performClick()
        // The code is only readable after the send request has reached the backend, hence the wait
        // before typing it.
        assertTrue(waitFor { smsCode("13900000001") != null })
        phone.findViewById<EditText>(R.id.et_edit_phone_verify_code).setText(smsCode("13900000001"))
        (text(phone.window.decorView, "确定")!!.parent as View).performClick()
        assertTrue(waitFor { phone.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(phone).resultCode)
        // Robolectric does not route results between activities, so the phone screen's result
        // intent is handed to the info screen under the original request.
        shadowOf(info).receiveResult(ask.intent, Activity.RESULT_OK, shadowOf(phone).resultIntent)
        settle()

        // what the server stored comes back on a fresh screen; then put both back
        val again = open()
        assertEquals("liming2@school.test", item(again, R.id.item_view_user_info_email))
        assertEquals("13900000001", item(again, R.id.item_view_user_info_phone))
        // Both values are written back: the e-mail through the dialog, the phone by a made-up
        // result carrying "phoneNumber", which skips the SMS step.
        again.findViewById<View>(R.id.item_view_user_info_email).performClick()
        settle(0)
        assertTrue(confirmEmail(again.supportFragmentManager.findFragmentByTag("dialog") as EditDialogFragment, oldEmail))
        shadowOf(again).receiveResult(Intent(again, EditPhoneActivity::class.java), Activity.RESULT_OK, Intent().putExtra("phoneNumber", "13800000001"))
        settle()
        // A third fresh screen proves that the restored number was saved on the server.
        assertEquals("13800000001", item(open(), R.id.item_view_user_info_phone))
    }

    @Test
    fun avatarPickedInTheGalleryIsUploadedAndSavedAsThePhotoPath() {
        // Keeps the seeded photo path, both to detect the upload and to put it back afterwards.
        val user = TestBackend.loginAs("student1").alUser!!
        val info = open()
        // Checked right after loading, before the avatar tap starts any new image work.
        assertTrue("the avatar's check gave its connection back", imageChecksReleased())
        info.findViewById<View>(R.id.iv_user_info_avatar).performClick()
        settle(0)
        // The avatar tap opens a chooser; this option starts the gallery request.
        text(info.window.decorView, "从手机相册选择")!!.performClick()
        settle()
        // the gallery is another app's part: only its request (code 188) is seen here; its answer is played below
        val pick = shadowOf(info).nextStartedActivityForResult
        assertEquals(188, pick.requestCode)
        // A few bytes are enough for a picked file here; only its path and ".png" name are used
        // below.
        val file = File(info.cacheDir, "me.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        val picked = LocalMedia().apply { path = file.path; mimeType = "image/png" }
        // PictureSelector.putIntentResult builds the result data the screen reads, standing in for
        // the gallery's answer.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(arrayListOf(picked)))
        // Success is seen on the server: a fresh login must report a photo path different from the
        // seeded one.
        assertTrue(waitFor { TestBackend.loginAs("student1").alUser!!.photoPath != user.photoPath })
        val stored = TestBackend.loginAs("student1").alUser!!.photoPath
        // The stored path is the failure message, so a wrong suffix shows what was saved.
        assertTrue(stored, stored.endsWith(".png"))

        // put the seeded photo back
        UserRepository.getInstance(info).updateUser(TestBackend.loginAs("student1").alUser!!.apply { photoPath = user.photoPath }).blockingFirst()
    }

    @Test
    fun aNewPhoneBeforeTheUserIsLoadedIsShownWithoutACrash() {
        // Starts the backend without logging anyone in.
        TestBackend.start()
        // no stored user: nothing is loaded, so there is no user to save the number on
        val info = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        info.findViewById<View>(R.id.item_view_user_info_phone).performClick()
        // The result reaches a screen with no loaded user; the assertion below only needs the
        // number shown and the screen alive.
        shadowOf(info).receiveResult(shadowOf(info).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("phoneNumber", "13900000001"))
        assertEquals("13900000001", item(info, R.id.item_view_user_info_phone))
    }
}
