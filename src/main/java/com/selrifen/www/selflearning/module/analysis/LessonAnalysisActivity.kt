/*
 * Shows a lesson's mastery analysis across four tabs (all, mastered, not mastered, unknown), each
 * backed by its own LessonAnalysisFragment in a ViewPager. init builds the custom tab views, links
 * tab selection and page swipes in both directions, gives each fragment its type and taskType
 * arguments, then starts loading. getData fetches the current class, turns it through
 * ClassQueryFunction into a mastery request for the intent's "code", and on the main thread hands
 * each fragment its own list plus the shared version and domain values. Tabs, pages and the
 * fragments list are all matched by position, so their order must stay the same.
 */
package com.selrifen.www.selflearning.module.analysis

import android.content.Intent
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
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_lesson_analysis.*
import java.util.HashMap

class LessonAnalysisActivity : TransparentStatusBarActivity() {
    /**
     * Network failures reported through the base activity switch the screen to its network error
     * state.
     */
    override fun doOnNetworkError() {
        showNetworkError()
    }

    /**
     * A retry from the base activity runs the same fetch as the first load.
     */
    override fun reload() {
        getData()
    }

    /**
     * Filled once in init in tab order, so index 0 to 3 lines up with the tab titles; both getItem
     * and the data callback read it by position.
     */
    private val fragments: ArrayList<LessonAnalysisFragment> = arrayListOf()

    override fun init() {
        val data = intent.extras
        // Missing extras or a missing key leave the title empty rather than null.
        val name = data?.getString("name", "") ?: ""
        title_bar.setTitle(name)

        // 给 TabLayout 添加自定义 Tab
        val tabTitles = arrayOf("全部", "已掌握", "未掌握", "未知")
        val grayColor = resources.getColor(R.color.font_gray)
        val darkColor = resources.getColor(R.color.font_dark_black)
        for (i in tabTitles.indices) {
            val view = LayoutInflater.from(this).inflate(R.layout.layout_custom_tab, tabLayout_lesson_analysis, false)
            val tabIndicator = view.findViewById<View>(R.id.view_tab_indicator)
            val tabTitle = view.findViewById<TextView>(R.id.tv_tab_text)
            // Only the first tab starts highlighted, which matches the ViewPager opening on page
            // 0; after that, the selection listener below handles highlighting.
            if (i == 0) {
                tabIndicator.visibility = View.VISIBLE
                tabTitle?.setTextColor(darkColor)
            } else {
                tabTitle?.setTextColor(grayColor)
            }
            tabTitle.text = tabTitles[i]
            // The tab's own indicator gets a transparent background with 2dp corners; the visible
            // sliding bar comes from indicatorView_lesson_analysis.
            UiHelper.setRoundedColorBackground(
                tabIndicator,
                resources.getColor(R.color.transparent),
                DensityUtils.dpToPxFloat(this, 2F)
            )
            tabLayout_lesson_analysis.addTab(tabLayout_lesson_analysis.newTab().setCustomView(view))
        }
        indicatorView_lesson_analysis.setIndicatorWidth(DensityUtils.dpToPx(this, 20F))
        indicatorView_lesson_analysis.setIndicatorColor(resources.getColor(R.color.button_green))
        indicatorView_lesson_analysis.setupWithTabLayout(tabLayout_lesson_analysis)
        tabLayout_lesson_analysis.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Highlights the tab and moves the pager. When the page change below calls select() on
            // a tab that is already selected, TabLayout reports a reselect instead, so the two
            // listeners don't call each other in a loop.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    it.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.VISIBLE
                    it.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(darkColor)
                    vp_lesson_analysis.setCurrentItem(tab.position, true)
                }
            }

            // Resets the tab that lost selection to its plain look, so only one tab is highlighted
            // at a time.
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    it.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.INVISIBLE
                    it.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(grayColor)
                }
            }
        })

        // With no extras this falls back to 0, the same value getInt gives for a missing key.
        val taskType = data?.getInt("taskType") ?: 0

        // 初始化 ViewPager
        val allFragment = LessonAnalysisFragment()
        val allData = Bundle()
        allData.putInt("type", LessonAnalysisFragment.getTypeDefault())
        allData.putInt("taskType", taskType)
        allFragment.arguments = allData
        val masteredFragment = LessonAnalysisFragment()
        val masteredData = Bundle()
        masteredData.putInt("type", LessonAnalysisFragment.getTypeMastered())
        masteredData.putInt("taskType", taskType)
        masteredFragment.arguments = masteredData
        val notMasteredFragment = LessonAnalysisFragment()
        val notMasteredData = Bundle()
        notMasteredData.putInt("type", LessonAnalysisFragment.getTypeNotMastered())
        notMasteredData.putInt("taskType", taskType)
        notMasteredFragment.arguments = notMasteredData
        val unknownFragment = LessonAnalysisFragment()
        val unknownData = Bundle()
        unknownData.putInt("type", LessonAnalysisFragment.getTypeUnknown())
        unknownData.putInt("taskType", taskType)
        unknownFragment.arguments = unknownData
        fragments.add(allFragment)
        fragments.add(masteredFragment)
        fragments.add(notMasteredFragment)
        fragments.add(unknownFragment)
        // getCount returns tabTitles.size (4), which must equal fragments.size, or getItem would
        // index past the end of the list.
        vp_lesson_analysis.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return tabTitles.size
            }
        }

        // 使 ViewPager 和 TabLayout 滑动同步
        vp_lesson_analysis.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            // A swipe selects the matching tab, which then runs onTabSelected to update its
            // highlight.
            override fun onPageSelected(position: Int) {
                tabLayout_lesson_analysis.getTabAt(position)?.select()
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {

            }
        })
        // 保留全部 4 个页面
        vp_lesson_analysis.offscreenPageLimit = 4

        // 要加载数据
        showLoading(false)
        // The loading indicator is shown just before the first fetch; each result path of getData
        // hides it again.
        getData()
    }

    /**
     * Reads "code" again from the intent on every call, so a reload through reload() or request
     * code 6 asks for the same textbook. The class lookup and the mastery request run on io
     * threads, and the results are handled on the main thread.
     */
    private fun getData() {
        val data = intent.extras
        val code = data?.getString("code", "") ?: ""
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .flatMap(ClassQueryFunction(code))
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // Hides the loading indicator before the error reaches the shared onError handler.
                hideLoading()
            }
            .subscribe({
                val data = it.data
                // Missing keys become empty strings, and missing lists become empty ArrayLists
                // below, so every fragment always gets non-null values.
                val versionId = data?.get("versionId") as String? ?: ""
                val domainPwd = data?.get("domainPassWord") as String? ?: ""
                val domainId = data?.get("domainId") as String? ?: ""
                // The "all", "zw", "wzw" and "wz" lists go to fragments 0 to 3 in that order,
                // which matches the tab order.
                val allList = data?.get("all") as List<MutableMap<String, Any>>?
                val masteredList = data?.get("zw") as List<MutableMap<String, Any>>?
                val notMasteredList = data?.get("wzw") as List<MutableMap<String, Any>>?
                val unknownList = data?.get("wz") as List<MutableMap<String, Any>>?

                fragments[0].setData(code, versionId, domainPwd, domainId, allList ?: ArrayList())
                // All four fragments get the same code, versionId, domainPwd and domainId; only
                // the list differs.
                fragments[1].setData(code, versionId, domainPwd, domainId, masteredList ?: ArrayList())
                fragments[2].setData(code, versionId, domainPwd, domainId, notMasteredList ?: ArrayList())
                fragments[3].setData(code, versionId, domainPwd, domainId, unknownList ?: ArrayList())
                hideLoading()
            }, onError)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 请求码 6 返回时重新加载数据
        when (requestCode) {
            // Only request code 6 triggers a reload with the loading indicator; other codes are
            // ignored.
            6 -> {
                showLoading(false)
                getData()
            }
        }
    }

    /**
     * Builds the query map from the stored "currentUser" value (which may be null), the class id
     * and the textbook code, and returns the mastery request set to subscribe on io.
     */
    private class ClassQueryFunction(private val textBookCode: String) : Function<SchoolClass, Observable<BaseResponse<MutableMap<String, Any>>>> {
        override fun apply(schoolClass: SchoolClass): Observable<BaseResponse<MutableMap<String, Any>>> {
            val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
            val map = HashMap<String, String?>()
            map["userId"] = userId
            map["classId"] = schoolClass.classId
            map["textBookCode"] = textBookCode
            return HttpService.createService(AnalysisApi::class.java)
                .getTargetMastery(map)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
        }
    }

    /**
     * Gives the base activity the layout that the synthetic view references above are bound to.
     */
    override fun setContentResId() = R.layout.activity_lesson_analysis
}
