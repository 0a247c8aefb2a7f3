/*
 * Shows the homework tasks for the current class in a pull-to-refresh list. getData first looks up
 * the current class, then requests its tasks filtered by user, expiry flag and finish status, and
 * hands the response's "taskList" entry to the adapter. A load starts when the fragment is first
 * both visible and resumed while nothing has loaded yet, and again on pull-to-refresh, on reload
 * or on a local "refreshTaskList" broadcast. When the detail screen returns OK, the tapped task is
 * marked done in place.
 */
package com.selrifen.www.selflearning.module.homework

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkListAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.one_recyclerview.*

/**
 * 作业列表
 */

class HomeworkListFragment : BaseFragment() {

    // Empty until init reads it from preferences; getData sends it exactly as stored.
    private var userId = ""
    private var finishStatus = "0" // 作业完成状态
    private var adapter: HomeworkListAdapter? = null
    // getData sends "1" only when this is exactly true, so a null value is sent as "0".
    private var overdue: Boolean? = false
    // Null means no response has arrived yet; onResume and setUserVisibleHint fetch only while it
    // is null, so an empty list is not fetched again.
    private var taskList: List<Task>? = null
    // Index of the last tapped row, or -1 before any tap.
    private var position = -1

    // Registered in init and unregistered in onDestroyView.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getData()
        }

    }

    private fun getData() {
        // Skips the loading overlay while the refresh header is already spinning, so only one
        // indicator shows.
        if (refresh_layout_one.state != RefreshState.Refreshing) {
            showLoading(false)
        }
        // flatMap chains the class lookup into the task request, so every request carries the
        // current class's classId.
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap { it: SchoolClass ->
                    val paramsMap = hashMapOf<String, String>()
                    paramsMap["userId"] = userId
                    paramsMap["subjectCode"] = "subject.czsx"
                    paramsMap["classId"] = it.classId
                    paramsMap["isExpire"] = if (overdue == true) "1" else "0"
                    paramsMap["finishStatus"] = finishStatus
                    HttpService.createService(TaskApi::class.java)
                            .listTaskVersion3(paramsMap)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                    refresh_layout_one.finishRefresh(false)
                }
                .subscribe(Consumer<BaseResponse<MutableMap<String, MutableList<Task>>>> {
                    var data = it.data

                    // A null body or a missing "taskList" key leaves taskList null, which is then
                    // shown as no data.
                    taskList = data?.get("taskList")

                    val list = taskList
                    adapter?.setData(list)
                    adapter?.notifyDataSetChanged()
                    if (list != null) {
                        if (list.isNotEmpty()) {
                            hideNoData()
                        } else {
                            showNoData()
                        }
                    } else {
                        showNoData()
                    }

                    hideLoading()
                    refresh_layout_one.finishRefresh(true)
                }, baseActivity?.onError?.let { Consumer(it) })
    }

    override fun hideNoData() {
        iv_no_data_one?.visibility = View.GONE
    }

    override fun init() {
        refresh_layout_one.setEnableRefresh(true)
        refresh_layout_one.setRefreshHeader(SmartRefreshHeaders.createHeader(activity))
        refresh_layout_one.setOnRefreshListener { getData() }
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        rv_one.layoutManager = LinearLayoutManager(activity)
        adapter = HomeworkListAdapter()
        adapter?.setOnReportClickListener { it: Task ->
            val intent = Intent(activity, ReportActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("task", it)
            intent.putExtras(bundle)
            startActivity(intent)
        }

        // Records the tapped index for onActivityResult, which acts only on request code 4.
        adapter?.setOnItemClickListener { p: Int, t: Task ->
            position = p
            val i = Intent(activity, HomeworkDetailActivity1::class.java)
            i.putExtra("task", t)
            startActivityForResult(i, 4)
        }
        rv_one.adapter = adapter
        // Falls back to "0" when there are no arguments or the key is missing.
        finishStatus = arguments?.getString("finish", "0") ?: "0"
        overdue = arguments?.getBoolean("overdue", false)
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(receiver, IntentFilter("refreshTaskList"))
        }
    }

    override fun reload() {
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 4) {
                // Both the adapter count and taskList size are checked because a refresh may have
                // replaced the list after the tap. For example, position 5 with a new 3-item list
                // skips the update.
                if (position in 0 until (adapter?.itemCount ?: 0) && position < (taskList?.size ?: 0)) {
                    val task = taskList?.get(position)
                    if (task != null) {
                        // Only a status of 0 is changed to 1. The change is made in memory and no
                        // request is sent.
                        if (task.status == 0) {
                            taskList?.get(position)?.status = 1
                            adapter?.notifyItemChanged(position)
                        }
                    }

                }

            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(receiver) }
    }

    override fun onResume() {
        super.onResume()
        // This check and the one in setUserVisibleHint together mean that whichever of resume or
        // visibility comes second triggers the first load.
        if (userVisibleHint && taskList == null) {
            getData()
        }
    }

    override fun provideContentResId(): Int = R.layout.one_recyclerview

    override fun showNoData() {
        iv_no_data_one?.visibility = View.VISIBLE
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && isResumed && taskList == null) {
            getData()
        }
    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

}
