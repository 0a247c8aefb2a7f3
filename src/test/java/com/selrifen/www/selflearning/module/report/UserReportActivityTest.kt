/*
 * Checks the learning report, shown both as UserReportActivity and as the report tab of the main
 * screen, under Robolectric. check waits for the student's name, the term in the list's header row
 * and at least one chapter, then compares them. The header's ring chart is driven directly through
 * the activity's adapter to show the no-data image. Other tests switch the current class or store
 * a file address as the photo, and check that chapters still show and that no error alert appears.
 * The photo path is written back in finally.
 */
package com.selrifen.www.selflearning.module.report

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.Screens.settle
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.repository.UserRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UserReportActivityTest {

    /** The term shown in the list's header row, or "" before it is bound. */
    private fun term(rv: RecyclerView): String {
        // Robolectric gives the list no real layout pass, so a fixed 480 by 4000 size is forced to
        // make the adapter bind its header holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        // Returns "" when position 0 has no bound holder, which the wait treats as not ready.
        return rv.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.tv_user_report_term)?.text?.toString() ?: ""
    }

    private fun check(root: View) {
        val rv = root.findViewById<RecyclerView>(R.id.rv_user_report)
        val name = root.findViewById<TextView>(R.id.tv_user_report_name)
        // The wait is not asserted; the assertions below report which part never arrived.
        waitFor { name.text.toString() == "李明" && term(rv).isNotEmpty() && rv.adapter!!.itemCount > 1 }
        assertEquals("李明", name.text.toString())
        assertEquals("2026-2027学年第一学期", term(rv))
        // Every data item is cast to Chapter, so a non-chapter item in the data list would throw
        // here.
        val chapters = (rv.adapter as UserReportAdapter).data.map { (it as Chapter).textBookName }
        // Only membership is checked, not order; the message prints the whole list.
        assertTrue(chapters.toString(), chapters.containsAll(listOf("第一章 有理数", "第二章 整式的加减")))
    }

    @Test
    fun theReportShowsTheStudentTheCurrentTermAndTheChapters() {
        TestBackend.loginAs("student1")
        val activity = Robolectric.buildActivity(UserReportActivity::class.java).setup().get()
        check(activity.window.decorView)
        // no error alert: the name and avatar are shown without a failure
        val alert = activity.findViewById<TextView>(R.id.tv_alert_activity)
        // The alert's text is the failure message, so an unexpected error is shown in the report.
        assertEquals(alert.text.toString(), View.GONE, alert.visibility)

        // a term whose statistics come back empty shows the no-data image, not the last term's ring
        val rv = activity.findViewById<RecyclerView>(R.id.rv_user_report)
        // Reads the no-data image of the header row, position 0, as bound at the time of the call.
        fun noData() = Screens.row(rv, 0).findViewById<View>(R.id.iv_user_report_ring_chart_no_data).visibility
        assertEquals(View.INVISIBLE, noData())
        // A null statistic for another term must switch the header to the no-data image.
        activity.adapter.setTermData("2025-2026学年第二学期", "2025-2", null)
        // The adapter is changed directly, so the header is rebound by hand before reading it
        // again.
        activity.adapter.notifyItemChanged(0)
        assertEquals(View.VISIBLE, noData())
    }

    @Test
    fun aClassWhoseBooksWereNeverOpenedStillShowsItsChapters() {
        TestBackend.loginAs("student1")
        // C2's books were never opened, yet its chapter list must still load.
        UserClassRepository.getInstance().updateCurrentClass("C2", "八年级(2)班")
        val activity = Robolectric.buildActivity(UserReportActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_user_report)
        waitFor { rv.adapter!!.itemCount > 1 }
        // Index 1 is the first chapter, after the header entry.
        assertEquals("第十一章 三角形", ((rv.adapter as UserReportAdapter).data[1] as Chapter).textBookName)
    }

    @Test
    fun theReportTabShowsTheSame() {
        val main = Screens.main()
        main.findViewById<View>(R.id.tv_main_tab_report).performClick()
        // Runs the queued fragment transaction so the report fragment's view exists before check.
        ShadowLooper.idleMainLooper()
        check(main.supportFragmentManager.fragments.first { it is UserReportFragment }.requireView())
        assertTrue("the avatar's check gave its connection back", Screens.imageChecksReleased())
    }

    @Test
    fun aPhotoKeptAtAFileAddressIsShownWithoutAFailure() {
        val repository = UserRepository.getInstance(RuntimeEnvironment.getApplication())
        val photo = TestBackend.loginAs("student1").alUser!!.photoPath
        // A file address replaces the seeded photo; finally puts the old path back even if the
        // test fails.
        repository.updateUser(TestBackend.loginAs("student1").alUser!!.apply { photoPath = "file:///sdcard/avatar.png" }).blockingFirst()
        try {
            val main = Screens.main()
            main.findViewById<View>(R.id.tv_main_tab_report).performClick()
            ShadowLooper.idleMainLooper()
            val name = main.findViewById<TextView>(R.id.tv_user_report_name)
            waitFor { name.text.toString() == "李明" }
            // Gives the avatar load time to fail before the fragment's alert is read.
            settle(200)
            val alert = main.supportFragmentManager.fragments.first { it is UserReportFragment }.requireView().findViewById<TextView>(R.id.tv_alert_fragment)
            assertEquals(alert.text.toString(), View.GONE, alert.visibility)
        } finally {
            repository.updateUser(TestBackend.loginAs("student1").alUser!!.apply { photoPath = photo }).blockingFirst()
        }
    }
}
