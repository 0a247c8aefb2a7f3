package com.selrifen.www.selflearning.module.main

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.fragment.SelectClassDialogFragment
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.view.TitleBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoClassFragmentTest {

    /** Logs in as [name], opens the main screen and, when the server answers 201, waits for the no-class page. */
    private fun mainAs(name: String): MainActivity {
        TestBackend.loginAs(name)
        UserClassRepository.getInstance().needRefresh()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.noClass() = supportFragmentManager.fragments.firstOrNull { it is NoClassFragment } as NoClassFragment?

    @Test
    fun aStudentInNoClassIsShownTheNoClassPageAndCanLogOut() {
        val main = mainAs("newbie")
        waitFor { main.noClass() != null }
        val page = main.noClass()!!.requireView()
        assertEquals("暂无班级", (page.findViewById<TitleBar>(R.id.title_bar).getChildAt(1) as TextView).text.toString())

        page.findViewById<View>(R.id.tv_no_class_button).performClick()
        assertNull(PreferenceStore.getInstance().getStringOrNull("token"))
        assertTrue(main.isFinishing)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Uri.parse("away://com.selrifen.www.selflearning/%2Flogin"), intent.data)
        assertEquals(LoginActivity::class.java.name, main.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }

    @Test
    fun choosingAClassClosesThePickerAndTheNoClassPage() {
        val main = mainAs("student1")
        main.notInClass()
        waitFor { main.noClass() != null }
        val page = main.noClass()!!.requireView()
        // The title bar's right button (back, title, right).
        page.findViewById<TitleBar>(R.id.title_bar).getChildAt(2).performClick()
        waitFor { (page.findViewById<RecyclerView>(R.id.rv_select_class_dialog)?.adapter?.itemCount ?: 0) > 0 }
        val list = page.findViewById<RecyclerView>(R.id.rv_select_class_dialog)
        // School S1 with its two classes.
        assertEquals(3, list.adapter!!.itemCount)
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor { main.noClass() == null }

        assertNull(main.noClass())
        assertTrue(main.supportFragmentManager.fragments.none { it is SelectClassDialogFragment })
        assertEquals("C2", UserClassRepository.getInstance().getCurrentClass().blockingFirst().classId)
    }
}
