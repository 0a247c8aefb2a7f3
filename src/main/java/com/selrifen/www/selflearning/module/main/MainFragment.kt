/*
 * A class-page list screen, marked deprecated, that shows items from MainAdapter in a RecyclerView
 * inside a pull-to-refresh layout. init wires the adapter's four click callbacks to start the
 * homework list, homework detail, exam list and report activities. It then loads the class list
 * and registers three local broadcast receivers, which onDestroyView unregisters. position records
 * which task in taskList was opened, so a later refresh can find it.
 */
package com.selrifen.www.selflearning.module.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.module.exam.ExamListActivity
import com.selrifen.www.selflearning.module.fragment.SelectClassDialogFragment
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.homework.HomeworkListActivity
import com.selrifen.www.selflearning.module.report.UserReportActivity
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.view.TitleBar

@Deprecated(message = "不用了")
class MainFragment: BaseFragment() {

    private var adapter: MainAdapter? = null
    private var taskList: List<Task>? = null
    private val dialogFragment = SelectClassDialogFragment()
    private val bundle = Bundle()
    private var userId: String = ""
    /**
     * Index of the last task opened from the list, or -1 when none was opened or it could not be
     * found.
     */
    private var position = -1

    override fun init() {
        showStatusBar()
        showTitleBar()
        requireView().findViewById<TitleBar>(R.id.title_bar).setTitle("班级")
        // Falls back to an empty userId when no "currentUser" value is stored.
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""


        requireView().findViewById<RecyclerView>(R.id.rv_main).layoutManager = LinearLayoutManager(activity)
        adapter = MainAdapter()
        // The value the adapter hands to this callback is passed on unchanged as the "index"
        // extra.
        adapter?.setOnClickHomeworkListListener {
            val intent = Intent(activity, HomeworkListActivity::class.java)
            intent.putExtra("index",it)
            startActivity(intent)
        }
        adapter?.setOnClickDoHomeworkListener {task ->
            //记录从哪个作业中跳转出来
            position = taskList?.indexOf(task)?:-1
            val intent=Intent(activity,HomeworkDetailActivity1::class.java)
            intent.putExtra("task",task)
            startActivity(intent)
        }
        adapter?.setOnClickExamListener {
            val intent = Intent(activity,ExamListActivity::class.java)
            startActivity(intent)
        }
        adapter?.setOnClickReportListener {
            val intent = Intent(activity,UserReportActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<RecyclerView>(R.id.rv_main).adapter = adapter
        // Only pull-down refresh is enabled; load-more stays off, so each pull calls
        // getUnFinishTask.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_main).setRefreshHeader(SmartRefreshHeaders.createHeader(activity))
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_main).setEnableRefresh(true)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_main).setEnableLoadMore(false)
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout_main).setOnRefreshListener {
            getUnFinishTask()
        }
        getClassList()
        // Receivers are registered only while attached to an activity; the action strings must
        // match the ones the broadcasters use.
        activity?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(classListChangeReceiver, IntentFilter("classListChange"))
            LocalBroadcastManager.getInstance(it).registerReceiver(selectChangeReceiver, IntentFilter("changeClass"))
            LocalBroadcastManager.getInstance(it).registerReceiver(refreshTaskListReceiver, IntentFilter("refreshTaskList"))
        }
    }

    private fun getLearnSituation(){

    }

    private fun getAllData(){

    }
    /**
     * On "changeClass", data is refreshed before the learning situation is loaded.
     */
    private val selectChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
            getLearnSituation()
        }}

    /**
     * On "classListChange", getAllData runs.
     */
    private val classListChangeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getAllData()
        }}
    private val refreshTaskListReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
            getLearnSituation()
        }}
    /**
     * Unregisters the same three receivers registered in init, so the broadcast manager stops
     * holding this fragment after its view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(selectChangeReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(refreshTaskListReceiver)
            LocalBroadcastManager.getInstance(it).unregisterReceiver(classListChangeReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // With a null adapter, itemCount is null, and null != 0 is true, but the safe call then
        // does nothing. With 3 items the list rebinds when the screen returns from a launched
        // activity.
        if (adapter?.itemCount != 0) {
            adapter?.notifyDataSetChanged()
        }
    }
    private fun getClassList(){}
    private fun getUnFinishTask() {}
    private fun refreshData(){}
    override fun provideContentResId(): Int = R.layout.fragment_main
}
