/*
 * Shows an exam's results as two web pages in a ViewPager, switched by a TabLayout with custom tab
 * views and an indicator view. init builds the tabs, then attaches the selection listener, then
 * creates one web fragment per tab with the same query values, and finally sets the pager adapter.
 * Selecting a tab moves the pager, and a page change selects the matching tab, so the two controls
 * stay in step.
 */
package com.selrifen.www.selflearning.module.exam

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.module.web.WebNavigator
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import kotlinx.android.synthetic.main.activity_exam_result.*

class ExamResultActivity : TransparentStatusBarActivity() {

    override fun setContentResId(): Int {
        return R.layout.activity_exam_result
    }

    override fun init() {
        title_bar.applyDefaultStyle()
        // getStringExtra may return null; toString then gives the text null as the title instead
        // of failing.
        title_bar.setTitle(intent.getStringExtra("examName").toString())
        // The tab order must match the fragments array below, because a tab's position is used
        // directly as the pager index.
        val tabs = arrayOf("考情分析","题目详情")
        val tabUnSelectColor = resources.getColor(R.color.font_gray)
        val tabSelectColor = resources.getColor(R.color.font_dark_black)
        val tabLayout = tabLayout_exam_result
        for (i in tabs.indices) {
            val customView = LayoutInflater.from(this).inflate(R.layout.layout_custom_tab, tabLayout,false)
            val tvText = customView.findViewById<TextView>(R.id.tv_tab_text)
            // The first added tab is selected before any listener is attached, so its selected
            // colour is set here by hand rather than through onTabSelected.
            if (i == 0) {
                tvText?.setTextColor(tabSelectColor)
            }else{
                tvText?.setTextColor(tabUnSelectColor)
            }
            tvText.text = tabs[i]
            tabLayout.addTab(tabLayout.newTab().setCustomView(customView))
        }
        //顶部按钮指示使用IndicatorView
        val indicatorView = indicatorView_exam_result
        indicatorView.setIndicatorWidth(DensityUtils.dp2px(this,20f))
        indicatorView.setIndicatorColor(resources.getColor(R.color.button_green))
        indicatorView.setupWithTabLayout(tabLayout)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(tabUnSelectColor)
            }

            // Moving the pager fires onPageSelected, which calls select on this same tab; that
            // reaches the empty onTabReselected, so the two listeners do not call each other in a
            // loop.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(tabSelectColor)
                if (tab != null) {
                    vp_exam_result.setCurrentItem(tab.position ,true)
                }
            }
        })

        // These values go into the URLs through string templates, so a missing extra or preference
        // appears in the query as the literal text null.
        val teacherTaskId = intent.getStringExtra("teacherTaskId")
        val studentId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val token = PreferenceStore.getInstance().getStringOrNull("token")

            val examStatisticsFragment = WebNavigator.createFragment()
            val statisticsArgs = Bundle()
            statisticsArgs.putString("url", "/selfLearning/photoHtml/exam_statistics.html?teacherTaskId=$teacherTaskId&studentId=${studentId}&token=$token")
            examStatisticsFragment.arguments = statisticsArgs
            val itemDetailsFragment = WebNavigator.createFragment()
            val detailsArgs = Bundle()
            detailsArgs.putString("url", "/selfLearning/photoHtml/item_details.html?teacherTaskId=$teacherTaskId&studentId=${studentId}&token=$token")
            itemDetailsFragment.arguments = detailsArgs

        val fragments = arrayOf(examStatisticsFragment,itemDetailsFragment)
        // The fragments are created once above and returned by index, so position 0 is always the
        // statistics page and position 1 is always the item details page. getCount of 2 matches
        // the two tabs.
        vp_exam_result.adapter = object : FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

        }

        vp_exam_result.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // getTabAt returns null for a position with no tab, and in that case nothing is
                // selected.
                tabLayout_exam_result.getTabAt(position)?.select()
            }

        })

    }
}
