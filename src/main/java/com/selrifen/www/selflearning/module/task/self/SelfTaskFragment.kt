/*
 * Shows a paged list of the user's self-study tasks in a pull-to-refresh list and opens the task,
 * report and chapter screens from it. getData zips the current term key with the current class
 * into a query map, calls the task API, and on the main thread appends each page to taskList,
 * which both the adapter and the load-more page number read. Refresh gestures, reload, first
 * visibility, resume with the empty view and a local "refreshTaskList" broadcast all lead back to
 * getData(1), either directly behind a loading indicator or through autoRefresh. The refresh
 * layout's state when a response arrives decides whether the page replaces or extends the list and
 * which finish call ends the gesture.
 */
package com.selrifen.www.selflearning.module.task.self

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebX5Activity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_self_task.*

class SelfTaskFragment : BaseFragment() {
    // Passed as the request code when the task page is opened for a result.
    private var requestCode = 0

    // Sent as the pageSize query value and used to turn the loaded count back into a page number.
    private val pageSize = 20

    // Accumulates every page received since the last refresh and is handed to the adapter as a
    // whole.
    private var taskList = ArrayList<Task>()
    private val selfTaskAdapter = SelfTaskAdapter()
    // Kept in a field so the same instance can be unregistered in onDestroyView. autoRefresh shows
    // the header and fires the refresh listener, so a broadcast reloads page 1.
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh_layout_one.autoRefresh()
        }
    }

    override fun provideContentResId() = R.layout.fragment_self_task

    override fun init() {
        refresh_layout_one.setEnableRefresh(true)
        refresh_layout_one.setEnableLoadMore(true)

        refresh_layout_one.setRefreshHeader(SmartRefreshHeaders.createHeader(activity))
        refresh_layout_one.setRefreshFooter(ClassicsFooter(context))
        refresh_layout_one.setOnRefreshListener(OnRefreshListener {
            getData(1)
        })
        // Loading more requests the page after the ones already loaded
        refresh_layout_one.setOnLoadMoreListener(OnLoadMoreListener {
            // For example, with 40 tasks loaded this asks for page 40 / 20 + 1 = 3.
            getData(taskList.size / pageSize + 1)
        })
        // The slogan is built from six styled segments. The two numeric segments use 30dp green
        // text and the words around them use 24dp black text.
        val texts = Array(6) {
            Text()
        }
        texts[0].apply {
            text = "学习"
            textSizeInDp = 24
            textColor = resources.getColor(R.color.font_black)
        }
        texts[1].apply {
            text = "6"
            textSizeInDp = 30
            textColor = resources.getColor(R.color.font_green)
        }
        texts[2].apply {
            text = "小时"
            textSizeInDp = 24
            textColor = resources.getColor(R.color.font_black)
        }

        texts[3].apply {
            text = "成绩长"
            textSizeInDp = 24
            textColor = resources.getColor(R.color.font_black)
        }
        texts[4].apply {
            text = "6"
            textSizeInDp = 30
            textColor = resources.getColor(R.color.font_green)
        }
        texts[5].apply {
            text = "分"
            textSizeInDp = 24
            textColor = resources.getColor(R.color.font_black)
        }
        tv_self_task_slogan.text = UiHelper.buildStyledText(*texts)
        rv_one.adapter = selfTaskAdapter
        rv_one.layoutManager = LinearLayoutManager(context)
        // The task page URL carries the current user id, the clicked task's enginTaskId and the
        // stored token as query parameters.
        selfTaskAdapter.setOnDoTaskClickListener {
            val token = PreferenceStore.getInstance().getStringOrNull("token")
            val fullPath = DensityUtils.toFullUrl("selfLearning/photoHtml/exerciseTask1_0_6.html?userId=${PreferenceStore.getInstance().getStringOrNull("currentUser")}&taskId=${it.enginTaskId}&token=$token")
            // Devices below API 23 open the task page in the X5 web view
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, DoTaskWebX5Activity::class.java)
            } else {
                Intent(activity, DoTaskWebActivity::class.java)
            }
            intent.putExtra("isTask", true)
            intent.putExtra("url", fullPath)
            startActivityForResult(intent, requestCode)
        }
        selfTaskAdapter.setOnWatchReportClickListener {
            val intent = Intent(context, ReportActivity::class.java)
            val bundle = Bundle()
            // The clicked Task travels to the report screen as a Parcelable extra under "task".
            bundle.putParcelable("task", it)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        selfTaskAdapter.setOnNewSelfTaskClickListener {
            startActivity(Intent(context, ChapterActivity::class.java))
        }
        // Gives the start button a green ripple background, with its 25dp size argument converted
        // to pixels.
        UiHelper.setRippleBackground(
            tv_to_do_self_task,
            resources.getColor(R.color.button_green),
            DensityUtils.dp2pxF(context, 25F),
            true
        )
        tv_to_do_self_task.setOnClickListener {
            startActivity(Intent(context, ChapterActivity::class.java))
        }
        // Registered here and unregistered in onDestroyView, each under a non-null context. Every
        // "refreshTaskList" broadcast reaches autoRefresh().
        context?.let {
            LocalBroadcastManager.getInstance(it)
                .registerReceiver(receiver, IntentFilter("refreshTaskList"))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }

    // With nothing loaded, page 1 is fetched behind the full loading view. Otherwise the list
    // stays on screen and the refresh header reloads it.
    override fun reload() {
        if (taskList.isEmpty()) {
            showLoading(false)
            getData(1)
        } else {
            refresh_layout_one.autoRefresh()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Requires a context just as registration did. Without it the receiver stays registered
        // with the manager.
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // autoRefresh() is called on resume only while the empty view is showing.
        if (ll_self_task_no_data.visibility == View.VISIBLE) {
            refresh_layout_one.autoRefresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Loads page 1 the first time the page becomes visible with an empty list. Later
        // visibility changes keep the list already loaded.
        if (isVisibleToUser && taskList.size == 0) {
            showLoading(false)
            getData(1)
        }
    }

    // page is 1-based. A request needs both the term key and the current class, because zipWith
    // emits only when both sources have produced a value.
    private fun getData(page: Int) {
        plusAssign(
            compositeDisposable,
            TermDataRepository
                .getInstance()
                .getCurrentTermKey()
                .zipWith(UserClassRepository
                    .getInstance()
                    .getCurrentClass()
                    .subscribeOn(Schedulers.io()),
                    BiFunction<String, SchoolClass, HashMap<String, String>> { t1, t2 ->
                        val map = HashMap<String, String>()
                        // Only unfinished (finishStatus 0), unexpired (isExpire 0) tasks for this
                        // class and term are requested. The remaining codes are sent exactly as
                        // the server expects them.
                        map["subjectCode"] = "subject.czsx"
                        map["semesterKey"] = t1
                        map["taskType"] = "NOEXAM"
                        map["classId"] = t2.classId
                        map["autonomyType"] = "1"
                        map["finishStatus"] = "0"
                        map["isExpire"] = "0"
                        map["pageNo"] = page.toString()
                        map["pageSize"] = pageSize.toString()
                        map
                    })
                .subscribeOn(Schedulers.io())
                .flatMap { param ->
                    HttpService.createService(TaskApi::class.java)
                        .getNewListTask(param)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                    // Only the gesture that is actually in progress is ended as failed, so the
                    // header or footer stops spinning.
                    if (refresh_layout_one.state == RefreshState.Refreshing) {
                        refresh_layout_one.finishRefresh(false)
                    }
                    if (refresh_layout_one.state == RefreshState.Loading) {
                        refresh_layout_one.finishLoadMore(false)
                    }
                }
                .subscribe({
                    val data = it.data
                    if (data != null) {
                        val totalTaskString = data.totalTask
                        val listTask: List<Task>? = data.taskList
                        if (listTask != null) {
                            // A pull-to-refresh response replaces the list. Loads started directly
                            // by getData(1) are not in the Refreshing state, so their page is only
                            // appended.
                            if (refresh_layout_one.state == RefreshState.Refreshing) {
                                taskList.clear()
                                refresh_layout_one.finishRefresh(true)
                            }

                            // The empty view follows the page just received, not the size of the
                            // whole list.
                            ll_self_task_no_data.visibility = if (listTask.isEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }

                            taskList.addAll(listTask)

                            selfTaskAdapter.setData(taskList, totalTaskString)
                            selfTaskAdapter.notifyDataSetChanged()

                            // totalTask is compared as a string, so for example 40 loaded items
                            // against a totalTask of "40" ends load-more for good. A null total
                            // never matches.
                            if (taskList.size.toString() == totalTaskString) {
                                refresh_layout_one.finishLoadMoreWithNoMoreData()
                            } else {
                                if (refresh_layout_one.state == RefreshState.Loading) {
                                    refresh_layout_one.finishLoadMore(true)
                                }
                            }
                        }
                    }
                    // Runs whether or not the response carried data, so the loading view is always
                    // cleared on success.
                    hideLoading()
                }, onError)
        )
    }

    // The network error screen replaces the page only when nothing has been loaded. An existing
    // list stays visible.
    override fun doOnNetworkError() {
        if (taskList.isEmpty()) {
            showNetworkError()
        }
    }
}
