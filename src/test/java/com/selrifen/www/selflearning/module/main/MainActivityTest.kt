package com.selrifen.www.selflearning.module.main

import android.content.Intent
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.Screens.waitFor
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.util.PreferenceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun tabsSwitchPagesAndTheSloganIsKept() {
        TestBackend.loginAs("student1")
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("startApp", true)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.vp_main)
        val home = main.findViewById<TextView>(R.id.tv_main_tab_home)
        val mine = main.findViewById<TextView>(R.id.tv_main_tab_mine)
        assertTrue(home.isSelected)

        mine.performClick()
        assertEquals(3, pager.currentItem)
        assertTrue(mine.isSelected && !home.isSelected)
        main.findViewById<TextView>(R.id.tv_main_tab_task).performClick()
        assertEquals(1, pager.currentItem)

        waitFor { PreferenceStore.getInstance().getStringOrNull("soulSoothe") != null }
        assertEquals("每天进步一点点，坚持就是胜利。", PreferenceStore.getInstance().getStringOrNull("soulSoothe"))
        // The server's version is the installed one, so no update is offered.
        assertNull(main.supportFragmentManager.findFragmentByTag("dialog"))
    }
}
