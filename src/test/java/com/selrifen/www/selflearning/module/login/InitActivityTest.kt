/*
 * Tests the first-profile screen a new user fills in: the name is prefilled from the server, sex
 * is picked from a list dialog, the birth month from a year-month picker, and confirm saves the
 * profile and starts MainActivity. open logs in as "newbie", sets the needInit preference and
 * waits for the name to load. Both pickers are dialog fragments tagged "dialog". Saving marks the
 * account as set up, so user U4 is captured and restored after each test.
 */
package com.selrifen.www.selflearning.module.login

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.view.ItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class InitActivityTest {

    private val restore = TestBackend.keepUser("U4")

    @After
    fun putBack() = restore()

    /**
     * Clicks confirm and returns the alert text that Screens.alertOn reads.
     */
    private fun InitActivity.alertOnConfirm() = Screens.alertOn(this, findViewById(R.id.tv_init_confirm))

    private fun InitActivity.dialog(): View {
        // Running pending main-looper work commits the dialog's fragment transaction, so
        // findFragmentByTag finds it.
        ShadowLooper.idleMainLooper()
        return (supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).requireView()
    }

    private fun open(): InitActivity {
        TestBackend.loginAs("newbie")
        PreferenceStore.getInstance().putBoolean("needInit", true)
        val page = Robolectric.buildActivity(InitActivity::class.java).setup().get()
        waitFor { page.findViewById<EditText>(R.id.et_init_name).text.isNotEmpty() }
        return page
    }

    @Test
    fun theFirstProfileIsSavedAndLeadsToTheMainScreen() {
        val page = open()
        assertEquals("赵新", page.findViewById<EditText>(R.id.et_init_name).text.toString())
        page.findViewById<View>(R.id.item_view_init_sex).performClick()
        (page.dialog().findViewById<ViewGroup>(R.id.ll_list_dialog).getChildAt(0)).performClick()
        Thread.sleep(500)
        page.findViewById<View>(R.id.item_view_init_birth).performClick()
        page.dialog().findViewById<View>(R.id.tv_year_month_picker_confirm).performClick()
        val birth = page.findViewById<ItemView>(R.id.item_view_init_birth)
        waitFor { birth.content.isNotEmpty() }
        // With nothing chosen the picker offers January twelve years ago.
        assertEquals("${Calendar.getInstance().get(Calendar.YEAR) - 12}-01", birth.content.toString())
        assertEquals("男", page.findViewById<ItemView>(R.id.item_view_init_sex).content.toString())

        page.findViewById<View>(R.id.tv_init_confirm).performClick()
        // Saving goes to the server first, so the test waits until a screen start is recorded.
        waitFor { shadowOf(page).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // The default passed is true, so the assertion holds only if the flag was actually written
        // as false.
        assertFalse(PreferenceStore.getInstance().getBoolean("needInit", true))
        // A second login returns the saved profile: the account is marked set up, 男 is stored as
        // "male", and the birthday equals the month shown.
        val saved = TestBackend.loginAs("newbie")
        assertTrue(saved.isIni)
        assertEquals("male", saved.alUser!!.sex)
        assertEquals(birth.content.toString(), saved.alUser!!.birthday)
    }

    @Test
    fun nameSexAndBirthMonthAreAskedFor() {
        val page = open()
        // A name of one space counts as empty.
        page.findViewById<EditText>(R.id.et_init_name).setText(" ")
        assertEquals("请输入姓名", page.alertOnConfirm())
        page.findViewById<EditText>(R.id.et_init_name).setText("赵新")
        assertEquals("请选择性别", page.alertOnConfirm())
        // Setting the content directly skips the dialog. The checks run name, then sex, then birth
        // month, and each press reports only the first one missing.
        page.findViewById<ItemView>(R.id.item_view_init_sex).content = "女"
        assertEquals("请选择出生年月", page.alertOnConfirm())
        // No failed confirm starts another screen.
        assertTrue(shadowOf(page).peekNextStartedActivity() == null)
    }
}
