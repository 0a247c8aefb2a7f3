/*
 * Builds a three-page report for one student's task: a collapsing header with avatar and name, a
 * tab strip of custom views kept in step with a ViewPager, and a chart page, a timeline page and a
 * web page. The Task and User come from this fragment's arguments. The chart page gets the same
 * arguments, and the web page gets a URL built from the user id, enginTaskId and the stored token.
 * When enginTaskId is present, the current class is fetched and then the task study tree; on the
 * main thread the result is copied into the Task, shown in the header and handed to the timeline
 * page. Two buttons, visible only on the third page, open a web activity.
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
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.formatDuration
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.layout_practice_report.*
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class PracticeReportFragment : BaseFragment() {

    /**
     * Holds the last collapse phase so the title reset runs once per phase change, not on every
     * offset callback; it starts null, so the first callback always sets it.
     */
    private var state: CollapsingToolbarLayoutState? = null
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun provideContentResId(): Int = R.layout.layout_practice_report

    override fun init() {
        titleBar_practice_report.setTitle("个人报告")
        titleBar_practice_report.setLeftBack(View.OnClickListener {
            activity?.finish()
        })
        app_bar_layout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
                // The offset is 0 when fully expanded and negative while scrolling, so its
                // absolute value is compared with the scroll range; with a range of 300, -300
                // gives COLLAPSED and -120 gives INTERMEDIATE.
                if (verticalOffset == 0) {
                    if (state != CollapsingToolbarLayoutState.EXPANDED) {
                        state = CollapsingToolbarLayoutState.EXPANDED//修改状态标记为展开
                        collapsing_toolbar_layout.title = ""
                    }
                } else if (Math.abs(verticalOffset) >= appBarLayout!!.totalScrollRange) {
                    if (state != CollapsingToolbarLayoutState.COLLAPSED) {
                        collapsing_toolbar_layout.title = ""
                        state = CollapsingToolbarLayoutState.COLLAPSED//修改状态标记为折叠
                    }
                } else {
                    if (state != CollapsingToolbarLayoutState.INTERMEDIATE) {
                        collapsing_toolbar_layout.title = ""
                        state = CollapsingToolbarLayoutState.INTERMEDIATE//修改状态标记为中间
                    }
                }
            }
        })
        val titles = arrayOf("概况", "学习轨迹", "题目分析")
        val colorSecond = resources.getColor(R.color.font_gray)
        val colorSelected = resources.getColor(R.color.font_dark_black)
        // At first only tab 0 shows its indicator view and the dark text colour; the other tabs
        // start gray, and the listener below recolours them later.
        for (i in titles.indices) {
            val tabCustom = LayoutInflater.from(activity)
                .inflate(R.layout.layout_custom_tab, tabLayout_practice_report, false)
            val indicatorView = tabCustom.findViewById<View>(R.id.view_tab_indicator)
            val tvTitle = tabCustom.findViewById<TextView>(R.id.tv_tab_text)
            if (i == 0) {
                indicatorView.visibility = View.VISIBLE
                tvTitle?.setTextColor(colorSelected)
            } else {
                tvTitle?.setTextColor(colorSecond)
            }
            tvTitle.text = titles[i]
            UiHelper.setRoundedColorBackground(
                indicatorView,
                resources.getColor(R.color.transparent),
                DensityUtils.dp2pxF(activity, 2F)
            )
            tabLayout_practice_report.addTab(tabLayout_practice_report.newTab().setCustomView(tabCustom))
        }
        // A separate indicator, 20dp wide and green, follows the tab layout's selection.
        indicatorView_practice_report.indicatorWidth = DensityUtils.dpToPx(activity, 20F)
        indicatorView_practice_report.setIndicatorColor(resources.getColor(R.color.button_green))
        indicatorView_practice_report.setupWithTabLayout(tabLayout_practice_report)
        tabLayout_practice_report.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            // Selecting a tab also moves the pager, whose onPageSelected selects the tab again;
            // that second select lands on an already selected tab, which TabLayout routes to
            // onTabReselected (empty here), so the two listeners do not loop.
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab == null) return
                val view = tab.customView
                val tvTitle: TextView? = view?.findViewById(R.id.tv_tab_text)
                tvTitle?.setTextColor(colorSelected)
                vp_practice_report.setCurrentItem(tab.position, true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val view = tab?.customView
                val tvTitle: TextView? = view?.findViewById(R.id.tv_tab_text)
                tvTitle?.setTextColor(colorSecond)
            }
        })
        // Both values may be null; string concatenation below then inserts the text null into the
        // URLs.
        val task = arguments?.getParcelable<Task>("task")
        val student = arguments?.getParcelable<User>("user")
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        ImageLoader.loadUrl(DensityUtils.toFullUrl(student?.photoPath), iv_practice_report_user_avatar, R.mipmap.ic_avatar_default_student)
        tv_practice_report_user_name.text = student?.realname
        val fragmentTreeChart = PracticeReportChartFragment()
        // The chart page is given this fragment's own arguments Bundle object, task and user
        // included.
        fragmentTreeChart.arguments = arguments
        // The timeline page has no arguments until the study tree request succeeds and fills them
        // in.
        val fragmentStudyTree = PracticeReportTimelineFragment()
        val fragmentWebTasks = WebNavigator.createFragment()
        val bundle = Bundle()
        // Relative path with no leading slash, passed unchanged under "url"; the button paths
        // below start with "/" and go through toFullUrl.
        val path = "selfLearning/photoHtml/showItemList.html?userId=" + student?.userId + "&taskId=" + task?.enginTaskId + "&token=" + token
        bundle.putString("url", path)
        fragmentWebTasks.arguments = bundle

        // The order here must match titles, because getCount returns titles.size (3) and getItem
        // indexes this array by position.
        val fragmentList = arrayOf(fragmentTreeChart, fragmentStudyTree, fragmentWebTasks)
        val fragmentPagerAdapter = object : androidx.fragment.app.FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return titles.size
            }
        }
        vp_practice_report.adapter = fragmentPagerAdapter
        // With three pages, a limit of 2 keeps every page alive, so the timeline page stays in
        // place for the later refreshData call.
        vp_practice_report.offscreenPageLimit = 2
        vp_practice_report.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                tabLayout_practice_report.getTabAt(position)?.select()
                // The question buttons apply only to the web page at position 2; on any other page
                // they are hidden.
                layout_practice_report_button.visibility = if (position != 2) View.GONE else View.VISIBLE
            }
        })
        // With no enginTaskId nothing is requested and init returns here, before the two buttons
        // below get their backgrounds and click listeners.
        if (TextUtils.isEmpty(task?.enginTaskId)) {
            return
        }
        // The class lookup runs first because its classId is a request parameter; a missing userId
        // or taskId is sent as an empty string, failures go to onError, and the subscription is
        // held in compositeDisposable.
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass().subscribeOn(Schedulers.io()).flatMap {
            val params = hashMapOf<String, String>()
            params["userId"] = student?.userId ?: ""
            params["classId"] = it.classId
            params["taskId"] = task?.enginTaskId ?: ""
            HttpService.createService(TaskApi::class.java)
                .getTaskStudyTree(params)
                .subscribeOn(Schedulers.io())
        }.observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
            // Each server field is copied into the Task read from the arguments, and absent
            // numeric fields become 0.
            task?.taskTimespan = it.data?.task?.taskTimespan ?: 0
            val zwl = it.data?.task?.zwl?.toDouble() ?: 0.0
            // Rounds zwl half-up to one decimal and stores it as text, for example 0.8666 becomes
            // "0.9".
            task?.zwl = (BigDecimal(zwl).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString())
            task?.lastTime = (it.data?.task?.lastTime ?: 0)
            task?.beginTime = (it.data?.task?.beginTime ?: 0)
            task?.taskTitile = (it.data?.task?.taskTitile)
            task?.isDelay = (it.data?.task?.isDelay ?: 0)
            task?.taskStatus = (it.data?.task?.taskStatus)
            task?.isBiaozhun = (it.data?.task?.isBiaozhun ?: 0)
            // taskStatus is parsed as an Int when present; otherwise the Task keeps its earlier
            // status, or 2 if that is null too.
            task?.status = (task?.taskStatus?.toInt() ?: task?.status ?: 2)
            //作业是否自定义
            task?.isAutonomy = (it.data?.task?.isAutonomy)
            //是否标准完成
            var text = if ((task?.status == 2) || (task?.isBiaozhun != 1))
                "已完成" else "标准完成"
            //是否延迟
            if (task?.isDelay == 1) {
                // The delay suffix is added only when isDelay is 1 and isAutonomy is not "1".
                if (task?.isAutonomy != "1") text = "$text(延迟)"
            }
            // Worked case: status 1, isBiaozhun 1, isDelay 1 and isAutonomy "0" give "标准完成(延迟)";
            // status 2 always gives "已完成", plus the suffix if the delay rule holds.
            tv_practice_report_completion.text = text
            // A missing timespan is formatted as a duration of 0.
            val timeText = (task?.taskTimespan ?: 0L).let { formatDuration(it) }
            // When zwl is null the rate reads "0%"; otherwise the rounded text is parsed back to a
            // Double and formatted with one decimal.
            tv_practice_report_user_correct_proportion.text = "掌握率: ${task?.zwl?.let { percentage(it.toDouble(), 1) } ?: "0%"}   用时: ${timeText}"
            tv_practice_report_user_last_time.text = "最后操作: ${dateFormat.format(Date(task?.lastTime ?: 0))}"
            // The timeline page gets a fresh Bundle with the updated task and the tree list, and
            // it must be set before refreshData, which runs next.
            val bundle = Bundle()
            bundle.putParcelable("task", task)
            bundle.putParcelableArrayList("tree", it.data?.tree)
            fragmentStudyTree.arguments = bundle
            fragmentStudyTree.refreshData()
        }, onError)

        UiHelper.setRippleBackground(tv_practice_report_question_wrong, resources.getColor(R.color.font_red),
            DensityUtils.dp2pxF(context, 22F), true)
        UiHelper.setRippleBackground(tv_practice_report_question_all, resources.getColor(R.color.button_green),
            DensityUtils.dp2pxF(context, 22F), true)
        // Opens the item page with isWrong=1; the handler for the other button differs only in
        // sending isWrong=0.
        tv_practice_report_question_wrong.setOnClickListener {
            val path = "/selfLearning/photoHtml/showErrorItem.html?userId=" + student?.userId +
                "&taskId=" + task?.enginTaskId +
                "&token=" + token +
                "&contentType=" + task?.contentType +
                "&taskType=" + task?.taskType +
                "&isWrong=1"
            val url = DensityUtils.toFullUrl(path)

            // Below API 23 (M) the page opens in WebX5Activity, and from API 23 on in WebActivity.
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(this@PracticeReportFragment.activity, WebX5Activity::class.java)
            } else {
                Intent(this@PracticeReportFragment.activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }
        tv_practice_report_question_all.setOnClickListener {
            val path = "/selfLearning/photoHtml/showErrorItem.html?userId=" + student?.userId +
                "&taskId=" + task?.enginTaskId +
                "&token=" + token +
                "&contentType=" + task?.contentType +
                "&taskType=" + task?.taskType +
                "&isWrong=0"
            val url = DensityUtils.toFullUrl(path)

            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(this@PracticeReportFragment.activity, WebX5Activity::class.java)
            } else {
                Intent(this@PracticeReportFragment.activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Marks the app bar's collapse phase as tracked by the offset listener in init.
     */
    private enum class CollapsingToolbarLayoutState {
        EXPANDED, // 展开状态
        COLLAPSED, // 折叠状态
        INTERMEDIATE // 中间状态
    }
}
