/*
 * Builds a two-tab ranking screen, score and diligence, each page a RankingFragment told which
 * ranking to show through an "order" argument. Each tab uses a custom view with its own text and
 * indicator. A tab listener restyles these and moves the ViewPager, while a page listener selects
 * the matching tab, keeping the two in step whether the user taps or swipes. A separate indicator
 * view, bound to the tab layout, draws the green 20dp indicator.
 */
package com.selrifen.www.selflearning.module.analysis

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
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import kotlinx.android.synthetic.main.activity_ranking.*

class RankingActivity : TransparentStatusBarActivity() {


    override fun init() {
        title_bar.setTitle("排行榜")
        title_bar.setRightText("本学期")
        title_bar.showRightButton()
        // The index in this array fixes the tab label, the page count and which fragment in the
        // fragments array below the tab shows, so the arrays must stay the same length and order.
        val tabs = arrayOf("成绩榜", "勤奋榜")
        val gray = resources.getColor(R.color.font_gray)
        val black = resources.getColor(R.color.font_dark_black)
        for (i in tabs.indices){
            val item = LayoutInflater.from(this).inflate(R.layout.layout_custom_tab,tabLayout_ranking,false)
            val indicatorView = item.findViewById<View>(R.id.view_tab_indicator)
            val tvText = item.findViewById<TextView>(R.id.tv_tab_text)
            // The tab listener is registered only after all tabs are added, so the automatic
            // selection of the first tab never reaches it. The first tab is therefore styled as
            // selected here by hand.
            if (i==0){
                indicatorView.visibility = View.VISIBLE
                tvText?.setTextColor(black)
            }else{
                tvText?.setTextColor(gray)
            }
            tvText.text = tabs[i]
            // Each tab's own indicator view gets a transparent rounded background with a 2dp
            // radius.
            UiHelper.setRoundedColorBackground(indicatorView,resources.getColor(R.color.transparent),DensityUtils.dpToPx(this,2f).toFloat())
            tabLayout_ranking.addTab(tabLayout_ranking.newTab().setCustomView(item))
        }
        indicatorView_ranking.indicatorWidth = DensityUtils.dpToPx(this,20f)
        indicatorView_ranking.indicatorColor = resources.getColor(R.color.button_green)
        indicatorView_ranking.setupWithTabLayout(tabLayout_ranking)
        tabLayout_ranking.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if(tab!=null){
                    tab.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.INVISIBLE
                    tab.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(gray)
                }
            }

            // Moving the pager fires onPageSelected, which selects this tab again. That call only
            // counts as a reselect, which does nothing, so the loop stops there.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if(tab!=null){
                    tab.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.VISIBLE
                    tab.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(black)
                    vp_ranking.setCurrentItem(tab.position,true)
                }
            }

        })

        // Order 0 goes to the score ranking and order 1 to the diligence ranking, matching tab
        // positions 0 and 1.
        val achievementFragment = RankingFragment()
        val achievementBundle = Bundle()
        achievementBundle.putInt("order",0)
        achievementFragment.arguments = achievementBundle
        val diligentFragment = RankingFragment()
        val diligentBundle = Bundle()
        diligentBundle.putInt("order",1)
        diligentFragment.arguments = diligentBundle
        val fragments = arrayOf(achievementFragment,diligentFragment)
        // getItem returns the two fragments built above rather than creating new ones. getCount
        // comes from tabs, so a tab without a fragment would index past the end of fragments.
        vp_ranking.adapter = object : FragmentPagerAdapter(supportFragmentManager){
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return tabs.size
            }

        }

        vp_ranking.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Selecting a tab that is already current counts as a reselect, and setting the pager
            // to its current page does not fire this callback again, so the two listeners do not
            // keep calling each other.
            override fun onPageSelected(position: Int) {
                tabLayout_ranking.getTabAt(position)?.select()
            }
        })
    }

    override fun setContentResId(): Int {
        return R.layout.activity_ranking
    }
}
