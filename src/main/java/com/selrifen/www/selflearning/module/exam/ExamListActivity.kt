/*
 * Lists the exams of the user's current class and opens ExamResultActivity for a tapped exam. init
 * sets up the title bar, list and adapter, starts getData and registers the click handler, and
 * reload calls getData again. getData shows a loading state, resolves the current class and
 * requests its exams for a fixed subject code. Back on the main thread, it either fills the
 * adapter or shows the no-data view.
 */
package com.selrifen.www.selflearning.module.exam

import android.content.Intent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.TitleBar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ExamListActivity : TransparentStatusBarActivity() {

    /**
     * Empty means not yet loaded. It is filled from PreferenceStore on the first fetch and reused
     * by later reloads.
     */
    private var userId: String = ""
    /**
     * Created with the activity, so the same instance lasts across reloads and only its data is
     * replaced.
     */
    private val adapter: ExamAdapter = ExamAdapter()

    override fun setContentResId(): Int = R.layout.one_recyclerview

    override fun init() {
        findViewById<TitleBar>(R.id.title_bar).setTitle("考试列表")
        findViewById<SmartRefreshLayout>(R.id.refresh_layout_one).setBackgroundColor(resources.getColor(R.color.main_bg))
        findViewById<RecyclerView>(R.id.rv_one).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_one).adapter = adapter
        getData()

        // Registering after getData works because the adapter reads the listener only when a row
        // is tapped.
        adapter.setOnItemClickListener {
            val intent = Intent(this, ExamResultActivity::class.java)
            // ExamResultActivity receives the exam title and teacherTaskId as extras under these
            // keys.
            intent.putExtra("examName", it.enginTaskTitle)
            intent.putExtra("teacherTaskId", it.teacherTaskId)
            startActivity(intent)
        }
    }

    override fun reload() {
        getData()
    }

    private fun getData() {
        // Called before subscribing, so the loading state is already shown while the current class
        // is still being resolved.
        showLoading(false)
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap {
                    if (userId.isEmpty()) {
                        userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
                    }
                    val map = HashMap<String, String>()
                    map["userId"] = userId
                    // The subject code is fixed, and only userId and classId change between
                    // requests.
                    map["subjectCode"] = "subject.czsx"
                    map["classId"] = it.classId
                    HttpService.createService(TaskApi::class.java).listExam(map)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideLoading()
                    val data = it.data
                    // The response data is read as a map, and only its "examList" entry is used.
                    val examList = data?.get("examList")

                    // A null or empty list shows the no-data view and leaves the adapter's earlier
                    // rows in place. Otherwise the view is hidden and the adapter is refreshed.
                    if (examList != null && examList.isNotEmpty()) {
                        hideNoData()
                        adapter.setData(examList)
                        adapter.notifyDataSetChanged()
                    } else {
                        showNoData()
                    }

                }, onError)
    }

}
