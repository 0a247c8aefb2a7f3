package com.selrifen.www.selflearning.module.homework

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.HomeworkDetailAdapter
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebX5Activity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_homework_detail.*

/**
 * Detail of a teacher task (extra "task"): its goals or questions from getObjItemByTaskId, and a
 * button that opens the answer page, or the report once the task is done. Starting the task sets
 * RESULT_OK, which the lists read as "the task is now in progress".
 */
class HomeworkDetailActivity1 : TransparentStatusBarActivity() {

    private var task: Task? = null
    private val adapter = HomeworkDetailAdapter()

    override fun setContentResId() = R.layout.activity_homework_detail

    override fun init() {
        title_bar.setTitle("任务详情")
        title_bar.setLeftBack { finish() }
        task = intent.getParcelableExtra("task")
        rv_homework_detail.layoutManager = LinearLayoutManager(this)
        rv_homework_detail.adapter = adapter

        UiHelper.setRoundedColorBackground(tv_homework_detail_start,
                resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(this, 22f))
        // Status 2 is a finished task: its report is shown instead of the answer page.
        tv_homework_detail_start.text = when (task?.status) {
            0 -> "开始学习"
            2 -> "查看报告"
            else -> "继续学习"
        }
        tv_homework_detail_start.setOnClickListener {
            val t = task ?: return@setOnClickListener
            if (t.status == 2) {
                val intent = Intent(this, ReportActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("task", t)
                intent.putExtras(bundle)
                startActivity(intent)
            } else {
                doTask(t)
            }
        }
        showLoading(false)
        getData()
    }

    override fun reload() {
        getData()
    }

    private fun getData() {
        val t = task ?: return
        val params = HashMap<String, String>()
        params["userId"] = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        params["taskId"] = t.enginTaskId ?: ""
        compositeDisposable += HttpService.createService(TaskApi::class.java)
                .getObjItemByTaskId(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideLoading() }
                .subscribe({
                    adapter.setData(t, it.data)
                    adapter.notifyDataSetChanged()
                    hideLoading()
                }, onError)
    }

    /**
     * Opens the answer page of the task (the X5 web view below API 23, as elsewhere); preview
     * tasks have their own page.
     */
    private fun doTask(t: Task) {
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val page = if (t.taskType == "YUXI") "yuxiTask.html" else "exerciseTask1_0_6.html"
        val url = DensityUtils.buildWebUrl("selfLearning/photoHtml/$page?userId=$userId&taskId=${t.enginTaskId}&token=$token")
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent(this, DoTaskWebX5Activity::class.java)
        } else {
            Intent(this, DoTaskWebActivity::class.java)
        }
        intent.putExtra("isTask", true)
        intent.putExtra("url", url)
        startActivityForResult(intent, 0)
        if (t.status == 0) {
            t.status = 1
            tv_homework_detail_start.text = "继续学习"
        }
        setResult(Activity.RESULT_OK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The answer page ends with RESULT_OK once its result screen closes: the detail is read
        // again to show the progress made.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            showLoading(false)
            getData()
        }
    }
}
