/*
 * Builds a student's personal test report screen: a title bar, the student's avatar and name, a
 * two-tab pager, and a header filled from a network report. The task and user come from the
 * fragment arguments as Parcelables, and the token comes from PreferenceStore. These three values
 * feed the pager fragments, the report request and the web URLs opened by the question buttons.
 * The report request first gets the current class from UserClassRepository, then
 * ReportRequestMapper turns that class into a task study tree call. The result is written back
 * into the same task object before the header texts are set on the main thread, and the tab layout
 * and view pager keep each other in step through listeners.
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
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskReportData
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebNavigator
import com.selrifen.www.selflearning.module.web.WebX5Activity
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.IndicatorView
import com.selrifen.www.selflearning.view.TitleBar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class TestReportFragment : BaseFragment() {

    /**
     * 当前CollapsingToolbarLayout状态
     */
    private var state: CollapsingToolbarLayoutState? = null

    private enum class CollapsingToolbarLayoutState {
        EXPANDED, // 展开
        COLLAPSED, // 折叠
        INTERMEDIATE  //中间状态
    }

    override fun provideContentResId(): Int {
        return R.layout.fragment_test_report
    }

    /**
     * Formats the last operation time to minute precision with the default locale and time zone.
     * It is used only inside the report subscriber, which runs on the main thread after observeOn.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    /**
     * Needs the fragment view to exist already, because every lookup goes through view!! and
     * throws otherwise. The tab listener is registered before the custom tabs are added, and the
     * pager adapter is set after the tabs.
     */
    override fun init() {
        view!!.findViewById<TitleBar>(R.id.titleBar_test_report).apply {
            setTitle("个人报告")
            setLeftBack(View.OnClickListener {
                activity?.finish()
            })
        }
        val tabTextArray = arrayOf("概况", "题目分析")

        val unselectedTabTextColor = resources.getColor(R.color.font_gray)
        val selectedTabTextColor = resources.getColor(R.color.font_dark_black)

        // Only recolors the custom tab text and moves the pager. Reselecting a tab does nothing,
        // so when the page listener below selects a tab, control does not bounce back into another
        // page change.
        view!!.findViewById<TabLayout>(R.id.tabLayout_test_report).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    tab.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(selectedTabTextColor)
                    view!!.findViewById<ViewPager>(R.id.vp_test_report).setCurrentItem(tab.position, true)
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                tab?.let {
                    tab.customView?.findViewById<TextView>(R.id.tv_tab_text)?.setTextColor(unselectedTabTextColor)
                }
            }
        })
        // Either Parcelable is null when its argument is absent, so all code below reaches them
        // through safe calls. The token is read once and reused in every URL built here.
        val task = arguments?.getParcelable<Task>("task")
        val user = arguments?.getParcelable<User>("user")
        val token = PreferenceStore.getInstance().getStringOrNull("token")

        ImageLoader.loadUrl(DensityUtils.encodeUrl(user?.photoPath), view!!.findViewById(R.id.iv_test_report_user_avatar), R.mipmap.ic_avatar_default_student)
        view!!.findViewById<TextView>(R.id.tv_test_report_user_name).apply {
            text = user?.realname
        }
        // The chart page is given this fragment's own arguments Bundle object, so it sees the same
        // task and user keys.
        val chartFragment = TestReportChartFragment().apply {
            arguments = this@TestReportFragment.arguments
        }
        // A content type of task.content.item makes the second page a web fragment that shows the
        // item list from a relative URL carrying the user id, engine task id and token. Any other
        // type, including a null task, gets TestReportGoalFragment with the user and task in a new
        // Bundle, and the second tab label is set to match.
        val goalFragment = if (task?.contentType == "task.content.item") {
            tabTextArray[1] = "题目分析"
            WebNavigator.createFragment().apply {
                arguments = Bundle().apply {
                    putString("url", "selfLearning/photoHtml/showItemList.html?userId=${user?.userId}&taskId=${task?.enginTaskId}&token=$token")
                }
            }
        } else {
            tabTextArray[1] = "目标分析"
            TestReportGoalFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("user", user)
                    putParcelable("task", task)
                }
            }
        }

        // Inflates one custom tab view per label. Only index 0 starts with a visible indicator and
        // the selected color, which matches the pager's initial page 0. Each indicator gets a
        // transparent background with a 2dp corner radius.
        tabTextArray.indices.forEach { i ->
            val tabView = LayoutInflater.from(activity).inflate(R.layout.layout_custom_tab, view!!.findViewById(R.id.tabLayout_test_report), false).apply {
                val indicatorView = findViewById<View>(R.id.view_tab_indicator)
                val tabTextView = findViewById<TextView>(R.id.tv_tab_text)
                if (i == 0) {
                    indicatorView.visibility = View.VISIBLE
                    tabTextView?.setTextColor(selectedTabTextColor)
                } else {
                    tabTextView?.setTextColor(unselectedTabTextColor)
                }
                tabTextView.text = tabTextArray[i]
                UiHelper.setRoundedColorBackground(indicatorView, resources.getColor(R.color.transparent), DensityUtils.dpToPxFloat(activity, 2f))
            }
            view!!.findViewById<TabLayout>(R.id.tabLayout_test_report).addTab(view!!.findViewById<TabLayout>(R.id.tabLayout_test_report).newTab().setCustomView(tabView))
        }

        // Draws a 20dp green indicator that follows the tab layout.
        view!!.findViewById<IndicatorView>(R.id.indicatorView_test_report).apply {
            setIndicatorWidth(DensityUtils.dpToPx(activity, 20f))
            setIndicatorColor(resources.getColor(R.color.button_green))
            setupWithTabLayout(view!!.findViewById(R.id.tabLayout_test_report))
        }
        // Page order must match tab order: index 0 is the chart and index 1 is the goal or item
        // analysis. getCount reads the label array, which has the same two entries.
        val fragmentArray = arrayOf(chartFragment, goalFragment)
        view!!.findViewById<ViewPager>(R.id.vp_test_report).apply {
            adapter = object : FragmentPagerAdapter(childFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return fragmentArray[position]
                }

                override fun getCount(): Int {
                    return tabTextArray.size
                }
            }
            addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
                override fun onPageScrollStateChanged(state: Int) {
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    
                }

                // Swiping the pager selects the matching tab, which then runs onTabSelected to
                // recolor the labels.
                override fun onPageSelected(position: Int) {
                	view!!.findViewById<TabLayout>(R.id.tabLayout_test_report).getTabAt(position)?.select()
                }

            })
        }

        // without an engine task id there is no report to load and the question buttons stay inactive
        if (!TextUtils.isEmpty(task?.enginTaskId)) {
            // The current class arrives on an io thread and ReportRequestMapper turns it into the
            // report request. The subscriber then runs on the main thread. The subscription is
            // added to compositeDisposable, and errors go to the shared onError handler.
            compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                    .subscribeOn(Schedulers.io())
                    .flatMap(ReportRequestMapper(user, task))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->

                        task?.taskTimespan = response.data?.task?.taskTimespan ?: 0L
                        // Rounds the correct rate half up to one decimal before storing it as
                        // text. For example, 0.857 gives "0.9", and a missing value gives "0.0".
                        task?.zwl = BigDecimal(response.data?.task?.zwl?.toDouble() ?: 0.0).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()
                        // Missing times are stored as 0 rather than null.
                        task?.lastTime = response.data?.task?.lastTime ?: 0
                        task?.beginTime = response.data?.task?.beginTime ?: 0
                        task?.taskTitile = response.data?.task?.taskTitile
                        task?.isDelay = response.data?.task?.isDelay ?: 0
                        task?.taskStatus = response.data?.task?.taskStatus
                        task?.isBiaozhun = response.data?.task?.isBiaozhun ?: 0
                        task?.isAutonomy = response.data?.task?.isAutonomy

                        // Example: status 1 with isBiaozhun 1 gives 标准完成. If isDelay is also 1 and
                        // isAutonomy is "0", the text becomes 标准完成(延迟). Status 2, or isBiaozhun
                        // other than 1, gives 已完成. An isAutonomy of "1" never gets the delay
                        // suffix.
                        var finishedString = if (task?.status != 2 && task?.isBiaozhun == 1) {
                            "标准完成"
                        } else {
                            "已完成"
                        }
                        if (task?.isDelay == 1) {
                            if (task.isAutonomy != "1") {
                                finishedString += "(延迟)"
                            }
                        }
                        view!!.findViewById<TextView>(R.id.tv_test_report_completion).setText(finishedString)


                        val costTimeText = UiHelper.formatDuration(task?.taskTimespan ?: 0L)
                        val correctPercentageText = task?.zwl?.let { percentage(it.toDouble(), 1) } ?: "0%"

                        view!!.findViewById<TextView>(R.id.tv_test_report_user_correct_proportion).setText("正确率: $correctPercentageText   用时: $costTimeText")
                        // lastTime is passed to Date as milliseconds since the epoch, so a missing
                        // value of 0 shows the epoch start in the local time zone.
                        view!!.findViewById<TextView>(R.id.tv_test_report_user_last_time).setText("最后操作: ${dateFormat.format(Date(task?.lastTime ?: 0L))}")
                    }, onError)
        } else {
            return
        }


        // Both buttons get a ripple background with the same 22dp corner radius, red for wrong
        // questions and green for all questions.
        UiHelper.setRippleBackground(view!!.findViewById(R.id.tv_test_report_question_wrong), resources.getColor(R.color.font_red), DensityUtils.dpToPxFloat(context, 22f), true)
        UiHelper.setRippleBackground(view!!.findViewById(R.id.tv_test_report_question_all), resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(context, 22f), true)

        // Opens the error item page with isWrong=1. The all-questions button below builds the same
        // URL with isWrong=0. Below API 23 (M) the page opens in WebX5Activity, otherwise in
        // WebActivity.
        view!!.findViewById<TextView>(R.id.tv_test_report_question_wrong).setOnClickListener {
            val errorTakenUrl = "/selfLearning/photoHtml/showErrorItem.html?userId=${user?.userId}&taskId=${task?.enginTaskId}&token=$token&contentType=${task?.contentType}&taskType=${task?.taskType}&isWrong=1"
            val url = DensityUtils.encodeUrl(errorTakenUrl)
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, WebX5Activity::class.java)
            } else {
                Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }
        view!!.findViewById<TextView>(R.id.tv_test_report_question_all).setOnClickListener {
            //所有题目
            val errorTakenUrl = "/selfLearning/photoHtml/showErrorItem.html?userId=${user?.userId}&taskId=${task?.enginTaskId}&token=$token&contentType=${task?.contentType}&taskType=${task?.taskType}&isWrong=0"
            val url = DensityUtils.encodeUrl(errorTakenUrl)
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, WebX5Activity::class.java)
            } else {
                Intent(activity, WebActivity::class.java)
            }
            intent.putExtra("url", url)
            startActivity(intent)
        }
    }

    /**
     * Maps the emitted SchoolClass to the task study tree request. A null user id or engine task
     * id is sent as an empty string, and the class id always comes from the emitted class. The
     * inner request is subscribed on the io scheduler, so the flatMap work stays off the main
     * thread.
     */
    private class ReportRequestMapper(val user: User?, val task: Task?) : Function<SchoolClass, Observable<BaseResponse<TaskReportData>>> {

        override fun apply(it: SchoolClass): Observable<BaseResponse<TaskReportData>> {
            val studyTreeParams = HashMap<String, String>().apply {
                put("userId", user?.userId ?: "")
                put("classId", it.classId)
                put("taskId", task?.enginTaskId ?: "")
            }
            return HttpService.createService(TaskApi::class.java)
                    .getTaskStudyTree(studyTreeParams)
                    .subscribeOn(Schedulers.io())
        }
    }

}
