/*
 * Checks the class list, its member list and member card, and setting a default class, under
 * Robolectric. The list screen starts ClassMemberListActivity with class extras, and a member row
 * starts UserCardActivity. Setting a default makes the still-open list reload, and the new default
 * school moves to the top. Both tests leave the backend as seeded: one sets C1 back as the
 * default, and the other undoes its change through the restore function from TestBackend.keepUser.
 */
package com.selrifen.www.selflearning.module.mine.myClass

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.UserCardActivity
import com.selrifen.www.selflearning.Screens.row
import com.selrifen.www.selflearning.Screens.text
import com.selrifen.www.selflearning.Screens.waitFor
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
class MyClassListActivityTest {

    /** Presses "设为默认" on the member list and waits for "设置成功". */
    private fun setDefault(members: ClassMemberListActivity) {
        (text(members.window.decorView, "设为默认")!!.parent as View).performClick()
        assertTrue(waitFor { text(members.window.decorView, "设置成功") != null })
    }

    @Test
    fun classListMembersCardAndDefaultClass() {
        TestBackend.loginAs("student2")
        val list = Robolectric.buildActivity(MyClassListActivity::class.java).setup().get()
        val schools = list.findViewById<RecyclerView>(R.id.rv_one)
        // student2 is in two schools, so exactly two school rows are expected.
        assertTrue(waitFor { schools.adapter!!.itemCount == 2 })
        // the second school (第二中学, class C3) is not the default one
        row(schools, 1).findViewById<View>(R.id.fl_my_class_list_class).performClick()
        val open = shadowOf(list).nextStartedActivity
        assertEquals("C3", open.getStringExtra("classId"))
        // The extra's default is true, so a missing isDefault fails as well as a true one.
        assertFalse(open.getBooleanExtra("isDefault", true))

        val members = Robolectric.buildActivity(ClassMemberListActivity::class.java, open).setup().get()
        val rows = members.findViewById<RecyclerView>(R.id.rv_one)
        // Two members are listed; the second row is the student whose card is checked.
        assertTrue(waitFor { rows.adapter!!.itemCount == 2 })
        row(rows, 1).performClick()
        val card = shadowOf(members).nextStartedActivity
        assertEquals("student", card.getStringExtra("type"))
        assertEquals("王芳", card.getStringExtra("name"))
        val cardScreen = Robolectric.buildActivity(UserCardActivity::class.java, card).setup().get()
        assertEquals("学生名片", cardScreen.findViewById<TextView>(R.id.tv_user_card_title).text.toString())

        setDefault(members)
        // After success the screen shows the default label in place of the button.
        assertTrue(text(members.window.decorView, "默认") != null)
        // the class list reloads on changeDefaultClass; the server now lists the new default school first
        assertTrue(waitFor { (row(schools, 0).findViewById<TextView>(R.id.tv_my_class_list_school).text.toString() == "第二中学") })

        // put the default class back (C1 of 实验中学)
        val back = Intent(list, ClassMemberListActivity::class.java).putExtra("classId", "C1").putExtra("schoolId", "S1")
                .putExtra("className", "七年级(1)班").putExtra("schoolName", "实验中学").putExtra("isDefault", false)
        // Built from hand-made extras for C1, since no list row is tapped here; the same
        // setDefault call restores it.
        setDefault(Robolectric.buildActivity(ClassMemberListActivity::class.java, back).setup().get())
    }

    @Test
    fun aDefaultClassIsSetBeforeTheUserIsLoaded() {
        // keepUser returns a function that restores U2's stored data; finally calls it even when
        // an assertion fails.
        val restore = TestBackend.keepUser("U2")
        try {
            TestBackend.loginAs("student2")
            // Clearing the current user leaves the member screen with no loaded user when the
            // default is set.
            PreferenceStore.getInstance().putString("currentUser", "")
            val open = Intent(org.robolectric.RuntimeEnvironment.getApplication(), ClassMemberListActivity::class.java).putExtra("classId", "C3")
                    .putExtra("schoolId", "S2").putExtra("className", "七年级(3)班").putExtra("schoolName", "第二中学").putExtra("isDefault", false)
            val members = Robolectric.buildActivity(ClassMemberListActivity::class.java, open).setup().get()
            setDefault(members)
            assertTrue(text(members.window.decorView, "默认") != null)
        } finally {
            restore()
        }
    }
}
