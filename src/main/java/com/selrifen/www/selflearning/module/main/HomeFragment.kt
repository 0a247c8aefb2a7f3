/*
 * Drives the home screen: a task banner, a horizontal chapter chart, a term mastery percentage,
 * and this-term and all-time study counts, all fetched from UserClassRepository and
 * TermDataRepository with RxJava. init wires the views and calls getAllData. getAllData resolves
 * the current class and term key, then zips three loaders whose map steps write the views on the
 * main thread and emit true. Pull-to-refresh and the local broadcast "classListChange" repeat
 * getAllData, while "changeClass" and "refreshTaskList" run the standalone loaders getTaskList,
 * getMyGrowthData and loadChapterLearnedSituation. Every subscription is added to
 * compositeDisposable, and the receivers registered in init are unregistered in onDestroyView.
 */
package com.selrifen.www.selflearning.module.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.config.ApiConfig
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.task.self.ChapterActivity
import com.selrifen.www.selflearning.module.web.WebNavigator
import com.selrifen.www.selflearning.throwable.ErrorThrowable
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.formatDecimal
import com.selrifen.www.selflearning.util.formatDuration
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.BannerIndicator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_main_1.*
import java.util.ArrayList

class HomeFragment : BaseFragment() {

    private var userId = ""
    /**
     * Created in init and kept hidden until a task list arrives; the task loaders show or hide it
     * and set its page total from the banner's realCount.
     */
    private var bannerIndicator: BannerIndicator? = null
    /**
     * One adapter is reused across loads: the chapter loaders fill it with setData, attach it to
     * rv_main_1 only the first time, and afterwards just notify a change.
     */
    private val chartAdapter = MainChartAdapter()

    /**
     * Handles "changeClass" by reloading tasks, growth counts and the chapter chart as separate
     * subscriptions, so each view updates when its own request returns rather than waiting on a
     * zip.
     */
    private val selectChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getTaskList()
            getMyGrowthData()
            loadChapterLearnedSituation()
        }
    }

    /**
     * Handles "refreshTaskList" by running the same three loads as selectChangeReceiver.
     */
    private val refreshTaskListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getTaskList()
            getMyGrowthData()
            loadChapterLearnedSituation()
        }
    }


    /**
     * Handles "classListChange" by rerunning the full zipped load, the same path as
     * pull-to-refresh.
     */
    private val classListChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getAllData()
        }

    }


    /**
     * The synthetic view references used here need the fragment_main_1 layout from
     * provideContentResId to be inflated first.
     */
    override fun init() {
        showStatusBar()
        showTitleBar()
        title_bar.setTitle("AWay学习")
        val bannerAdapter = MainBannerAdapter(ArrayList())
        banner_main.setAdapter(bannerAdapter)
        banner_main.setOnBannerListener { _: Any?, position: Int ->
            bannerAdapter.notifyItemChanged(position)
        }
        // A banner page's do-task button opens HomeworkDetailActivity1 with the clicked task under
        // the "task" extra.
        bannerAdapter.setOnDoTaskClickListener {
            startActivity(Intent(activity, HomeworkDetailActivity1::class.java).apply {
                putExtra(
                    "task",
                    it
                )
            })
        }
        banner_main.setOnBannerListener { _: Any?, _: Int ->
            startActivity(Intent(context, ChapterActivity::class.java))
        }
        // The self-task button opens ChapterActivity, the same screen that tv_main_self_learning
        // opens.
        bannerAdapter.setOnDoSelfTaskClickListener {
            startActivity(Intent(context, ChapterActivity::class.java))
        }
        banner_main.isAutoLoop(true)
        bannerIndicator = BannerIndicator(context)
        // Starts hidden so no indicator shows before tasks load; an empty task list keeps it
        // hidden.
        bannerIndicator?.visibility = View.INVISIBLE

        bannerIndicator?.setIndicatorWidth(DensityUtils.dpToPxFloat(context, 15f))
        // The indicator is a 60 by 4 dp strip centred at the bottom of the banner, 25 dp above its
        // edge, with setIndicatorWidth given 15 dp.
        val layoutParams = FrameLayout.LayoutParams(
            DensityUtils.dpToPx(context, 60f),
            DensityUtils.dpToPx(context, 4f)
        )
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        layoutParams.bottomMargin = DensityUtils.dpToPx(context, 25f)
        bannerIndicator?.layoutParams = layoutParams
        banner_main.setIndicator(bannerIndicator)
        refresh_layout_main_1.setEnableRefresh(true)
        refresh_layout_main_1.setRefreshHeader(SmartRefreshHeaders.createHeader(context))
        refresh_layout_main_1.setEnableHeaderTranslationContent(true)
        refresh_layout_main_1.setHeaderHeight(50f)
        refresh_layout_main_1.setFooterHeight(50f)
        // Only pull-down refresh is used; each pull reruns getAllData, whose subscriber ends the
        // refresh animation.
        refresh_layout_main_1.setEnableLoadMore(false)
        refresh_layout_main_1.setOnRefreshListener { _ ->
            getAllData()
        }
        // A missing "currentUser" preference becomes an empty string, so userId is never null.
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        rv_main_1.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // post defers the call until rv_main_1 has been laid out, so measuredWidth is its real
        // width rather than 0; the chart adapter gets that width together with a 57 dp size.
        rv_main_1.post {
            val dimension = DensityUtils.dpToPx(context, 57f)
            chartAdapter.setDisplayData(dimension, rv_main_1.measuredWidth)
        }
        // Tapping a chart bar shows a popup over ll_main_content at the tapped index and offset.
        // It lists the textbook name, or an empty string when that is null, and the chapter score
        // passed through percentage with 1 as the second argument.
        chartAdapter.onItemClickListener = { chapter, index, offset ->
            UiHelper.showGoalPopup(
                ll_main_content, index, offset, arrayOf(
                    chapter.textBookName ?: "",
                    percentage(chapter.score, 1)
                )
            )
        }
        tv_main_self_learning.setOnClickListener {
            startActivity(Intent(context, ChapterActivity::class.java))
        }
        // Opens the wrong-question book as a web page, passing the current user ID and token from
        // PreferenceStore as query parameters; nothing opens when the fragment has no context.
        tv_main_wrong_book.setOnClickListener {
            context?.let {
                val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
                val url = ApiConfig.BASE_URL + "selfLearning/photoHtml/wrongBook.html?userId=" + userId +
                        "&subjectCode=subject.czsx&token=" + PreferenceStore.getInstance().getStringOrNull("token")
                WebNavigator.openPage(it, url, "错题本")
            }
        }
        // The loading view is hidden again by getAllData, either in its success handler or in
        // doOnError.
        showLoading(false)
        getAllData()
        // Receivers are registered with the activity's LocalBroadcastManager, and onDestroyView
        // unregisters all three from that same instance, so each registration here is paired with
        // one removal.
        activity?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(classListChangeReceiver, IntentFilter("classListChange"))
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(selectChangeReceiver, IntentFilter("changeClass"))
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(refreshTaskListReceiver, IntentFilter("refreshTaskList"))
        }

    }

    /**
     * Unregistering when the view is destroyed stops broadcasts from starting loaders that would
     * write to views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(selectChangeReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(refreshTaskListReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(classListChangeReceiver)
        }
    }

    /**
     * The banner only loops while the fragment is started; onStop halts it.
     */
    override fun onStart() {
        super.onStart()
        banner_main.start()
    }

    override fun onStop() {
        super.onStop()
        banner_main.stop()
    }

    /**
     * Reads the current class ID and term key in parallel on io threads and pairs them, then zips
     * the three term loaders. Each loader writes its own views, so the zip only waits for all
     * three and drops their true values. Any error goes through doOnError, which hides loading and
     * ends the refresh as failed, and then on to onError.
     */
    private fun getAllData() {
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass().map { it.classId }
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .zipWith(
                TermDataRepository.getInstance().getCurrentTermKey()
                    .subscribeOn(Schedulers.io()),
                BiFunction<String, String, HashMap<String, String>> { classId, termKey ->
                    hashMapOf("classId" to classId, "termKey" to termKey)
                }
            )
            .flatMap {
                // A missing termKey raises ErrorThrowable, which sends the chain to doOnError.
                val termKey = it["termKey"] ?: throw ErrorThrowable("没有当前学期")
                Observable.zip(
                    getTermTaskList(termKey),
                    getTermData(termKey),
                    getChapterLearnedSituation(),
                    Function3<Boolean, Boolean, Boolean, Boolean> { _, _, _ -> true }
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                hideLoading()
                refresh_layout_main_1.finishRefresh(false)
            }.subscribe({
                hideLoading()
                // The refresh is finished only while a pull is running, because the first load
                // from init starts without a pull.
                if (refresh_layout_main_1.state == RefreshState.Refreshing) {
                    refresh_layout_main_1.finishRefresh(true)
                }
            }, onError)
    }

    /**
     * Performs the same chapter processing as loadChapterLearnedSituation, but returns it as an
     * Observable<Boolean> for the zip in getAllData. The map runs after observeOn(mainThread)
     * because it writes to views.
     */
    private fun getChapterLearnedSituation(): Observable<Boolean> {
        return UserClassRepository.getInstance().getCurrentClass().map { it.classId }
            .subscribeOn(Schedulers.io())
            .flatMap { classId: String ->
                TermDataRepository.getInstance().getChapterLearnedSituation(classId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Missing data throws MessageThrowable, and a null resultData throws at the !!
                // below; either one ends the stream with an error.
                val chapterResponseData = it.data ?: throw MessageThrowable("没有章节数据")
                val chapterList = ArrayList<Chapter>()
                var max = 0
                var percent = 0.0
                for (index in chapterResponseData.resultData!!.indices) {
                    val chapter = chapterResponseData.resultData!![index]
                    // A chapter enters the chart when its textBookCode has 12 characters and its
                    // parent is the current term's book. Example: book code B with score 0.75,
                    // plus two 12-character children of B with objTotal 8 and 12, gives a two-bar
                    // chart with max 12, and the label shows percentage(0.75, 1).
                    if (chapter.textBookCode.length == 12 && chapterResponseData.currentermBookCode == chapter.parentCode) {
                        chapterList.add(chapter)
                        max = Math.max(max, chapter.objTotal)
                    }
                    // The entry whose own code is the current term's book supplies the term
                    // percentage. If several entries match, the last one wins; if none match, the
                    // value stays 0.0.
                    if (chapterResponseData.currentermBookCode == chapter.textBookCode) {
                        percent = chapter.score
                    }

                }
                chartAdapter.setData(chapterList, max)
                // The adapter is attached only on the first data, so later loads just notify it.
                if (rv_main_1.adapter == null) rv_main_1.adapter = chartAdapter
                else chartAdapter.notifyDataSetChanged()
                // The label joins a caption at size 12 in font_gray with the percent at size 16 in
                // font_green.
                tv_main_term_learned_percent.text = UiHelper.buildStyledText(
                    Text(
                        12,
                        resources.getColor(R.color.font_gray),
                        "本学期知识点掌握情况"
                    ),
                    Text(
                        16,
                        resources.getColor(R.color.font_green),
                        percentage(percent, 1)
                    )
                )
                // The zip ignores this value; it only marks that this loader finished.
                true
            }
    }

    /**
     * Standalone form of getChapterLearnedSituation used by the broadcast receivers. It subscribes
     * by itself and does the same filtering inside the subscriber, with failures going to onError.
     */
    private fun loadChapterLearnedSituation() {
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass().map { it.classId }
            .subscribeOn(Schedulers.io())
            .flatMap { classId: String ->
                TermDataRepository.getInstance().getChapterLearnedSituation(classId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ baseResponse: BaseResponse<ChapterResponseData> ->
                val chapterResponseData = baseResponse.data ?: throw MessageThrowable("没有章节数据")
                val chapterList = ArrayList<Chapter>()
                var max = 0
                var percent = 0.0
                for (index in chapterResponseData.resultData!!.indices) {
                    val chapter = chapterResponseData.resultData!![index]
                    if (chapter.textBookCode.length == 12 && chapterResponseData.currentermBookCode == chapter.parentCode) {
                        chapterList.add(chapter)
                        max = Math.max(max, chapter.objTotal)
                    }
                    if (chapterResponseData.currentermBookCode == chapter.textBookCode) {
                        percent = chapter.score
                    }

                }
                chartAdapter.setData(chapterList, max)
                if (rv_main_1.adapter == null) {
                    rv_main_1.adapter = chartAdapter
                } else {
                    chartAdapter.notifyDataSetChanged()
                }
                tv_main_term_learned_percent.text = UiHelper.buildStyledText(
                    Text(
                        12,
                        resources.getColor(R.color.font_gray),
                        "本学期知识点掌握情况"
                    ),
                    Text(
                        16,
                        resources.getColor(R.color.font_green),
                        percentage(percent, 1)
                    )
                )
            }, onError)
    }

    /**
     * Fetches the term key and class ID in parallel, then the growth statistics map for that pair.
     * Counts are shown as the strings the server returns. This-term time goes through
     * getTimeSpannableString and all-time time through formatDuration, with a missing key counted
     * as 0 seconds. If data is null, no view changes.
     */
    private fun getMyGrowthData() {
        compositeDisposable += TermDataRepository.getInstance().getCurrentTermKey()
            .subscribeOn(Schedulers.io()).zipWith(UserClassRepository.getInstance().getCurrentClass().map { it.classId }
                .subscribeOn(Schedulers.io()), BiFunction<String, String, Pair<String, String>> { termKey, classId ->
                Pair(termKey, classId)
            })
            .flatMap {
                TermDataRepository.getInstance().getMyGrowthData(it.first, it.second)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                hideLoading()
            }
            .subscribe({ response: BaseResponse<Map<String, String>> ->
                response.data?.let {
                    tv_current_term_question_count.text = it["thisSemesterItemCnt"]
                    tv_current_term_study_time.text =
                        getTimeSpannableString(it["thisSemesterUserTime"]?.toLong() ?: 0)
                    tv_current_term_goal_count.text = it["thisSemesterObjectCnt"]
                    tv_all_question_count.text = it["totalItemCnt"]
                    tv_all_study_time.text =
                        formatDuration(it["totalUserTime"]?.toLong() ?: 0)
                    tv_all_goal_count.text = it["totalObjectCnt"]
                }
            }, onError)
    }


    /**
     * Loads the current term's task list for the current class and fills the banner, using the
     * same view logic as getTermTaskList but run as its own subscription.
     */
    private fun getTaskList() {
        compositeDisposable += TermDataRepository.getInstance().getCurrentTermKey()
            .subscribeOn(Schedulers.io())
            .zipWith(
                UserClassRepository.getInstance().getCurrentClass().map { it.classId }.subscribeOn(Schedulers.io()),
                BiFunction<String, String, Pair<String, String>> { termKey, classId ->
                    Pair(termKey, classId)
                })
            .flatMap {
                TermDataRepository.getInstance().getTaskList(it.first, it.second)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                hideLoading()
            }
            .subscribe({ baseResponse ->
                baseResponse.data?.let {
                    run {
                        // An empty list hides the indicator and stops auto looping. A null list
                        // compares unequal to 0, so it takes the else branch and the indicator is
                        // shown.
                        if (it.taskList?.size == 0) {
                            bannerIndicator?.visibility = View.INVISIBLE
                            banner_main.isAutoLoop(false)
                        } else {
                            bannerIndicator?.visibility = View.VISIBLE
                        }
                        // A blank Task is always appended to a non-null list, so the banner has at
                        // least one page even with no tasks. Example: 3 tasks become 4 pages, and
                        // the indicator total is then set from realCount.
                        it.taskList?.add(Task())
                        banner_main.adapter.setData(it.taskList)
                        bannerIndicator?.setTotal(banner_main.realCount)
                    }
                }
                hideLoading()
            }, onError)
    }


    /**
     * Growth-data loader for getAllData. It takes the termKey already resolved there, writes the
     * same six views as getMyGrowthData, and emits true for the zip.
     */
    private fun getTermData(termKey: String): Observable<Boolean> {
        return UserClassRepository.getInstance().getCurrentClass().map { it.classId }
            .subscribeOn(Schedulers.io())
            .flatMap { classId: String ->
                TermDataRepository.getInstance().getMyGrowthData(termKey, classId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                hideLoading()
            }
            .map {
                it.data?.let {
                    tv_current_term_question_count.text = it["thisSemesterItemCnt"]
                    tv_current_term_study_time.text =
                        getTimeSpannableString(it["thisSemesterUserTime"]?.toLong() ?: 0)
                    tv_current_term_goal_count.text = it["thisSemesterObjectCnt"]
                    tv_all_question_count.text = it["totalItemCnt"]
                    tv_all_study_time.text =
                        formatDuration(it["totalUserTime"]?.toLong() ?: 0)
                    tv_all_goal_count.text = it["totalObjectCnt"]
                }
                true
            }
    }

    /**
     * Task-list loader for getAllData with the same banner handling as getTaskList, emitting true
     * for the zip.
     */
    private fun getTermTaskList(termKey: String): Observable<Boolean> {
        return UserClassRepository.getInstance().getCurrentClass().map { it.classId }
            .subscribeOn(Schedulers.io())
            .flatMap { classId: String ->
                TermDataRepository.getInstance().getTaskList(termKey, classId)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                hideLoading()
            }
            .map {
                it.data?.let {
                    if (it.taskList?.size == 0) {
                        bannerIndicator?.visibility = View.INVISIBLE
                        banner_main.isAutoLoop(false)
                    } else {
                        bannerIndicator?.visibility = View.VISIBLE
                    }
                    it.taskList?.add(Task())
                    banner_main.adapter.setData(it.taskList)
                    bannerIndicator?.setTotal(banner_main.realCount)
                }
                true
            }
    }

    /**
     * 将秒数转换为带单位（小时、分、秒）的显示文本
     */
    private fun getTimeSpannableString(time: Long): CharSequence {
        // Both parts share one color; the number is size 23 and the unit is size 16.
        val text = arrayOf(Text(), Text())
        text[0].textSizeInDp = 23
        text[0].textColor = Color.parseColor("#FFFEBB4D")
        text[1].textSizeInDp = 16
        text[1].textColor = Color.parseColor("#FFFEBB4D")
        // Thresholds are strict. Above 3600 seconds shows hours to one decimal, e.g. 5400 gives
        // 1.5 小时. Exactly 3600 falls to minutes as 60 分, and 90 gives 1 分 because of integer
        // division. 60 or less shows seconds.
        if (time > 60 * 60) {
            text[0].text = formatDecimal(time / 3600.0, 1)
            text[1].text = "小时"
        } else if (time > 60) {
            text[0].text = (time / 60).toString()
            text[1].text = "分"
        } else {
            text[0].text = time.toString()
            text[1].text = "秒"
        }
        return UiHelper.buildStyledText(*text)
    }

    /**
     * This layout is inflated for the fragment and supplies every synthetic view used above.
     */
    override fun provideContentResId(): Int {
        return R.layout.fragment_main_1
    }

}
