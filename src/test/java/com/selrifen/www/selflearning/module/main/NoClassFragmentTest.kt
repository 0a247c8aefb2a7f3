/*
 * Tests NoClassFragment, which MainActivity shows when the user belongs to no class. A new user
 * sees it and logs out through a deep link to the login screen. A student removed from class C1
 * opens the class list from the title bar, picks C2, and the home tab returns showing C2's task.
 * The repository's needRefresh is called before each screen is built, and server changes are
 * undone in finally.
 */
package com.selrifen.www.selflearning.module.main

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.fragment.SelectClassDialogFragment
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.module.mine.message.ServerState
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.view.TitleBar
import com.youth.banner.Banner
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
        // The refresh request comes before the activity is built, so the screen's class lookup
        // happens after it.
        UserClassRepository.getInstance().needRefresh()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns the no-class fragment among the activity's top-level fragments, or null while it is
     * absent.
     */
    private fun MainActivity.noClass() = supportFragmentManager.fragments.firstOrNull { it is NoClassFragment } as NoClassFragment?

    @Test
    fun aStudentInNoClassIsShownTheNoClassPageAndCanLogOut() {
        val main = mainAs("newbie")
        waitFor { main.noClass() != null }
        val page = main.noClass()!!.requireView()
        // A TitleBar's children are back, title and right button, so child 1 is the title.
        assertEquals("暂无班级", (page.findViewById<TitleBar>(R.id.title_bar).getChildAt(1) as TextView).text.toString())

        page.findViewById<View>(R.id.tv_no_class_button).performClick()
        // Logging out clears the token and finishes the main screen.
        assertNull(PreferenceStore.getInstance().getStringOrNull("token"))
        assertTrue(main.isFinishing)
        val intent = shadowOf(main).nextStartedActivity
        // The start goes through a URI, not a class; its path "/login" is percent-encoded as a
        // single segment.
        assertEquals(Uri.parse("away://com.selrifen.www.selflearning/%2Flogin"), intent.data)
        // Resolving the intent through the package manager shows the URI leads to LoginActivity.
        assertEquals(LoginActivity::class.java.name, main.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }

    @Test
    fun aStudentTakenOutOfTheirClassPicksAnotherFromTheTitleBar() {
        TestBackend.loginAs("student1")
        // keep saves class C1's data and returns a function that restores it; it runs in finally
        // because leaveClass changes the server.
        val restore = TestBackend.keep("classes", "C1")
        try {
            // Removes U1 from C1 on the server, leaving the other class of the school.
            ServerState.leaveClass("U1", "C1")
            UserClassRepository.getInstance().needRefresh()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitFor { main.noClass() != null }
            val bar = main.noClass()!!.requireView().findViewById<TitleBar>(R.id.title_bar)
            assertTrue(bar.isShown)
            assertEquals("暂无班级", (bar.getChildAt(1) as TextView).text.toString())
            // The title bar's right button (back, title, right).
            assertTrue(bar.getChildAt(2).isShown)
            bar.getChildAt(2).performClick()
            // The class list opens inside the no-class page, so the list is looked for in that
            // page's view.
            val page = main.noClass()!!.requireView()
            waitFor { (page.findViewById<RecyclerView>(R.id.rv_select_class_dialog)?.adapter?.itemCount ?: 0) > 0 }
            val list = page.findViewById<RecyclerView>(R.id.rv_select_class_dialog)
            // School S1 with the one class left to student1.
            assertEquals("实验中学|八年级(2)班|", Screens.shown(list))
            Screens.rowWith(list, "八年级(2)班").performClick()
            // Picking a class removes the no-class page.
            waitFor { main.noClass() == null }

            assertNull(main.noClass())
            // The picker dialog is closed as well.
            assertTrue(main.supportFragmentManager.fragments.none { it is SelectClassDialogFragment })
            // blockingFirst reads the current class synchronously.
            assertEquals("C2", UserClassRepository.getInstance().getCurrentClass().blockingFirst().classId)
            // The home tab now shows class C2's open task.
            val home = main.supportFragmentManager.fragments.first { it is HomeFragment }.requireView()
            val banner = home.findViewById<Banner>(R.id.banner_main)
            // Two banner items: C2's one open task plus the closing slide.
            assertTrue(waitFor { banner.realCount == 2 })
            @Suppress("UNCHECKED_CAST")
            val pages = banner.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Binds banner position 1, the task card, by hand to read its name.
            val card = pages.createViewHolder(home as ViewGroup, pages.getItemViewType(1)).also { pages.bindViewHolder(it, 1) }.itemView
            assertEquals("三角形练习", card.findViewById<TextView>(R.id.tv_item_main_card_task_name).text.toString())
        } finally {
            restore()
        }
    }
}
