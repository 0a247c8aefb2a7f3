/*
 * Walks the message inbox under Robolectric: a conversation is picked by its title, its message
 * list opens, and the first message opens either a web page or the invitation screen. Helpers
 * chain in that order. openConversation starts MyMessageActivity and MessageListActivity.
 * openFirst returns the intent that a message tap started. invite builds InviteActivity from that
 * intent. Local broadcasts are collected into one list so a test can check the last action and
 * extras sent. Tests that accept or refuse an invitation call ServerState.restoreInvitation in
 * finally. That marks M2 and M5 unread, sets M5 pending, clears U4's default class and removes U4
 * from class C3.
 */
package com.selrifen.www.selflearning.module.mine.message

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.Screens.row
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.net.HttpService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyMessageActivityTest {

    /**
     * Filled in arrival order by every receiver this test registered; tests read last() for the
     * newest broadcast.
     */
    private val received = ArrayList<Intent>()

    /** Starts the inbox and taps the conversation titled [title]; returns the list screen it opens. */
    private fun openConversation(title: String): MessageListActivity {
        val inbox = Robolectric.buildActivity(MyMessageActivity::class.java).setup().get()
        val rows = inbox.findViewById<RecyclerView>(R.id.rv_my_message)
        assertTrue(waitFor { rows.adapter!!.itemCount > 0 })
        // first() throws when no row carries the title, failing the test with no match rather than
        // tapping a wrong row.
        val at = (0 until rows.adapter!!.itemCount).first { row(rows, it).findViewById<TextView>(R.id.tv_item_my_message_title).text.toString() == title }
        row(rows, at).findViewById<View>(R.id.layout_item_my_message).performClick()
        // The inbox only records the started intent; the list screen is built from it by hand.
        val list = Robolectric.buildActivity(MessageListActivity::class.java, shadowOf(inbox).nextStartedActivity).setup().get()
        assertTrue(waitFor { list.findViewById<RecyclerView>(R.id.rv_message).adapter!!.itemCount > 0 })
        return list
    }

    /** Taps the first row of the list and starts what it opens. */
    private fun openFirst(list: MessageListActivity): Intent {
        row(list.findViewById(R.id.rv_message), 0).performClick()
        // Returns the started intent without building an activity; callers decide which screen to
        // build from it.
        return shadowOf(list).nextStartedActivity
    }

    private fun invite(intent: Intent): InviteActivity {
        val invite = Robolectric.buildActivity(InviteActivity::class.java, intent).setup().get()
        // The wait is not asserted: callers read the agree button's text, which also covers the
        // invalid and finished states.
        waitFor { invite.findViewById<View>(R.id.tv_invite_agree).visibility == View.VISIBLE }
        return invite
    }

    /**
     * Registers on the application's LocalBroadcastManager, the manager the screens broadcast on,
     * for one action at a time.
     */
    private fun listen(action: String) = LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
            .registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) { received.add(intent) }
            }, IntentFilter(action))

    @Test
    fun invitationIsReadFromTheInboxAndAccepted() {
        TestBackend.loginAs("newbie")
        listen("messageUnRead")
        listen("classListChange")
        val list = openConversation("邀请加入")
        // Opening the conversation marks it read and broadcasts messageUnRead with unRead false;
        // the extra's default is true, so a missing extra fails.
        assertEquals(false, received.last().getBooleanExtra("unRead", true))
        assertEquals("待处理", row(list.findViewById(R.id.rv_message), 0).findViewById<TextView>(R.id.tv_item_message_status).text.toString())
        val invite = invite(openFirst(list))
        assertEquals("学校: 第二中学", invite.findViewById<TextView>(R.id.tv_invite_school).text.toString())
        assertEquals("加入", invite.findViewById<TextView>(R.id.tv_invite_agree).text.toString())
        try {
            invite.findViewById<View>(R.id.tv_invite_agree).performClick()
            // The button's text switches once the server accepts, and the class-list broadcast
            // must follow.
            assertTrue(waitFor { invite.findViewById<TextView>(R.id.tv_invite_agree).text.toString() == "已加入" })
            assertEquals("classListChange", received.last().action)
            // Asks the server directly for U4's classes, so the join is confirmed apart from what
            // the screen shows.
            val classes = HttpService.createService(UserApi::class.java).getUserClasses(hashMapOf("userId" to "U4")).blockingFirst().data!!
            assertEquals("C3", classes[0].classInfo[0].classId)
        } finally {
            ServerState.restoreInvitation()
        }
    }

    @Test
    fun noticeOpensItsPageExpiredInvitationIsInvalidAndRefusingIsShown() {
        TestBackend.loginAs("student1")
        try {
            val page = openFirst(openConversation("七年级(1)班"))
            assertEquals(WebActivity::class.java.name, page.component!!.className)
            assertEquals("消息详情", page.getStringExtra("title"))
            // TestBackend.start() gives the base address, to which the page path, message id M2
            // and a token parameter are appended.
            assertTrue(page.getStringExtra("url")!!.startsWith(TestBackend.start() + "selfLearning/photoHtml/showMessage.html?messageId=M2&token="))
            // student1's invitation is past its time: the agree button reads invalid and the
            // refuse button is hidden.
            val expired = invite(openFirst(openConversation("邀请加入")))
            assertEquals("无效", expired.findViewById<TextView>(R.id.tv_invite_agree).text.toString())
            assertEquals(View.INVISIBLE, expired.findViewById<View>(R.id.tv_invite_disagree).visibility)

            // newbie's invitation is still pending, so refusing it can be tested on the same
            // conversation title.
            TestBackend.loginAs("newbie")
            val pending = invite(openFirst(openConversation("邀请加入")))
            pending.findViewById<View>(R.id.tv_invite_disagree).performClick()
            assertTrue(waitFor { pending.findViewById<TextView>(R.id.tv_invite_agree).text.toString() == "已拒绝" })
        } finally {
            ServerState.restoreInvitation()
        }
    }
}
