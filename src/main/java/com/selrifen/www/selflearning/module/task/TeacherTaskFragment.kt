/*
 * Builds a teacher task screen with three tabs: unfinished, completed and expired. Each tab has a
 * custom view and sits over an IndicatorView and a ViewPager. Each page is a
 * TeacherTaskListFragment that receives a taskListType code and the showAllTerm flag. Tab
 * selection and page selection each drive the other, so tab positions and page positions must stay
 * in the same order. After layout, the pager jumps to the page given by the "index" argument.
 */
package com.selrifen.www.selflearning.module.task

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.view.IndicatorView

class TeacherTaskFragment : BaseFragment() {

    /**
     * Read once in init from the "showAllTerm" argument, and false when there are no arguments; it
     * is then copied into every page's arguments.
     */
    private var allTerm: Boolean = false
    override fun provideContentResId(): Int {
        return R.layout.fragment_teacher_task
    }

    override fun init() {
        // Read once here so that both tab listener callbacks reuse the same two colours.
        val fontGray = resources.getColor(R.color.font_gray)
        val darkBlack = resources.getColor(R.color.font_dark_black)
        allTerm = arguments?.getBoolean("showAllTerm", false) ?: false


        // This order fixes the tab positions and must match the fragments array below; getCount
        // and getPageTitle also read this array.
        val tabTitles = arrayOf("未完成", "已完成", "已过期")
        for (index in tabTitles.indices) {
            // Passing the TabLayout as parent with attachToRoot false gives the view matching
            // layout params without adding it; setCustomView attaches it.
            val tabItemView = LayoutInflater.from(requireContext()).inflate(
                R.layout.layout_custom_tab,
                requireView().findViewById(R.id.tabLayout_teacher_task), false
            )
            val tvTabName = tabItemView.findViewById<TextView>(R.id.tv_tab_text)
            // The first tab added becomes the selected tab, so only index 0 starts dark and the
            // others start gray.
            if (index == 0) {
                tvTabName?.setTextColor(darkBlack)
            } else {
                tvTabName?.setTextColor(fontGray)
            }
            tvTabName.text = tabTitles[index]
            val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout_teacher_task)
            val newTab = tabLayout.newTab()
            newTab.setCustomView(tabItemView)
            tabLayout.addTab(newTab)
        }

        val indicatorView =
            requireView().findViewById<IndicatorView>(R.id.indicatorView_teacher_task_list)
        indicatorView.indicatorWidth = DensityUtils.dp2px(requireContext(), 40f)
        indicatorView.indicatorColor = resources.getColor(R.color.button_green)
        val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout_teacher_task)
        indicatorView.setupWithTabLayout(tabLayout)
        // When a tab is selected, its text turns dark and the pager moves to the same position.
        // When a tab is unselected, its text goes back to gray.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val tabItemView = tab?.customView
                val tvTabName = tabItemView?.findViewById<TextView>(R.id.tv_tab_text)
                tvTabName?.setTextColor(fontGray)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                val tabItemView = tab?.customView
                val tvTabName = tabItemView?.findViewById<TextView>(R.id.tv_tab_text)
                tvTabName?.setTextColor(darkBlack)
                // Only a non-null tab has a position to sync the pager to.
                if (tab != null) {
                    val vpHomework =
                        requireView().findViewById<ViewPager>(R.id.vp_teacher_task)
                    // When a page swipe selected this tab, the pager is already on this position,
                    // so the call does not start another page change.
                    vpHomework.setCurrentItem(tab.position, true)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }
        })

        // Each page gets its own Bundle, differing only in the taskListType code.
        val completedBundle = Bundle().apply {
            putInt("taskListType", TaskListType.COMPLETED)
            putBoolean("showAllTerm", allTerm)
        }
        val completedTaskFragment = TeacherTaskListFragment().apply {
            arguments = completedBundle
        }
        val unfinishedBundle = Bundle().apply {
            putInt("taskListType", TaskListType.UNFINISHED)
            putBoolean("showAllTerm", allTerm)
        }

        val unfinishedTaskFragment = TeacherTaskListFragment().apply {
            arguments = unfinishedBundle
        }
        val expiredBundle = Bundle().apply {
            putInt("taskListType", TaskListType.EXPIRED)
            putBoolean("showAllTerm", allTerm)
        }

        val expiredTaskFragment = TeacherTaskListFragment().apply {
            arguments = expiredBundle
        }
        // Page order is unfinished, completed, expired, so tab 0 shows unfinished, tab 1 completed
        // and tab 2 expired, as in tabTitles.
        val fragments = arrayOf(unfinishedTaskFragment, completedTaskFragment, expiredTaskFragment)

        val vpHomework = requireView().findViewById<ViewPager>(R.id.vp_teacher_task)
        // With only three pages, a limit of 3 keeps every page alive, so a page's list is not torn
        // down when the user moves two tabs away.
        vpHomework.offscreenPageLimit = 3
        // Child fragment manager nests the pages under this fragment; getItem returns the prebuilt
        // instances instead of creating new ones.
        vpHomework.adapter =
            object : FragmentPagerAdapter(childFragmentManager) {

                override fun getItem(position: Int): Fragment {
                    return fragments[position]
                }

                override fun getCount(): Int {
                    return tabTitles.size
                }

                override fun getPageTitle(position: Int): CharSequence {
                    return tabTitles[position]
                }

            }

        requireView().findViewById<ViewPager>(R.id.vp_teacher_task)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Swiping selects the matching tab, which fires onTabSelected above to recolour
                // the tab text.
                override fun onPageSelected(position: Int) {
                    val tab =
                        requireView().findViewById<TabLayout>(R.id.tabLayout_teacher_task)
                            .getTabAt(position)
                    tab?.select()
                }
            })

        // Posting waits until the pager has been laid out with its adapter. For example, index 2
        // opens the expired page directly without a scroll animation, and a missing index stays on
        // page 0.
        requireView().findViewById<ViewPager>(R.id.vp_teacher_task).post(object : Runnable {
            override fun run() {
                val index = arguments?.getInt("index", 0) ?: 0
                requireView().findViewById<ViewPager>(R.id.vp_teacher_task)
                    .setCurrentItem(index, false)
            }
        })
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
