/*
 * Builds a report screen for one user and task: a collapsing header with avatar and name, two tabs
 * backed by a ViewPager, and summary lines filled from a network reply. init wires the app bar
 * listener, custom tab views, pager and button handlers in order. The tab listener moves the pager
 * and the pager listener reselects the tab, so either can start a change. When the task has an
 * engine task id, the current class is fetched and passed through ClassReportFetcher, and the
 * reply is copied onto the argument Task on the main thread before the text views are set.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebNavigator
import com.selrifen.www.selflearning.module.web.WebX5Activity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_test_report.*
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

/**
 *备课报告
 */
class PrepReportFragment : BaseFragment() {

    /**
     * Last app bar state, null until the first offset callback; comparing against it means the
     * title is reset only when the state actually changes.
     */
    private var state: CollapsingToolbarLayoutState? = null

    override fun provideContentResId(): Int {
        return R.layout.fragment_test_report
    }

    override fun init() {

        titleBar_test_report.setTitle("个人报告")
        titleBar_test_report.setLeftBack(View.OnClickListener {
            activity?.finish()
        })

        // verticalOffset is 0 when fully expanded and its absolute value reaches totalScrollRange
        // when fully collapsed; e.g. with a range of 300, an offset of -120 falls into the middle
        // branch. All three branches clear the title.
        app_bar_layout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                when {
                //展开状态
                    Math.abs(verticalOffset) == 0 -> {
                        if (state != CollapsingToolbarLayoutState.EXPANDED) {
                            state = CollapsingToolbarLayoutState.EXPANDED//修改状态标记为展开
                            collapsing_toolbar_layout.title = ""//设置title不显示
                        }
                    }
                //折叠状态
                    Math.abs(verticalOffset) >= appBarLayout.totalScrollRange -> {
                        if (state != CollapsingToolbarLayoutState.COLLAPSED) {
                            collapsing_toolbar_layout.title = ""//设置title不显示
                            state = CollapsingToolbarLayoutState.COLLAPSED//修改状态标记为折叠
                        }
                    }
                //中间状态
                    else -> {
                        if (state != CollapsingToolbarLayoutState.INTERMEDIATE) {
                            if (state == CollapsingToolbarLayoutState.COLLAPSED) {

                            }
                            collapsing_toolbar_layout.title = ""//设置title不显示
                            state = CollapsingToolbarLayoutState.INTERMEDIATE//修改状态标记为中间
                        }
                    }
                }
            }
        })

        // These titles set both the number of tabs and the pager's getCount, so they must stay in
        // the same order and length as fragments below.
        val titles = arrayOf("概况", "题目分析")

        // Read once and captured by the tab listener and the tab-building loop.
        val grayColor = resources.getColor(R.color.font_gray)
        val blackColor = resources.getColor(R.color.font_dark_black)

        // Selecting a tab shows its custom indicator, darkens its text and scrolls the pager;
        // unselecting undoes the first two.
        tabLayout_test_report.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.INVISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(grayColor)
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.customView?.findViewById<View>(R.id.view_tab_indicator)?.visibility = View.VISIBLE
                tab?.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(blackColor)
                if (tab != null) {
                    vp_test_report.setCurrentItem(tab.position, true)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // Both come from the fragment arguments and may be null; in the string templates below a
        // null id is written as the text null.
        val task: Task? = arguments?.getParcelable<Task>("task")
        val user: User? = arguments?.getParcelable("user")
        val token: String? = PreferenceStore.getInstance().getStringOrNull("token")

        ImageLoader.loadUrl(DensityUtils.toFullUrl(user?.photoPath), iv_test_report_user_avatar,
                R.mipmap.ic_avatar_default_student)
        tv_test_report_user_name.text = user?.realname

        // The chart fragment shares this fragment's arguments bundle, so it sees the same task and
        // user.
        val preChartFragment = PrepReportChartFragment()
        preChartFragment.arguments = arguments
        val onLineFragment = WebNavigator.createFragment()
        val bundle = Bundle()
        // Unlike the button URLs further down, this path is relative and is not passed through
        // toFullUrl.
        bundle.putString("url", "selfLearning/photoHtml/ShowPreviewItemList.html?status=2&userId=${user?.userId}&taskId=${task?.enginTaskId}&token=$token")
        onLineFragment.arguments = bundle

        // Index 0 is the overview chart and index 1 the web page, matching the order of titles.
        val fragments = arrayOf(preChartFragment, onLineFragment)

        titles.forEachIndexed { index, s ->
            val tabItemView = LayoutInflater.from(activity)
                    .inflate(R.layout.layout_custom_tab, tabLayout_test_report, false)
            val indicatorView = tabItemView.findViewById<View>(R.id.view_tab_indicator)
            val tabTextView = tabItemView.findViewById<TextView>(R.id.tv_tab_text)
            // Only the first tab starts with a visible indicator and dark text, matching the first
            // tab, which starts selected.
            if (index == 0) {
                indicatorView.visibility = View.VISIBLE
                tabTextView?.setTextColor(blackColor)
            } else {
                tabTextView?.setTextColor(grayColor)
            }
            tabTextView.text = s

            UiHelper.setRoundedColorBackground(indicatorView, resources.getColor(R.color.transparent),
                    DensityUtils.dp2pxF(activity, 2f))

            tabLayout_test_report.addTab(tabLayout_test_report.newTab().setCustomView(tabItemView))
        }

        indicatorView_test_report.indicatorWidth = DensityUtils.dp2px(activity, 20f)
        indicatorView_test_report.indicatorColor = resources.getColor(R.color.button_green)
        indicatorView_test_report.setupWithTabLayout(tabLayout_test_report)

        // getItem returns the prebuilt instances instead of creating new ones; getCount uses
        // titles.size, which must not exceed fragments.size or getItem would index out of range.
        vp_test_report.adapter = object : androidx.fragment.app.FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return titles.size
            }
        }
        vp_test_report.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Keeps the tab strip in step when the user swipes between pages.
            override fun onPageSelected(position: Int) {
                tabLayout_test_report.getTabAt(position)?.select()
            }

        })

        // This return leaves init, so without an engine task id no report is requested and the
        // ripple backgrounds and click handlers below are never set up.
        if (TextUtils.isEmpty(task?.enginTaskId))
            return

        // The current class is loaded on io, turned into the report request by ClassReportFetcher,
        // and the reply is handled on the main thread; errors go to the inherited onError.
        val studyTreeDisposable = UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap(ClassReportFetcher(user, task))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    //作业时长
                    task?.taskTimespan = (it.data?.task?.taskTimespan ?: 0).toLong()
                    // A missing zwl becomes "0"; the value is rounded half-up to one decimal, e.g.
                    // 0.8467 gives 0.8, and stored back as text. Text that is not a number throws
                    // here, and RxJava then routes that exception to onError.
                    val zwl = (it.data?.task?.zwl ?: 0.toString()).toDouble()
                    task?.zwl = BigDecimal(zwl).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
                    // Fields with a fallback get 0 when absent; the title, status and isAutonomy
                    // become null instead, overwriting what the argument Task held.
                    task?.lastTime = it.data?.task?.lastTime ?: 0L
                    task?.beginTime = it.data?.task?.beginTime ?: 0L
                    task?.taskTitile = it.data?.task?.taskTitile
                    task?.isDelay = it.data?.task?.isDelay ?: 0
                    task?.taskStatus = it.data?.task?.taskStatus
                    task?.isBiaozhun = it.data?.task?.isBiaozhun ?: 0
                    task?.isAutonomy = it.data?.task?.isAutonomy

                    // Standard completion is shown only when isBiaozhun is 1 and status is not 2;
                    // e.g. isBiaozhun 1 with status 0 gives 标准完成, with status 2 gives 已完成, and a
                    // null task always gives 已完成.
                    var statusDesc = if ((task == null || task.status != 2) && task?.isBiaozhun == 1) "标准完成"
                    else "已完成"
                    if (task?.isDelay == 1) {
                        // The delay suffix is added when isAutonomy is anything but "1", including
                        // null.
                        if (task?.isAutonomy != "1") {
                            statusDesc += "(延迟)"
                        }
                    }
                    tv_test_report_completion.text = statusDesc

                    val duration: String = UiHelper.formatDuration(task?.taskTimespan ?: 0)
                    // The 0% fallback appears only when the task or its zwl is null; a missing
                    // lastTime formats as the epoch start in the device time zone.
                    tv_test_report_user_correct_proportion.text = "正确率: ${task?.zwl?.toDouble()?.percentage(1) ?: "0%"}   用时: $duration"
                    tv_test_report_user_last_time.text = "最后操作: ${dateFormat.format(Date(task?.lastTime ?: 0))}"

                }, onError)

        // Added to the inherited compositeDisposable so it is disposed together with the
        // fragment's other subscriptions.
        compositeDisposable += studyTreeDisposable

        UiHelper.setRippleBackground(tv_test_report_question_wrong, resources.getColor(R.color.font_red),
                DensityUtils.dp2pxF(context, 22f), true)

        UiHelper.setRippleBackground(tv_test_report_question_all, resources.getColor(R.color.button_green),
                DensityUtils.dp2pxF(context, 22f), true)

        // Opens the wrong-items page (isWrong=1) in WebX5Activity below Android M and in
        // WebActivity from M on.
        tv_test_report_question_wrong.setOnClickListener {
            val urlString = DensityUtils.toFullUrl("/selfLearning/photoHtml/showErrorItem.html?userId=${user?.userId}&taskId=${task?.enginTaskId}&token=$token&contentType=${task?.contentType}&taskType=${task?.taskType}&isWrong=1")
            var intent: Intent
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                intent = Intent(activity, WebX5Activity::class.java)
            } else {
                intent = Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", urlString)
            startActivity(intent)
        }

        // Same as the wrong-items button except that isWrong is 0, which requests all items.
        tv_test_report_question_all.setOnClickListener {
            val userId = user?.userId
            val taskId = task?.enginTaskId
            val urlString = DensityUtils.toFullUrl("/selfLearning/photoHtml/showErrorItem.html?userId=$userId&taskId=$taskId&token=$token&contentType=${task?.contentType}&taskType=${task?.taskType}&isWrong=0")
            var intent: Intent
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                intent = Intent(activity, WebX5Activity::class.java)
            } else {
                intent = Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", urlString)
            startActivity(intent)
        }
    }

    /**
     * The three app bar positions the offset listener tells apart.
     */
    private enum class CollapsingToolbarLayoutState {
        /**
         * 展开状态
         */
        EXPANDED,
        /**
         * 折叠状态
         */
        COLLAPSED,
        /**
         * 中间状态
         */
        INTERMEDIATE
    }

    /**
     * Formats the last-operation time to the minute, in the default locale and time zone.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
}
