/*
 * Logs in as student1, opens the Mine tab of MainActivity and waits for the profile to load. It
 * checks the name, the class and the unread-message badge, then clicks two items. The class item
 * starts the member list of the default class, and the wrong-book item opens a web page whose
 * address carries the login token.
 */
package com.selrifen.www.selflearning.module.mine

import android.view.View
import android.widget.TextView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.module.mine.myClass.ClassMemberListActivity
import com.selrifen.www.selflearning.module.web.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {

    @Test
    fun meTabShowsTheUserTheBadgeAndOpensClassesAndTheWrongBook() {
        // The login result is kept for its token, which the wrong-book address must end its prefix
        // with.
        val login = TestBackend.loginAs("student1")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tv_main_tab_mine).performClick()
        val name = main.findViewById<TextView>(R.id.tv_mine_name)
        // The profile loads asynchronously, and the other texts are read only after the name
        // appears.
        waitFor { name.text.toString() == "李明" }
        assertEquals("李明", name.text.toString())
        assertEquals("七年级(1)班", main.findViewById<TextView>(R.id.tv_mine_class).text.toString())
        // student1 has unread messages: the badge on the message item is on
        val badge = main.findViewById<View>(R.id.item_view_mine_message).findViewById<View>(R.id.view_item_notify)
        waitFor { badge.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, badge.visibility)

        // one school (two classes of it) -> straight to the members of its first (default) class
        main.findViewById<View>(R.id.item_view_mine_class).performClick()
        // The class item loads the class list before starting a screen, so the test waits for the
        // start.
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        val members = shadowOf(main).nextStartedActivity
        assertEquals(ClassMemberListActivity::class.java.name, members.component!!.className)
        assertEquals("C1", members.getStringExtra("classId"))
        // C1 is passed as the default class.
        assertTrue(members.getBooleanExtra("isDefault", false))

        main.findViewById<View>(R.id.item_view_mine_wrong_book).performClick()
        val web = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        assertEquals("错题本", web.getStringExtra("title"))
        val url = web.getStringExtra("url")!!
        // Unlike the home-tab check, this one pins the exact token of the current login.
        assertTrue(url, url.startsWith(TestBackend.start() + "selfLearning/photoHtml/wrongBook.html?userId=U1&subjectCode=subject.czsx&token=" + login.token))
    }
}
