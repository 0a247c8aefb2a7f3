/*
 * Shows homework on three pages (unfinished, finished and expired), with a tab strip kept in step
 * with a ViewPager. init builds the custom tabs, attaches an indicator, and creates one
 * HomeworkListFragment per page whose arguments choose the list. Selecting a tab moves the pager,
 * and moving the pager selects the tab, so either one drives the other. Last, the pager opens the
 * page given by the "index" extra.
 */
package com.selrifen.www.selflearning.module.homework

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
import kotlinx.android.synthetic.main.activity_homework_list.*

class HomeworkListActivity : TransparentStatusBarActivity() {
    override fun setContentResId(): Int= R.layout.activity_homework_list

    override fun init() {
        title_bar.setTitle("练习列表")
        title_bar.setLeftBack(View.OnClickListener { finish() })

        val fontGray=resources.getColor(R.color.font_gray)
        val darkBlack=resources.getColor(R.color.font_dark_black)

        val nameArray= arrayOf("未完成","已完成","已过期")

        // The tabs are added before the selection listener exists, so the automatic selection of
        // the first tab fires no callback. The loop therefore colours tab 0 dark and the others
        // gray by hand.
        for (i in 0 until nameArray.size){
            val view = LayoutInflater.from(this).inflate(R.layout.layout_custom_tab, tabLayout_homework, false)
            val tvTabText = view.findViewById<TextView>(R.id.tv_tab_text)
            if (i==0){
                tvTabText?.setTextColor(darkBlack)
            }else{
                tvTabText?.setTextColor(fontGray)
            }
            tvTabText.text = nameArray[i]
            tabLayout_homework.addTab(tabLayout_homework.newTab().setCustomView(view))
        }
        indicatorView_homework_list.setIndicatorWidth(DensityUtils.dp2px(this, 20f))
        indicatorView_homework_list.setIndicatorColor(resources.getColor(R.color.button_green))
        indicatorView_homework_list.setupWithTabLayout(tabLayout_homework)
        // These callbacks recolour the tab text. onTabSelected also moves the pager to that tab with a smooth
        // scroll.
        tabLayout_homework.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(fontGray)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(darkBlack)
                // onPageSelected then calls select on this same tab. That only reaches the empty
                // onTabReselected, so the two listeners don't loop.
                if (tab != null) vp_homework.setCurrentItem(tab.position,true)
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // The order must match nameArray. Page 0 is finish "0" with overdue false, page 1 is
        // finish "1", and page 2 is finish "0" with overdue true.
        val fragments= arrayOf(
                HomeworkListFragment().apply {
                    arguments= Bundle().apply {
                        this.putString("finish","0")
                        this.putBoolean("overdue",false)

                    }
                },
                HomeworkListFragment().apply {
                    arguments= Bundle().apply {
                        this.putString("finish","1")
                        this.putBoolean("overdue",false)
                    }
                },
                HomeworkListFragment().apply {
                    arguments= Bundle().apply {
                        this.putString("finish","0")
                        this.putBoolean("overdue",true)
                    }
                }
        )
        // With three pages, a limit of 3 keeps every fragment attached while swiping, so no page
        // is rebuilt.
        vp_homework.offscreenPageLimit=nameArray.size
        vp_homework.adapter=object :FragmentPagerAdapter(supportFragmentManager){
            // Returns the instances built above rather than creating new ones on each call.
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int  = nameArray.size

            override fun getPageTitle(position: Int): CharSequence = nameArray[position]


        }

        vp_homework.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val tabAt = tabLayout_homework.getTabAt(position)
                tabAt?.select()
            }
        })
        // Posted so the jump happens once the pager is set up. For example, index 2 jumps straight
        // to the expired page, and onPageSelected then selects tab 2. With the default 0 the pager
        // is already on that page and tab 0 is already selected.
        vp_homework.post {
            val index = intent.getIntExtra("index", 0)
            // ViewPager clamps an out-of-range index to the range 0 to 2.
            vp_homework.setCurrentItem(index,false)
        }


    }
}
