/*
 * Shows a teacher's paged task list, filtered by a list type (completed, unfinished or expired)
 * read from the fragment arguments. getData zips the current term key with the current class into
 * a query map, calls getNewListTask on an IO thread and, on the main thread, merges the page into
 * taskList and ends the refresh or load-more state. Pull-to-refresh, load-more, reload, becoming
 * visible and a local "refreshTaskList" broadcast all start a load. The receiver is registered in
 * init and unregistered in onDestroyView.
 */
package com.selrifen.www.selflearning.module.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_teacher_task_list.*

@Deprecated("1.4版本不用了")
class TeacherTaskListFragment : BaseFragment() {


    // -1 marks the type as not yet read from the arguments; resolveTaskListType fills it in on
    // first use.
    private var taskListType = -1
    // Each request asks for this many tasks, and load-more derives the next page number from it.
    private val pageSize = 20
    // Holds every page loaded so far; refresh clears it, while load-more appends to it.
    private val taskList = ArrayList<Task>()
    private var allTerm = false

    private fun resolveTaskListType() :Int {
        if(taskListType == -1){
            taskListType = arguments?.getInt("taskListType",TaskListType.UNFINISHED)?:TaskListType.UNFINISHED
        }
        return taskListType
    }

    override fun init() {
        // When true, getData sends an empty semesterKey instead of the current term key.
        allTerm = arguments?.getBoolean("showAllTerm") ?: false
        refresh_layout_one.setBackgroundColor(Color.WHITE)
        refresh_layout_one.setEnableLoadMore(true)
        refresh_layout_one.setEnableRefresh(true)
        refresh_layout_one.setRefreshHeader(SmartRefreshHeaders.createHeader(context))
        refresh_layout_one.setRefreshFooter(ClassicsFooter(context))
        //下拉刷新
        refresh_layout_one.setOnRefreshListener { getData(1) }
        //上拉加载
        refresh_layout_one.setOnLoadMoreListener(OnLoadMoreListener {
            // Integer division turns the loaded count into the next page: with 40 tasks loaded, 40
            // / 20 + 1 requests page 3.
            val mPageNo = taskList.size / pageSize + 1
            getData(mPageNo)
        })

        rv_one.layoutManager = LinearLayoutManager(context)
        rv_one.adapter = adapter

        // The clicked task is passed to ReportActivity as a parcelable extra under "task".
        adapter.setOnTaskReportClickListener {
            val intent = Intent(activity, ReportActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("task", it)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        adapter.setOnTaskStudyClickListener { i, task ->
            val intent = Intent(activity, HomeworkDetailActivity1::class.java)
            intent.putExtra("task", task)
            startActivityForResult(intent, 4)
        }

        // This overwrites taskListType on every init, so a changed argument takes effect even
        // after resolveTaskListType has cached a value.
        taskListType = arguments?.getInt("taskListType",TaskListType.UNFINISHED)?:TaskListType.UNFINISHED
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("refreshTaskList"))
        }
    }

    private val adapter = TaskListAdapter()


    override fun reload() {
        // With no data, a page-1 load runs behind the loading view. Otherwise autoRefresh plays
        // the header and fires the refresh listener, which also calls getData(1).
        if(taskList.isEmpty()){
            showLoading(false)
            getData(1)
        }else{
            refresh_layout_one.autoRefresh()
        }
    }

    private val receiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Any local "refreshTaskList" broadcast reloads page 1 through the refresh listener.
            refresh_layout_one.autoRefresh()
        }
    }

    override fun onDestroyView() {
        // Unregistering here matches the registration in init, so no broadcast reaches a receiver
        // that touches a destroyed view.
        super.onDestroyView()
        activity?.let {
            LocalBroadcastManager.getInstance(it)
                .unregisterReceiver(receiver)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Page 1 loads the first time the page becomes visible while empty, and is not fetched
        // again once tasks are shown.
        if (isVisibleToUser&&taskList.isEmpty()) {
            getData(1)
        }
    }


    /**
     * 获取任务列表
     * @param page 请求第page页的数据
     */
    private fun getData(page:Int) {

        // zipWith emits only after both the term key and the current class are available, and
        // combines them into one request map.
        val disposable = TermDataRepository.getInstance().getCurrentTermKey().zipWith<SchoolClass, HashMap<String, String>>(
            UserClassRepository.getInstance().getCurrentClass().subscribeOn(Schedulers.io())
        ) { t1, t2 ->
            HashMap<String, String>().apply {
                this["subjectCode"] = "subject.czsx"
                this["semesterKey"] = if (allTerm) "" else t1
                this["taskType"] = "NOEXAM"
                this["classId"] = t2.classId
                this["autonomyType"] = "0"
                this["pageNo"] = page.toString()
                this["pageSize"] = pageSize.toString()
                // Each known list type maps to a finishStatus/isExpire pair; any other type sends
                // neither key.
                if (resolveTaskListType() == TaskListType.COMPLETED) {
                    this["finishStatus"] = "1"
                    this["isExpire"] = "0"
                } else if (resolveTaskListType() == TaskListType.UNFINISHED) {
                    this["finishStatus"] = "0"
                    this["isExpire"] = "0"
                } else if (resolveTaskListType() == TaskListType.EXPIRED) {
                    this["finishStatus"] = "0"
                    this["isExpire"] = "1"
                }
            }
        }.subscribeOn(Schedulers.io()).flatMap { param ->
            HttpService
                .createService(TaskApi::class.java)
                .getNewListTask(param)
                .subscribeOn(Schedulers.io())
        }.observeOn(AndroidSchedulers.mainThread())
            //发生异常时
            .doOnError {
                // The loading view is hidden and the active refresh or load-more is finished as
                // failed before the error reaches onError.
                hideLoading()
                //结束刷新
                if(refresh_layout_one.state == RefreshState.Refreshing){
                    refresh_layout_one.finishRefresh(false)
                }
                //取消加载更多
                else if (refresh_layout_one.state == RefreshState.Loading) {

                    refresh_layout_one.finishLoadMore(false)
                }
            }.subscribe(
                { taskResponse ->
                //关闭正在刷新
                if(taskResponse.data != null) {
                    if (refresh_layout_one.state == RefreshState.Refreshing) {
                        // The list is cleared only for a refresh in progress, so a page-1 load
                        // from reload or setUserVisibleHint appends to the list, which is then
                        // empty.
                        taskList.clear()
                        refresh_layout_one.finishRefresh(true)
                    }
                    taskList.addAll(taskResponse.data.taskList!!)
                    // The empty-state layout shows only when no task has been loaded at all.
                    if (taskList.size == 0) {
                        ll_teacher_task_list_no_data.visibility = View.VISIBLE
                    } else {
                        ll_teacher_task_list_no_data.visibility = View.GONE
                    }

                    adapter.setData(taskList, taskResponse.data.totalTask, resolveTaskListType())
                    adapter.notifyDataSetChanged()
                    // totalTask is compared as text: with 40 tasks loaded and totalTask "40", the
                    // footer switches to no more data.
                    if (taskList.size.toString() == taskResponse.data.totalTask){
                        refresh_layout_one.finishLoadMoreWithNoMoreData()
                    }else{
                        if (refresh_layout_one.state == RefreshState.Loading) {
                            refresh_layout_one.finishLoadMore(true)
                        }
                    }
                } else {
                    //结束刷新
                    if (refresh_layout_one.state == RefreshState.Refreshing) {
                        // A null data field ends the refresh or load-more as failed and leaves the
                        // current list as it is.
                        refresh_layout_one.finishRefresh(false)
                    }
                    //取消加载更多
                    else if (refresh_layout_one.state == RefreshState.Loading) {
                        refresh_layout_one.finishLoadMore(false)
                    }
                }
                hideLoading()
            }, onError
            )
        // The subscription joins compositeDisposable with the fragment's other subscriptions.
        plusAssign(compositeDisposable, disposable)
    }

    override fun doOnNetworkError() {
        // A network error replaces the content only when nothing has been loaded; otherwise the
        // tasks already shown stay.
        if (taskList.isEmpty()) {
            showNetworkError()
        }
    }

    override fun provideContentResId(): Int = R.layout.fragment_teacher_task_list

}
