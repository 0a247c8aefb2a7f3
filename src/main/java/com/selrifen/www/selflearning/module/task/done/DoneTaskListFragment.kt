/*
 * Shows a paged, pull-to-refresh list of finished homework tasks for the current term and class.
 * It keeps one list per sort order and points the shared adapter at the list for the current sort.
 * Every load goes through loadTaskList, which zips the term key with the current class into a
 * query map, calls the task API, then appends to or replaces the list for the requested sort.
 * isDirty marks that the next answer replaces the list instead of appending to it. init registers
 * two broadcast receivers that onDestroyView unregisters.
 */
package com.selrifen.www.selflearning.module.task.done

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkListAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.module.main.SortingMethod
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class DoneTaskListFragment: BaseFragment() {
    /**
     * Used both as the request's pageSize and to work out the next page number from how many items
     * are already loaded.
     */
    private val pageSize = 20
    private val taskListSortByRelease = arrayListOf<Task>()       // 按布置时间排
    private val taskListSortByDeadline = arrayListOf<Task>()      // 按截止时间排
    private val adapter = HomeworkListAdapter()
    /**
     * Totals arrive from the server as strings and stay "0" until the first answer for that sort;
     * they are parsed with toInt only when compared with a list size.
     */
    private var totalReleaseTime = "0"
    private var totalDeadline = "0"
    /**
     * Any value other than 1 selects the release-time list and orderBy homeWorkTime.
     */
    private var sortBy = 1   // 当前排序方法，1 为按截止时间排
    /**
     * Starts at 0, so it differs from sortBy the first time the fragment becomes visible.
     */
    private var lastSortMethod = 0     // 上一个排序方法
    /**
     * When true, the next successful answer clears its list before adding, so page 1 replaces
     * stale data instead of being appended to it.
     */
    private var isDirty = false


    override fun init() {
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).apply {
            setBackgroundColor(Color.WHITE)
            setEnableLoadMore(true)
            setEnableRefresh(true)
            setRefreshHeader(SmartRefreshHeaders.createHeader(this@DoneTaskListFragment.context))//设置Header样式
            setRefreshFooter(ClassicsFooter(this@DoneTaskListFragment.context))//设置Footer样式
            // Refresh always reloads page 1 as a replacement.
            setOnRefreshListener(OnRefreshListener {
                this@DoneTaskListFragment.isDirty = true
                loadTaskList(1, sortBy)
            })
            setOnLoadMoreListener(OnLoadMoreListener {
                // The page number comes from the loaded count by integer division: 40 items gives
                // 40/20+1 = 3, and 45 items also gives 3.
                val page = (if (sortBy == 1) taskListSortByDeadline else taskListSortByRelease).size / pageSize + 1
                loadTaskList(page, sortBy)
            })
        }

        requireView().findViewById<RecyclerView>(R.id.rv_one).apply {
            layoutManager = LinearLayoutManager(this@DoneTaskListFragment.context)
        }

        // Report opens ReportActivity with the task as a parcelable, and an item click opens the
        // detail screen with request code 4.
        requireView().findViewById<RecyclerView>(R.id.rv_one).adapter = adapter.apply {
            // 查看报告
            setOnReportClickListener { task ->
                val intent = Intent(this@DoneTaskListFragment.activity, ReportActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("task", task)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // 点击item
            setOnItemClickListener { position, task ->
                val intent = Intent(this@DoneTaskListFragment.activity, HomeworkDetailActivity1::class.java)
                intent.putExtra("task", task)
                startActivityForResult(intent, 4)
            }
        }

        // Both broadcasts reload page 1 as a replacement.
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(selectClassChangeReceiver, IntentFilter("changeClass"))
            LocalBroadcastManager.getInstance(it).registerReceiver(refreshTaskListReceiver, IntentFilter("refreshTaskList"))
        }

        // The first load needs no dirty flag, because the list is still empty.
        loadTaskList(1, sortBy)
    }

    /**
     * An empty list gets the full loading view and a direct page-1 load. Otherwise autoRefresh
     * starts the pull-to-refresh, whose listener sets isDirty and loads page 1.
     */
    override fun reload() {
        val taskList = if (sortBy == 1) taskListSortByDeadline else taskListSortByRelease
        if (taskList.isEmpty()) {
            showLoading(false)
            isDirty = true
            loadTaskList(1, sortBy)
        }
        else {
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).autoRefresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(refreshTaskListReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(selectClassChangeReceiver)
        }
    }

    /**
     * While hidden, the fragment remembers the sort. On becoming visible after the sort changed,
     * it rebinds the adapter to that sort's list, and reloads when the two totals differ or the
     * list is empty. For example, totals "35" and "35" with a filled list show the cached list
     * without a request.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if (lastSortMethod != sortBy) {
                val taskList = if (sortBy == 1) taskListSortByDeadline else taskListSortByRelease
                // 切换数据源
                adapter.setData(taskList)
                adapter.notifyDataSetChanged()
                if (totalDeadline != totalReleaseTime || taskList.isEmpty()) {
                    showLoading(false)
                    isDirty = true
                    loadTaskList(1, sortBy)
                }
            }
        }
        else {
            // 记录上一个排序方法
            lastSortMethod = sortBy
        }
    }

    /**
     * Acts only when the sort actually changes. The adapter is rebound here only while visible;
     * otherwise setUserVisibleHint does it later. The footer's no-more-data state is set either
     * way.
     */
    fun switchSortingMethod(@SortingMethod sortingMethod: Int) {
        if (sortBy != sortingMethod) {
            sortBy = sortingMethod
            val taskList = if (sortBy == 1) taskListSortByDeadline else taskListSortByRelease
            if (userVisibleHint) {
                // 切换数据源
                adapter.setData(taskList)
                adapter.notifyDataSetChanged()
                if (totalDeadline != totalReleaseTime || taskList.isEmpty()) {
                    showLoading(false)
                    isDirty = true
                    loadTaskList(1, sortBy)
                }
            }
            val totalTask = if (sortBy == 1) totalDeadline else totalReleaseTime

            val refreshLayout = requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one)
            // With a total of "35", 20 loaded items re-enable loading more, while 35 items show no
            // more data.
            if(taskList.size >= totalTask.toInt()){
                refreshLayout.finishLoadMoreWithNoMoreData()
            }else{
                refreshLayout.resetNoMoreData()
            }
        }

    }

    /**
     * The network error view replaces the list only when there is nothing cached to show for the
     * current sort.
     */
    override fun doOnNetworkError() {
        val taskList = if (sortBy == 1) taskListSortByDeadline else taskListSortByRelease
        if (taskList.isEmpty()) showNetworkError()
    }

    private fun loadTaskList(page: Int, sortMethod: Int) {
        // The list is chosen from the sortMethod argument, not from sortBy, so the answer lands in
        // the list of the sort that made the request.
        val taskList = if (sortMethod == 1) taskListSortByDeadline else taskListSortByRelease
        // Taken now, so only the answer to this request replaces its list, whatever other requests
        // in flight do to isDirty.
        val dirty = isDirty

        // zipWith waits for both the term key and the current class before building the query. The
        // subscription joins compositeDisposable.
        compositeDisposable += TermDataRepository.getInstance().getCurrentTermKey()
                .subscribeOn(Schedulers.io())
                .zipWith(UserClassRepository.getInstance().getCurrentClass().subscribeOn(Schedulers.io()), BiFunction<String, SchoolClass, HashMap<String, String>> {t1, t2 ->
                    val map = HashMap<String, String>()
                    // The server orders by end time for sort 1 and by homework time otherwise,
                    // always descending because isDesc is "1".
                    if (sortMethod == 1){
                        map["orderBy"] = "endTime"
                    }else{
                        map["orderBy"] = "homeWorkTime"
                    }
                    map["isExpire"] = ""
                    map["isDesc"] = "1"
                    map["subjectCode"] = "subject.czsx"
                    map["semesterKey"] = t1
                    map["taskType"] = "NOEXAM"
                    map["classId"] = t2.classId
                    map["finishStatus"] = "1"
                    map["pageNo"] = page.toString()
                    map["pageSize"] = pageSize.toString()
                    // A load-more sends the studentTaskId of the last loaded item. Refreshes and
                    // first loads send an empty lastTaskId.
                    if (requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).state == RefreshState.Loading) {
                        map["lastTaskId"] = taskList.last().studentTaskId
                    }
                    else {
                        map["lastTaskId"] = ""
                    }
                    map
                })
                .flatMap {
                    HttpService.createService(TaskApi::class.java)
                            .getNewTaskList(it).subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // On failure, the dirty flag is dropped and whichever footer or header is
                    // active is closed as failed. The error then reaches onError in subscribe.
                    isDirty = false
                    hideLoading()
                    if ( requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).state == RefreshState.Refreshing ) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).finishRefresh(false)
                    }
                    else if ( requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).state == RefreshState.Loading ) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).finishLoadMore(false)
                    }
                }
                .subscribe({ response ->
                    if (dirty) {
                        // Uses the captured dirty, so an append that was requested before a
                        // refresh still appends.
                        taskList.clear()
                    }
                    isDirty = false
                    // A missing data or taskList adds nothing, so a replacement with no data
                    // leaves the list empty.
                    taskList.addAll(response.data?.taskList ?: arrayListOf())
                    // The no-data placeholder follows the requested sort's list, even if another
                    // sort is on screen.
                    if(taskList.size == 0){
                        requireView().findViewById<LinearLayout>(R.id.ll_teacher_task_list_no_data).visibility = View.VISIBLE
                    }else{
                        requireView().findViewById<LinearLayout>(R.id.ll_teacher_task_list_no_data).visibility = View.GONE
                    }
                    // A late answer for the sort no longer shown only fills its own list.
                    if (sortMethod == sortBy) adapter.setData(taskList)
                    adapter.notifyDataSetChanged()
                    // The total is stored for the sort that made the request, which later decides
                    // reloads on switching and the footer state.
                    when (sortMethod) {
                        1 -> totalDeadline = response.data?.totalTask ?: "0"
                        else -> totalReleaseTime = response.data?.totalTask ?: "0"
                    }
                    // A missing total counts as "0", so any list size ends loading more.
                    if(taskList.size >= (response.data?.totalTask ?: "0").toInt()){
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).finishLoadMoreWithNoMoreData()
                    }else{
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).resetNoMoreData()
                    }
                    // Load-more and refresh are each finished as successful only when the layout
                    // is still in that state.
                    if (requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).state == RefreshState.Loading) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).finishLoadMore(true)
                    }
                    if (requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).state == RefreshState.Refreshing) {
                        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).finishRefresh(true)
                    }

                    hideLoading()
                }, onError)
    }

    /**
     * A class change reloads page 1 of the current sort as a replacement, showing the loading view
     * first.
     */
    private val selectClassChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            isDirty = true
            showLoading(false)
            loadTaskList(1, sortBy)
        }
    }

    private val refreshTaskListReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            isDirty = true
            showLoading(false)
            loadTaskList(1, sortBy)
        }
    }

    /**
     * The layout must contain refresh_layout_one, rv_one and ll_teacher_task_list_no_data, all
     * looked up by id throughout.
     */
    override fun provideContentResId() = R.layout.fragment_teacher_task_list
}
