/*
 * Shows a personal test report as a list. init sets up the title bar and the list, reads the user
 * and task from the fragment arguments, then calls getData. getData fetches the current class,
 * requests the task study tree for that class, copies the returned task fields into the local
 * task, and hands everything to the adapter. reload and the network-error hook reuse the same
 * loading path.
 */
package com.selrifen.www.selflearning.module.homework

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.ReportTestGoalAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_test_report_goal.*
import java.math.BigDecimal
import java.util.HashMap

class TestReportGoalFragment : BaseFragment() {
    override fun provideContentResId() = R.layout.fragment_test_report_goal


    /**
     * Both come from the arguments in init; task is changed in place with server values before it
     * reaches the adapter.
     */
    private var user: User? = null
    private var task: Task? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private var adapter: ReportTestGoalAdapter? = null


    override fun init() {
        title_bar.setTitle("个人报告")
        title_bar.setLeftBack {
            activity?.finish()
        }

        rv_test_report_goal.overScrollMode=View.OVER_SCROLL_NEVER

        rv_test_report_goal.layoutManager = LinearLayoutManager(activity)
        adapter = ReportTestGoalAdapter()
        rv_test_report_goal.adapter = adapter

        // These are read after the adapter exists but before getData, which builds its request
        // from them.
        user = arguments?.getParcelable("user")
        task = arguments?.getParcelable("task")
        getData()
    }


    private fun getData() {

        showLoading(false)
        // The class lookup must finish first because its classId goes into the study-tree request;
        // results come back on the main thread for the UI updates.
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
            .subscribeOn(Schedulers.io())
            .flatMap {

                val request = HashMap<String, String>()
                // A missing task or user sends an empty id rather than failing locally.
                request["taskId"] = task?.enginTaskId ?: ""
                request["userId"] = user?.userId ?: ""
                request["classId"] = it.classId

                HttpService.createService(TaskApi::class.java).getTaskStudyTree(request)
                    .subscribeOn(Schedulers.io())

            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // This hides the loading view for an error from either request, before onError
                // runs.
                hideLoading()
            }
            .subscribe({
                task?.taskTimespan = it.data?.task?.taskTimespan ?: 0

                // For example, a zwl of 83.25 is stored as "83.3".
                val zwl = it.data?.task?.zwl?.toDouble() ?: 0.0
                // 保留一位小数，四舍五入
                task?.zwl = BigDecimal(zwl).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString()

                task?.lastTime = it.data?.task?.lastTime ?: 0
                task?.beginTime = it.data?.task?.beginTime ?: 0
                task?.taskTitile = it.data?.task?.taskTitile
                task?.isDelay = it.data?.task?.isDelay ?: 0
                task?.taskStatus = it.data?.task?.taskStatus
                task?.isBiaozhun = it.data?.task?.isBiaozhun ?: 0

                // The adapter gets the updated task, the user and objVOS, then redraws the whole
                // list.
                adapter?.setData(task, user, it.data?.objVOS)
                adapter?.notifyDataSetChanged()
                hideLoading()
            }, onError)

    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

    /**
     * This reruns the whole two-request chain from the start.
     */
    override fun reload() {

        getData()

    }

}
