/*
 * Shows a student's unfinished tasks in a pull-to-refresh list that can be ordered by deadline
 * (sortBy 1) or by release time (sortBy -1), each with its own cached lists and adapter. Every
 * load goes through getData, which picks page 1 or the next page from isDirty and the loaded size.
 * Before each request, getTaskList waits for the current term key and current class,
 * TaskQueryBuilder turns them into a query map, and TaskQueryRequester sends it. Pull-to-refresh,
 * reload, two local broadcasts, becoming visible and switchSortingMethod all lead into getData.
 * Changed totals are passed to UndoneTaskCounter.
 */
package com.selrifen.www.selflearning.module.task.undone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkListAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskResponse
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.module.main.SortingMethod
import com.selrifen.www.selflearning.module.task.NewTaskFragment
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_self_task.*
import java.util.HashMap

/**
 * Homework List for student to finish
 */

class UndoneTaskListFragment : BaseFragment() {

    /**
     * Created on first use by getNewTaskFragment and then reused, so repeated taps show the same
     * instance.
     */
    private var newTaskFragment: NewTaskFragment? = null
    /**
     * Ordering in effect when the fragment was last hidden. It starts at 0, which matches neither
     * ordering, so the first time the fragment is shown setUserVisibleHint does not return early.
     */
    private var lastSortingMethod: Int = 0
    /**
     * Starts true so the first getData asks for page 1. Each successful answer, and each error,
     * sets it back to false.
     */
    private var isDirty: Boolean = true
    /**
     * Page length for the paged requests; getData derives the next page number from it.
     */
    private val PAGE_SIZE = 20
    /**
     * Last deadline-order total, kept as the server's text. It is compared with totalReleaseTime
     * to decide whether cached rows can be reused after a switch.
     */
    private var totalDeadline: String = "0"

    companion object {
        /**
         * Exposed as a static field so Java code can read the key.
         */
        @JvmField
        val UNDONE_TASK_COUNT_KEY = "undoneTaskCount"
    }

    /**
     * Sent on the "changeClass" local broadcast. It discards the paging position and reloads page
     * 1 for the current ordering.
     */
    private val selectClassChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            isDirty = true
            showLoading(false)
            getData()
        }

    }
    /**
     * Sent on the "refreshTaskList" local broadcast. It reacts exactly like the class-change
     * receiver.
     */
    private val refreshTaskListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            isDirty = true
            showLoading(false)
            getData()
        }
    }

    /**
     * Expired tasks in deadline order, paged PAGE_SIZE at a time. getData fills this list in place
     * and never reassigns it.
     */
    var expiredTaskListSortByDeadline: ArrayList<Task> = ArrayList()
    /**
     * Not-expired tasks in deadline order, loaded in one request of up to 1000 rows.
     */
    var notExpiredTaskListSortByDeadline: ArrayList<Task> = ArrayList()
    /**
     * Release-order rows, paged like the expired list.
     */
    private val taskListSortByRelease: ArrayList<Task> = ArrayList()
    /**
     * 1 means deadline order and -1 means release order. Any other value makes getData do nothing.
     */
    private var sortBy = 1
    private val sortByDeadlineAdapter = UndoneTaskSortByDeadlineAdapter()
    private val sortByReleaseAdapter = HomeworkListAdapter()
    /**
     * Last release-order total, kept as the server's text.
     */
    private var totalReleaseTime = "0"

    private fun getNewTaskFragment(): NewTaskFragment {
        if (null == newTaskFragment) {
            newTaskFragment = NewTaskFragment()
        }
        return newTaskFragment!!
    }

    /**
     * Layout that supplies rv_one, refresh_layout_one and the other synthetic views used below.
     */
    override fun provideContentResId(): Int {
        return R.layout.fragment_self_task
    }

    /**
     * The error page appears only when the current ordering has no rows, so a failed refresh keeps
     * the rows already on screen.
     */
    override fun doOnNetworkError() {
        if (isDataEmpty()) {
            showNetworkError()
        }
    }

    /**
     * Builds the slogan, wires the refresh gestures and both adapters, starts the first load, and
     * registers the broadcast receivers.
     */
    override fun init() {
        val studyText = Text()
        studyText.text = "学习"
        studyText.textSizeInDp = 24
        studyText.textColor = resources.getColor(R.color.font_black)
        val hoursNumberText = Text()
        hoursNumberText.text = "6"
        hoursNumberText.textSizeInDp = 30
        hoursNumberText.textColor = resources.getColor(R.color.font_green)
        val hoursText = Text()
        hoursText.text = "小时"
        hoursText.textSizeInDp = 24
        hoursText.textColor = resources.getColor(R.color.font_black)
        val scoreGainText = Text()
        scoreGainText.text = "成绩长"
        scoreGainText.textSizeInDp = 24
        scoreGainText.textColor = resources.getColor(R.color.font_black)
        val scoreNumberText = Text()
        scoreNumberText.text = "6"
        scoreNumberText.textSizeInDp = 30
        scoreNumberText.textColor = resources.getColor(R.color.font_green)
        val scoreText = Text()
        scoreText.text = "分"
        scoreText.textSizeInDp = 24
        scoreText.textColor = resources.getColor(R.color.font_black)

        // The slogan is six styled pieces: black 24dp words alternating with green 30dp figures.
        tv_self_task_slogan.text = UiHelper.buildStyledText(studyText, hoursNumberText, hoursText, scoreGainText, scoreNumberText, scoreText)

        refresh_layout_one.setRefreshHeader(SmartRefreshHeaders.createHeader(context))
        refresh_layout_one.setEnableRefresh(true)
        refresh_layout_one.setEnableLoadMore(true)

        // pull to refresh reloads from the first page
        refresh_layout_one.setOnRefreshListener(OnRefreshListener {
            isDirty = true
            getData()
        })
        // load more appends the next page
        refresh_layout_one.setOnLoadMoreListener(OnLoadMoreListener {
            getData()
        })

        // The deadline adapter is given both deadline lists here, once. Later loads only add to or
        // clear these same lists and then notify the adapter.
        sortByDeadlineAdapter.setData(expiredTaskListSortByDeadline)
        sortByDeadlineAdapter.setNotExpiredData(notExpiredTaskListSortByDeadline)
        sortByDeadlineAdapter.setOnItemClickListener { task ->
            val intent = Intent(activity, HomeworkDetailActivity1::class.java)
            intent.putExtra("task", task)
            // Detail is opened with request code 4; the release adapter uses the same code.
            startActivityForResult(intent, 4)
        }

        rv_one.layoutManager = LinearLayoutManager(context)
        // Deadline order is the starting ordering, so its adapter is attached first.
        rv_one.adapter = sortByDeadlineAdapter

        sortByReleaseAdapter.setOnReportClickListener { task ->
            val intent = Intent(activity, ReportActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("task", task)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        sortByReleaseAdapter.setOnItemClickListener { position, task ->
            val intent = Intent(activity, HomeworkDetailActivity1::class.java)
            intent.putExtra("task", task)
            startActivityForResult(intent, 4)
        }

        // First load for the default ordering. isDirty is still true, so it requests page 1.
        showLoading(false)
        getData()


        UiHelper.setRippleBackground(tv_to_do_self_task, resources.getColor(R.color.button_green),
                DensityUtils.dp2pxF(context, 25f), true)
        tv_to_do_self_task.setOnClickListener {
            // Puts the new-task fragment into the container R.id.fl_root of the hosting activity.
            baseActivity?.showFragment(getNewTaskFragment(), R.id.fl_root)
        }

        // Receivers are registered only while an activity is attached. onDestroyView unregisters
        // them.
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(selectClassChangeReceiver, IntentFilter("changeClass"))
            LocalBroadcastManager.getInstance(it).registerReceiver(refreshTaskListReceiver, IntentFilter("refreshTaskList"))
        }
    }

    /**
     * With nothing loaded it reloads page 1 under the loading view. Otherwise autoRefresh starts
     * the pull-to-refresh animation, whose listener sets isDirty and calls getData.
     */
    override fun reload() {
        if (isDataEmpty()) {
            showLoading(false)
            isDirty = true
            getData()
        } else {
            refresh_layout_one.autoRefresh()
        }
    }

    /**
     * isDirty selects the page: true restarts at page 1, whose answer clears the lists, false
     * continues from the loaded size. Only sortBy 1 (deadline) and -1 (release) fetch; any other value returns
     * before anything is added to compositeDisposable.
     */
    private fun getData() {
        // Assigned in both fetching branches and then added to compositeDisposable; the final else
        // returns first.
        val disposable: Disposable
        if (sortBy == 1) {
            // Example: 45 expired rows loaded gives 45 / 20 = 2 with integer division, so page 3
            // is requested.
            val requestPage = if (isDirty) {
                1
            } else {
                (expiredTaskListSortByDeadline.size / PAGE_SIZE) + 1
            }

            // A load-more gesture in progress fetches only the next expired page. It passes the
            // last row's homeworkTime as the createTime cursor and leaves the not-expired list
            // unchanged.
            val observable = if (refresh_layout_one.state == RefreshState.Loading) {
                getTaskList(if (expiredTaskListSortByDeadline.isNotEmpty()){expiredTaskListSortByDeadline.last().homeworkTime.toString()}else{""} ,true,sortBy,requestPage,PAGE_SIZE)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map {
                            isDirty = false
                            it.data?.let { data ->
                                expiredTaskListSortByDeadline.addAll(data.taskList ?: arrayListOf())
                            }
                            // The expired total is emitted so subscribe can compare it with the
                            // expired list's size.
                            it.data?.totalTask ?: "0"
                        }
            } else {
                // Not-expired tasks come in one request of up to 1000 and are zipped with one page
                // of expired tasks, so both lists update together.
                // Both answers are taken on the main thread, where the lists and the adapter are
                // read, so the zip fills them there.
                getTaskList("",false,sortBy,1,1000)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .zipWith(getTaskList("",true,sortBy, requestPage, PAGE_SIZE).observeOn(AndroidSchedulers.mainThread()),
                                BiFunction { t1: BaseResponse<TaskResponse>, t2: BaseResponse<TaskResponse> ->
                                    if (requestPage == 1) {
                                        // Only a page-1 answer clears the lists, so clearing and
                                        // refilling happen in the same main-thread call.
                                        notExpiredTaskListSortByDeadline.clear()
                                        expiredTaskListSortByDeadline.clear()
                                        // The adapter total is the sum of both totals. Example:
                                        // "5" not expired plus "30" expired gives 35.
                                        sortByDeadlineAdapter.totalCount = (t1.data?.totalTask
                                                ?: "0").toInt() + (t2.data?.totalTask ?: "0").toInt()

                                        // The counter is updated only when the total changes, so
                                        // repeated refreshes with the same total do not post
                                        // again.
                                        if (totalDeadline != sortByDeadlineAdapter.totalCount.toString()) {
                                            totalDeadline = sortByDeadlineAdapter.totalCount.toString()
                                            updateUndoneTaskCount(totalDeadline)
                                        }
                                    }
                                    isDirty = false
                                    t1.data?.let {
                                        notExpiredTaskListSortByDeadline.addAll(it.taskList ?: arrayListOf())
                                    }
                                    t2.data?.let {
                                        expiredTaskListSortByDeadline.addAll(it.taskList ?: arrayListOf())
                                    }
                                    // As in the load-more path, the expired total is what the
                                    // no-more-data check uses.
                                    t2.data?.totalTask ?: "0"
                                })
            }

            // doOnError ends the loading view and any running refresh or load-more as failed, and
            // the base onError handler then receives the error.
            disposable =
                    observable
                            .doOnError {
                                isDirty = false
                                hideLoading()
                                if (refresh_layout_one.state == RefreshState.Refreshing) {
                                    refresh_layout_one.finishRefresh(false)
                                } else if (refresh_layout_one.state == RefreshState.Loading) {
                                    refresh_layout_one.finishLoadMore(false)
                                }
                            }
                            .subscribe({
                                // The no-data view follows both deadline lists, not just the page
                                // that arrived.
                                ll_self_task_no_data.visibility = if(isDataEmpty()) View.VISIBLE else View.GONE
                                // If another adapter is attached, reattaching this one redraws it.
                                // Otherwise notifying is enough.
                                if (rv_one.adapter != sortByDeadlineAdapter) {
                                    rv_one.adapter = sortByDeadlineAdapter
                                } else {
                                    sortByDeadlineAdapter.notifyDataSetChanged()
                                }

                                // Example: 20 expired rows with total "45" keeps load-more
                                // enabled. Once 45 rows are loaded, the footer shows no more data.
                                if (expiredTaskListSortByDeadline.size >= it.toInt()) {
                                    refresh_layout_one.finishLoadMoreWithNoMoreData()
                                } else {
                                    refresh_layout_one.resetNoMoreData()
                                }

                                // The refresh or load-more animation is closed only in the state
                                // that is actually running.
                                if (refresh_layout_one.state == RefreshState.Loading) {
                                    refresh_layout_one.finishLoadMore(true)
                                }

                                if (refresh_layout_one.state == RefreshState.Refreshing) {
                                    refresh_layout_one.finishRefresh(true)
                                }

                                hideLoading()
                            }, onError)
        } else if (sortBy == -1) {
            // Same page rule as the deadline path, applied to the release list.
            val requestPage = if (isDirty) {
                1
            } else {
                (taskListSortByRelease.size / PAGE_SIZE) + 1
            }

            // One paged request with an empty isExpire and an empty createTime. getTaskList
            // already runs its work on io, so only the observer thread is set here.
            disposable = getTaskList("",false,sortBy, requestPage, PAGE_SIZE)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError {
                        isDirty = false
                        hideLoading()
                        if (refresh_layout_one.state == RefreshState.Refreshing) {
                            refresh_layout_one.finishRefresh(false)
                        } else if (refresh_layout_one.state == RefreshState.Loading) {
                            refresh_layout_one.finishLoadMore(false)
                        }
                    }
                    .subscribe({
                        // Only a page-1 answer replaces the release list; later pages are
                        // appended.
                        if (requestPage == 1) {
                            taskListSortByRelease.clear()
                        }

                        isDirty = false

                        // Like the deadline total, the counter is updated only when the release
                        // total changes.
                        if (totalReleaseTime != (it.data?.totalTask ?: "0")) {
                            totalReleaseTime = it.data?.totalTask ?: "0"
                            updateUndoneTaskCount(totalReleaseTime)
                        }

                        taskListSortByRelease.addAll(it.data?.taskList ?: arrayListOf())
                        // The same list instance is passed again after each append.
                        sortByReleaseAdapter.setData(taskListSortByRelease)

                        if (rv_one.adapter != sortByReleaseAdapter) {
                            rv_one.adapter = sortByReleaseAdapter
                        } else {
                            sortByReleaseAdapter.notifyDataSetChanged()
                        }

                        // Example: 40 rows with total "40" marks the end. Note that toInt fails on
                        // text that is not a number.
                        if (taskListSortByRelease.size >= (it.data?.totalTask ?: "0").toInt()) {
                            refresh_layout_one.finishLoadMoreWithNoMoreData()
                        } else {
                            refresh_layout_one.resetNoMoreData()
                        }

                        if (refresh_layout_one.state == RefreshState.Refreshing) {
                            refresh_layout_one.finishRefresh(true)
                        } else if (refresh_layout_one.state == RefreshState.Loading) {
                            refresh_layout_one.finishLoadMore(true)
                        }

                        ll_self_task_no_data.visibility = if(!isDataEmpty()) View.GONE else View.VISIBLE

                        hideLoading()
                    }, onError)
        } else {
            return
        }
        compositeDisposable += disposable
    }

    override fun onDestroyView() {
        super.onDestroyView()
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(refreshTaskListReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(selectClassChangeReceiver)
        }
    }

    /**
     * When hidden, it records the ordering. When shown with a different ordering, it attaches that
     * ordering's adapter. It reloads page 1 unless the two totals match and that ordering already
     * has rows.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            // If the ordering has not changed while hidden, the list already matches it.
            if (sortBy == lastSortingMethod) {
                return
            }

            if (sortBy == 1) {
                if (rv_one.adapter != sortByDeadlineAdapter) {
                    rv_one.adapter = sortByDeadlineAdapter

                    if (totalDeadline == totalReleaseTime && (expiredTaskListSortByDeadline.isNotEmpty() || notExpiredTaskListSortByDeadline.isNotEmpty())) {
                        return
                    }
                    showLoading(false)
                    isDirty = true
                    getData()
                }
            } else if (sortBy == -1) {
                if (rv_one.adapter != sortByReleaseAdapter) {
                    rv_one.adapter = sortByReleaseAdapter

                    if (totalDeadline == totalReleaseTime && taskListSortByRelease.isNotEmpty()) {
                        return
                    }
                    showLoading(false)
                    isDirty = true
                    getData()
                }
            }
        } else {
            lastSortingMethod = sortBy
        }
    }

    /**
     * Changes the ordering. While visible, it swaps the adapter and reloads when the totals differ
     * or the new ordering has no cached rows. It then resets the load-more footer from the cached
     * totals.
     */
    fun switchSortingMethod(@SortingMethod sortingMethod: Int) {
        if (sortBy != sortingMethod) {
            sortBy = sortingMethod

            if (userVisibleHint) {
                if (sortBy == 1) {
                    if (rv_one.adapter != sortByDeadlineAdapter) {
                        rv_one.adapter = sortByDeadlineAdapter

                        if (totalDeadline != totalReleaseTime || (expiredTaskListSortByDeadline.isEmpty() && notExpiredTaskListSortByDeadline.isEmpty())) {
                            showLoading(false)
                            isDirty = true
                            getData()
                        }
                    }
                } else if (sortBy == -1) {
                    if (rv_one.adapter != sortByReleaseAdapter) {
                        rv_one.adapter = sortByReleaseAdapter

                        if (totalDeadline != totalReleaseTime || taskListSortByRelease.isEmpty()) {
                            showLoading(false)
                            isDirty = true
                            getData()
                        }
                    }
                }
            }

            if (sortBy == 1) {
                // Deadline order counts both lists against totalDeadline. Example: 15 + 20 = 35
                // with total "35" marks no more data.
                if ((expiredTaskListSortByDeadline.size + notExpiredTaskListSortByDeadline.size) >= totalDeadline.toInt()) {
                    refresh_layout_one.finishLoadMoreWithNoMoreData()
                } else {
                    refresh_layout_one.resetNoMoreData()
                }
            } else {
                if (taskListSortByRelease.size >= totalReleaseTime.toInt()) {
                    refresh_layout_one.finishLoadMoreWithNoMoreData()
                } else {
                    refresh_layout_one.resetNoMoreData()
                }
            }
        }
    }

    /**
     * The total must be a decimal integer string, because toInt throws otherwise.
     */
    private fun updateUndoneTaskCount(total: String) {
        UndoneTaskCounter.update(total.toInt())
    }

    /**
     * Emptiness is judged for the current ordering only. Any sortBy other than 1 is checked
     * against the release list.
     */
    private fun isDataEmpty(): Boolean {
        return if (sortBy == 1) {
            expiredTaskListSortByDeadline.isEmpty() && notExpiredTaskListSortByDeadline.isEmpty()
        } else {
            taskListSortByRelease.isEmpty()
        }
    }

    /**
     * The term-key and current-class sources run on io and are zipped, so the query is built only
     * after both have emitted. Their pair becomes a parameter map, which flatMap turns into the
     * HTTP request.
     */
    private fun getTaskList(lastCreateTime: String, expired: Boolean, sortBy: Int, page: Int, pageSize: Int): Observable<BaseResponse<TaskResponse>> {
        return TermDataRepository.getInstance().getCurrentTermKey()
                .subscribeOn(Schedulers.io())
                .zipWith(UserClassRepository.getInstance().getCurrentClass()
                        .subscribeOn(Schedulers.io()), TaskQueryBuilder(sortBy, expired, page, pageSize, lastCreateTime))
                .flatMap(TaskQueryRequester)
    }

    /**
     * Builds the query map for one request from the term key and class, using the ordering, expiry
     * flag and paging values given at construction.
     */
    private class TaskQueryBuilder(private val sortBy: Int, private val expired: Boolean, private val page: Int, private val pageSize: Int, private val lastCreateTime: String)
        : BiFunction<String, SchoolClass, HashMap<String, String>> {
        override fun apply(semesterKey: String, schoolClass: SchoolClass): HashMap<String, String> {
            val params = HashMap<String, String>()

            if (sortBy == 1) {
                params["orderBy"] = "endTime"
                params["isExpire"] = if (expired) "1" else "0"
            } else {
                params["orderBy"] = "homeWorkTime"
                params["isExpire"] = ""
            }
            // Deadline order sorts expired tasks descending and not-expired tasks ascending.
            // Release order always sorts descending.
            params["isDesc"] = if (sortBy == 1) {
                if (expired) {
                    "1"
                } else {
                    "0"
                }
            } else {
                "1"
            }
            params["subjectCode"] = "subject.czsx"
            params["semesterKey"] = semesterKey
            params["taskType"] = "NOEXAM"
            params["classId"] = schoolClass.classId
            params["finishStatus"] = "0"
            params["pageNo"] = page.toString()
            params["pageSize"] = pageSize.toString()
            // Empty except on the deadline load-more path, where it carries the last expired row's
            // homeworkTime.
            params["createTime"] = lastCreateTime

            return params
        }
    }

    /**
     * Stateless singleton that creates the TaskApi service and requests the task list on io for
     * each parameter map.
     */
    private object TaskQueryRequester : Function<HashMap<String, String>, Observable<BaseResponse<TaskResponse>>> {
        override fun apply(it: HashMap<String, String>): Observable<BaseResponse<TaskResponse>> {
            return HttpService.createService(TaskApi::class.java).getNewTaskList(it)
                    .subscribeOn(Schedulers.io())
        }
    }

}
