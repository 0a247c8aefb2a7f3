/*
 * Hosts two pages, teacher tasks and self-learning, in a NoScrollViewPager that is switched only
 * by the IOSTab selection. The selected index sets the pager page and shows the divider line only
 * on the second page. An "index" argument given to this fragment is passed on to
 * TeacherTaskFragment. Both page fragments are created anew on each init and served through a
 * FragmentPagerAdapter on childFragmentManager.
 */
package com.selrifen.www.selflearning.module.task

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.module.task.self.SelfTaskFragment
import com.selrifen.www.selflearning.view.IOSTab
import com.selrifen.www.selflearning.view.NoScrollViewPager

class TaskFragment : BaseFragment() {

    override fun provideContentResId(): Int {
        return R.layout.fragment_task
    }

    override fun init() {
        showStatusBar()
        requireView().findViewById<IOSTab>(R.id.iosTab).setTabs("学习任务", "自主学习")
        requireView().findViewById<IOSTab>(R.id.iosTab).setOnSelectedItemChange(object : IOSTab.OnSelectedItemChangeListener{
            override fun onItemSelected(index: Int) {
                requireView().findViewById<NoScrollViewPager>(R.id.vp_task).currentItem = index
                if (index == 1) {
                    // The divider appears only for index 1. Otherwise it is INVISIBLE rather than
                    // GONE, so it keeps its layout space and the content does not shift when
                    // switching tabs.
                    requireView().findViewById<View>(R.id.line_task).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<View>(R.id.line_task).visibility = View.INVISIBLE
                }
            }
        })
        val teacherFragment = TeacherTaskFragment()
        val bundle = Bundle()
        // Without arguments, or without the key, the forwarded index is 0.
        bundle.putInt("index", arguments?.getInt("index") ?: 0)
        teacherFragment.arguments = bundle
        // List order must match the tab labels: position 0 is the teacher page and position 1 the
        // self-learning page.
        val fragments = arrayListOf<BaseFragment>(teacherFragment, SelfTaskFragment())
        requireView().findViewById<NoScrollViewPager>(R.id.vp_task).adapter =
            object : FragmentPagerAdapter(childFragmentManager) {
                override fun getCount(): Int = fragments.size
                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
