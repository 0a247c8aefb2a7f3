/*
 * Tests MainActivity: tab clicks select pages in the ViewPager, the slogan fetched at start is
 * stored in preferences, a newer server version leads through the update dialog to a
 * DownloadManager request and an install intent, and back-stack pops requested while the screen is
 * stopped take effect once it returns. ServerState.offerVersion changes the version the server
 * reports and is set back in finally. Lifecycle steps are driven through the ActivityController
 * kept from buildActivity.
 */
package com.selrifen.www.selflearning.module.main

import android.app.DownloadManager
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.module.mine.message.ServerState
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun tabsSwitchPagesAndTheSloganIsKept() {
        TestBackend.loginAs("student1")
        // Both startup tests build the screen with startApp set to true.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("startApp", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.vp_main)
        val home = main.findViewById<TextView>(R.id.tv_main_tab_home)
        val mine = main.findViewById<TextView>(R.id.tv_main_tab_mine)
        assertTrue(home.isSelected)

        mine.performClick()
        // The tabs map to fixed pages: mine is page 3 and task is page 1.
        assertEquals(3, pager.currentItem)
        assertTrue(mine.isSelected && !home.isSelected)
        main.findViewById<TextView>(R.id.tv_main_tab_task).performClick()
        assertEquals(1, pager.currentItem)

        // The slogan arrives asynchronously and is stored under "soulSoothe".
        waitFor { PreferenceStore.getInstance().getStringOrNull("soulSoothe") != null }
        assertEquals("每天进步一点点，坚持就是胜利。", PreferenceStore.getInstance().getStringOrNull("soulSoothe"))
        // The server's version is the installed one, so no update is offered.
        assertNull(main.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstaller() {
        TestBackend.loginAs("student1")
        // The offered version is set above the value restored in finally, which the first test's
        // assertion says matches the installed version.
        ServerState.offerVersion(2020042400)
        // As on a phone, the public folders (Download, ...) lie in the shared storage's root; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("startApp", true)
            val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            waitFor { main.supportFragmentManager.findFragmentByTag("dialog")?.view != null }
            val dialog = main.supportFragmentManager.findFragmentByTag("dialog")!!.requireView()
            assertEquals("发现新版本", dialog.findViewById<TextView>(R.id.tv_my_dialog_title).text.toString())
            // In the update dialog, the left button is the one that starts the download.
            dialog.findViewById<TextView>(R.id.tv_my_dialog_left).performClick()
            // The dialog is gone once it is dismissed, so the test waits for that before looking
            // at the download manager.
            waitFor { main.supportFragmentManager.findFragmentByTag("dialog") == null }

            // One download of the offered address, into Download/AWayXueXi/, which the stand-in serves.
            val manager = main.getSystemService(DownloadManager::class.java)
            // Exactly one request was queued.
            assertEquals(1, shadowOf(manager).requestCount)
            // The query cursor yields the id of that single download; use closes the cursor.
            val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
            val request = shadowOf(shadowOf(manager).getRequest(id))
            assertEquals(TestBackend.start() + "alEngin/apk/selflearning-1.4.1.apk", request.uri.toString())
            assertTrue(request.destination.path!!.endsWith("/Download/AWayXueXi/AWayXueXi_1.4.1.apk"))
            // The requested address really serves the package from the test server.
            assertEquals("selflearning 1.4.1 (stand-in package)", URL(request.uri.toString()).readText())

            // Marking the request successful and broadcasting completion with its id acts like the
            // system finishing the download, and the activity then starts the installer.
            request.status = DownloadManager.STATUS_SUCCESSFUL
            main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            waitFor { shadowOf(main).peekNextStartedActivity() != null }
            val install = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            // The package is handed over as a content URI, not a file path, with the Android
            // package MIME type.
            assertEquals("content", install.data!!.scheme)
            assertEquals("application/vnd.android.package-archive", install.type)
        } finally {
            ServerState.offerVersion(2020042300)
        }
    }

    @Test
    fun fragmentsPoppedAfterTheScreenIsLeftGoWhenItIsBack() {
        TestBackend.loginAs("student1")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        main.showFragment(Fragment(), R.id.fl_root)
        main.showFragment(Fragment(), R.id.fl_root)
        // Settling runs the pending fragment transactions, so the count includes both shown
        // fragments.
        Screens.settle(0)
        val entries = main.supportFragmentManager.backStackEntryCount
        // After onSaveInstanceState, a FragmentManager pop that does not allow state loss throws,
        // so the two pops below test how popFragment behaves while the screen is stopped.
        screen.pause().saveInstanceState(Bundle()).stop()
        // One pop with argument 1 and one without remove two entries in total; for example, 3
        // entries drop to 1 once the screen is back.
        main.popFragment(1)
        main.popFragment()
        screen.restart().resume()
        Screens.settle(0)
        // The pops take effect only after restart and resume, plus one more settle.
        assertEquals(entries - 2, main.supportFragmentManager.backStackEntryCount)
    }
}
