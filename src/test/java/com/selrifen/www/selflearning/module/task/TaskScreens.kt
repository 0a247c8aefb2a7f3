package com.selrifen.www.selflearning.module.task

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.TestBackend
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.module.mine.Screens
import org.robolectric.Robolectric

/** Helpers shared by the task list tests (student1, class C1, the seeded tasks E1..E9). */
object TaskScreens {
    /** Logs [login] in and opens the main screen, as after a login. */
    fun main(login: String = "student1"): MainActivity {
        TestBackend.loginAs(login)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Shows [fragment] over the main screen through BaseActivity.showFragment (container fl_root). */
    fun <T : BaseFragment> show(fragment: T, login: String = "student1"): T {
        main(login).showFragment(fragment)
        Screens.waitFor { fragment.view != null }
        return fragment
    }

    /** Lays [list] out and joins the texts of its rows, so titles and their order can be checked. */
    fun shown(list: RecyclerView): String {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 8000)
        val out = StringBuilder()
        fun walk(v: View) {
            if (v is TextView && v.visibility == View.VISIBLE) out.append(v.text).append('|')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(list)
        return out.toString()
    }

    /** The row of [list] whose texts contain [title]. */
    fun rowWith(list: RecyclerView, title: String): View {
        shown(list)
        return (0 until list.childCount).map { list.getChildAt(it) }.first { row ->
            var found = false
            fun walk(v: View) {
                if (v is TextView && v.text.toString() == title) found = true
                if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
            walk(row)
            found
        }
    }
}
