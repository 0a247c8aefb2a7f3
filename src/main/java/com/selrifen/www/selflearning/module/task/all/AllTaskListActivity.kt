/*
 * Shows a paged, pull-to-refresh list of tasks for one class and one term, sorted either by end
 * time or by homework time. Fetched pages are cached per class id, then per term key, as two lists
 * (one per sort order), each paired with the server's total count as a string. On startup,
 * initData waits for both the current class and the term list, then getTaskList loads the first
 * page. After that, every change of class, term or sort goes through notifyTaskList. It shows the
 * cached list for the new selection, or fetches when that list is empty. Pull-to-refresh and
 * load-more call getTaskList directly. The isDirty flag decides whether a response replaces the
 * cached list or is appended to it.
 */
package com.selrifen.www.selflearning.module.task.all

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.MyPair
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.bean.TaskResponse
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.bean.UserClass
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.TermDataRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.homework.HomeworkDetailActivity1
import com.selrifen.www.selflearning.module.homework.ReportActivity
import com.selrifen.www.selflearning.module.main.SelectClassFragment
import com.selrifen.www.selflearning.module.task.self.BookListAdapter
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_all_task_list.*

class AllTaskListActivity : TransparentStatusBarActivity() {

    // Set on pull-to-refresh so the next request asks for page 1, whose response replaces the
    // cached list instead of appending to it. Cleared again on both success and error.
    private var isDirty = false // 是否被缓存淘汰 true代表当前被淘汰
    // Stays null until initData finds a term with isDefault == 1 or the user picks one by name.
    // While it is null or its semesterKey is empty, getTaskList sends nothing and
    // getCurrentTaskList returns null.
    private var selectedTerm: TermData.Term? = null
    // Created on first use by getSelectClassFragment and reused after that, so its result listener
    // is attached only once.
    private var selectClassFragment: SelectClassFragment? = null
    private val adapter = AllTaskListAdapter()
    // Also drives paging: the next page number is the cached count divided by 20, plus one. For
    // example, 40 cached tasks give page 3.
    private val pageSize = 20
    private val termAdapter = BookListAdapter()
    private val termList = ArrayList<TermData.Term>()    // 学期列表
    private val termNameList = ArrayList<String>()      // 学期名称列表
    // Stays empty until initData or the class picker sets it. An empty id blocks both fetching and
    // cache lookup.
    private var selectedClassId = ""
    // Its sign is flipped by the sort label. It chooses both the server orderBy value and which of
    // the two cached lists is used.
    private var sortingMethod = 1   // 1: 按 endTime 排序 -1: 按 homeworkTime 排序

    // <ClassId,<TermId,Task>>
    private val data: HashMap<String, HashMap<String, Pair<MyPair<ArrayList<Task>, String>, MyPair<ArrayList<Task>, String>>>> = HashMap()

    override fun setContentResId(): Int = R.layout.activity_all_task_list

    override fun init() {
        title_bar.setTitle("学习任务")

        // The class picker is wired up only if the user has more than one class entry, or the
        // first entry holds more than one classInfo. Otherwise the title bar's right side gets no
        // click handler. Errors from this request are dropped by NoOpErrorConsumer.
        compositeDisposable += UserClassRepository.getInstance().getUserClassList()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                Consumer<ArrayList<UserClass>> { classList ->
                    if (classList.size > 1 || classList[0].classInfo.size > 1) {
                        // The title text and the arrow image open the same picker. Each passes the
                        // current class id so the picker can mark it.
                        title_bar.setOnRightClickListener(View.OnClickListener {
                            val fragment = getSelectClassFragment()
                            val bundle = Bundle()
                            bundle.putString("currentClassId", selectedClassId)
                            fragment.arguments = bundle
                            showFragment(fragment, R.id.fl_root)
                        })
                        title_bar.setRightImage(R.mipmap.arrow_down_small_black, View.OnClickListener {
                            val fragment = getSelectClassFragment()
                            val bundle = Bundle()
                            bundle.putString("currentClassId", selectedClassId)
                            fragment.arguments = bundle
                            showFragment(fragment, R.id.fl_root)
                        })
                    }
                },
                NoOpErrorConsumer
            )

        refresh_layout_task.setRefreshHeader(SmartRefreshHeaders.createHeader(this))
        refresh_layout_task.setRefreshFooter(ClassicsFooter(this))
        refresh_layout_task.setEnableRefresh(true)
        refresh_layout_task.setEnableLoadMore(true)
        // A refresh marks the cache dirty, so getTaskList asks for page 1 and the response
        // replaces the cached list.
        refresh_layout_task.setOnRefreshListener(OnRefreshListener { refreshLayout ->
            isDirty = true
            getTaskList()
        })

        // Load-more leaves isDirty false, so the page number comes from how many tasks are already
        // cached.
        refresh_layout_task.setOnLoadMoreListener(OnLoadMoreListener { refreshLayout ->
            getTaskList()
        })

        //切换学期
        rv_term_list.layoutManager = LinearLayoutManager(this)
        rv_term_list.adapter = termAdapter
        // Terms are matched by display name. If two terms share a name, the first wins. If none
        // matches, selectedTerm becomes null and no list can be fetched for it.
        termAdapter.setOnBookClick { termName ->
            tv_all_task_list_title_term.text = termName
            selectedTerm = termList.firstOrNull {
                it.semesterValue == termName
            }
            if (selectedTerm != null) {
                adapter.setSelectedTerm(selectedTerm!!)
            }
            hideTermList()
            notifyTaskList()
        }

        //展示任务列表
        rv_task.layoutManager = LinearLayoutManager(this)
        rv_task.adapter = adapter
        // This click hands the task as a Parcelable to ReportActivity. A click on the whole item
        // instead opens HomeworkDetailActivity1 with request code 4.
        adapter.setOnTaskClickListener { task ->
            val intent = Intent(this, ReportActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("task", task)
            intent.putExtras(bundle)
            startActivity(intent)
        }
        adapter.setOnTaskItemClickListener { position, task ->
            val intent = Intent(this, HomeworkDetailActivity1::class.java)
            intent.putExtra("task", task)
            startActivityForResult(intent, 4)
        }

        // Toggles between 1 and -1 and relabels the button. notifyTaskList then shows the list
        // cached for that order, or fetches it if that list is empty.
        tv_all_task_list_title_sort.setOnClickListener {
            sortingMethod = -sortingMethod
            if (sortingMethod == 1) {
                tv_all_task_list_title_sort.text = "截止时间"
            } else {
                tv_all_task_list_title_sort.text = "下发时间"
            }
            notifyTaskList()
        }

        // Opens or closes the term dropdown. When opening, it passes the current term name so the
        // adapter can highlight it, or "" if no term is selected.
        tv_all_task_list_title_term.setOnClickListener {
            if (fl_term_list.visibility == View.VISIBLE) {
                hideTermList()
            } else {
                showTermList(selectedTerm?.semesterValue ?: "")
            }
        }

        // A tap on the backdrop around the dropdown closes it.
        fl_term_list.setOnClickListener {
            hideTermList()
        }

        // Runs after all listeners are set, so the first load can finish refresh and load-more
        // states.
        initData()
    }

    // zipWith emits only after both the current class and the term list have arrived. The combiner
    // stores the class, rebuilds both term lists and picks the default term. The subscriber then
    // loads the first page. If no term has isDefault == 1, selectedTerm stays null and that first
    // getTaskList call returns without a request.
    private fun initData() {
        showLoading(false)
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
            .subscribeOn(Schedulers.io())
            .zipWith(
                TermDataRepository.getInstance().getTermData().subscribeOn(
                    Schedulers.io()
                ),
                BiFunction<SchoolClass, ArrayList<TermData.Term>, Unit> { t1, t2 ->
                    // 选择的班级
                    selectedClassId = t1.classId
                    title_bar.setRightText(t1.className)

                    // 拿到学期列表
                    termNameList.clear()
                    termList.clear()
                    termList.addAll(t2)
                    // Every term name is added in server order. If several terms have isDefault ==
                    // 1, the last one overwrites the earlier ones as the selected term.
                    t2.forEach {
                        if (it.isDefault == 1) {
                            selectedTerm = it
                            tv_all_task_list_title_term.visibility = View.VISIBLE
                            tv_all_task_list_title_term.text = it.semesterValue
                            adapter.setSelectedTerm(it)
                        }
                        termNameList.add(it.semesterValue)
                    }

                    //设置学期名称
                    termAdapter.setNewData(termNameList, selectedTerm?.semesterValue ?: "")
                }
            ).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Unit> {
                getTaskList()
            }, onError?.let { Consumer<Throwable>(it) })
    }

    // A non-empty cached list is shown at once, with no request. The no-more-data check compares
    // the count with the cached total parsed as a number; text that is not a number counts as 0.
    // For example, 20 cached with total "35" keeps load-more on, while 35 cached turns it off.
    private fun notifyTaskList() {
        var currentTaskList = getCurrentTaskList()
        if (currentTaskList != null && currentTaskList.first != null && currentTaskList.first.isNotEmpty()) {
            adapter.setData(currentTaskList.first)
            if (currentTaskList.first.size >= (currentTaskList.second.toIntOrNull() ?: 0)) {
                refresh_layout_task.finishLoadMoreWithNoMoreData()
            } else {
                refresh_layout_task.resetNoMoreData()
            }
            ll_all_task_list_no_data.visibility =
                if (currentTaskList.second == "0") View.VISIBLE else View.INVISIBLE
            adapter.notifyDataSetChanged()
        } else {
            // The full-screen loading view appears only when no refresh or load-more animation is
            // already running.
            if (refresh_layout_task.state != RefreshState.Refreshing && refresh_layout_task.state != RefreshState.Loading) {
                showLoading(true)
            }
            getTaskList()
        }
    }

    private fun getTaskList() {
        // Both guards must pass before a request is built. These are the same conditions under
        // which getCurrentTaskList returns a list.
        if (selectedTerm == null || selectedTerm?.semesterKey == null || selectedTerm?.semesterKey?.isEmpty() == true) return
        if (selectedClassId.isEmpty()) return

        var taskListPair = getCurrentTaskList()

        // A dirty cache or a missing list asks for page 1. Otherwise the next page follows the
        // cached size. For example, 20 cached tasks give pageNo 2, and 0 cached give pageNo 1.
        var pageIndex =
            if (isDirty || taskListPair?.first == null) 1 else (taskListPair.first.size / pageSize) + 1
        val params = HashMap<String, String>()
        // The server's sort key matches sortingMethod, so each cached list only ever receives
        // pages in its own order.
        params["orderBy"] = if (sortingMethod == 1) "endTime" else "homeWorkTime"
        params["isExpire"] = ""
        params["isDesc"] = "1"
        params["subjectCode"] = "subject.czsx"
        params["semesterKey"] = selectedTerm?.semesterKey!!
        params["taskType"] = "NOEXAM"
        params["classId"] = selectedClassId
        params["finishStatus"] = ""
        params["pageNo"] = pageIndex.toString()
        params["pageSize"] = pageSize.toString()
        // During load-more, the first cached task's studentTaskId is sent as lastTaskId. Refreshes
        // and first loads send an empty value.
        if (refresh_layout_task.state == RefreshState.Loading) {
            params["lastTaskId"] = taskListPair?.first?.firstOrNull()?.studentTaskId ?: ""
        } else {
            params["lastTaskId"] = ""
        }
        compositeDisposable += HttpService.createService(TaskApi::class.java)
            .getNewTaskList(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // On failure, the dirty flag is cleared so the next request pages from the cache
                // again. Whichever indicator is running is closed as failed. The error then still
                // reaches the subscriber's error consumer.
                isDirty = false
                hideLoading()
                if (refresh_layout_task.state == RefreshState.Refreshing) {
                    refresh_layout_task.finishRefresh(false)
                } else if (refresh_layout_task.state == RefreshState.Loading) {
                    refresh_layout_task.finishLoadMore(false)
                }
            }
            .subscribe(Consumer<BaseResponse<TaskResponse>> {
                // 如果过期重置
                if (pageIndex == 1) {
                    // A first page (a refresh, or a list requested again) replaces the old items.
                    taskListPair?.first?.clear()
                }
                // Cleared only after the page-1 clear, so a refresh response replaces the cache
                // exactly once.
                isDirty = false
                // 添加数据
                taskListPair?.first?.addAll(it.data?.taskList ?: arrayListOf())
                // The total is kept as a string. notifyTaskList parses it later when it reads the
                // cache.
                taskListPair?.second = it.data?.totalTask ?: "0"
                // A late answer for a class, term or sort no longer chosen only fills its cache.
                if (taskListPair === getCurrentTaskList()) {
                    adapter.setData(taskListPair?.first)
                    ll_all_task_list_no_data.visibility =
                        if ((it.data?.totalTask ?: "0") == "0") View.VISIBLE else View.GONE
                    // Compared as text, so 35 cached tasks against totalTask "35" ends paging. Any
                    // other pair keeps load-more enabled.
                    if ((taskListPair?.first?.size?.toString() ?: "null") == it.data?.totalTask) {
                        refresh_layout_task.finishLoadMoreWithNoMoreData()
                    } else {
                        refresh_layout_task.resetNoMoreData()
                    }
                }
                // Runs even when the response was for another selection. The adapter is only
                // redrawn here; it is not given new data.
                adapter.notifyDataSetChanged()
                // The indicators are checked after the data update, so only the one that is
                // actually running is finished, and finished as a success.
                if (refresh_layout_task.state == RefreshState.Loading) {
                    refresh_layout_task.finishLoadMore(true)
                }
                if (refresh_layout_task.state == RefreshState.Refreshing) {
                    refresh_layout_task.finishRefresh(true)
                }
                hideLoading()
            }, onError?.let { Consumer<Throwable>(it) })
    }

    // Creates the class map and the term entry on first access. It returns the live list and total
    // pair that getTaskList later mutates in place. It returns null for an empty class id or an
    // unusable term. The class map is created even when the term check then fails.
    private fun getCurrentTaskList(): MyPair<ArrayList<Task>, String>? {
        if (selectedClassId.isEmpty()) return null
        if (data[selectedClassId] == null) data[selectedClassId] = HashMap()
        if (selectedTerm == null || selectedTerm?.semesterKey == null || selectedTerm?.semesterKey?.isEmpty() == true) return null
        var currentTerm = data[selectedClassId]!![selectedTerm?.semesterKey!!]
        if (currentTerm == null) {
            currentTerm = Pair(
                MyPair(ArrayList(), "0"),
                MyPair(ArrayList(), "0")
            )
            data[selectedClassId]!![selectedTerm?.semesterKey!!] = currentTerm
        }
        // The first list of the pair is used for sortingMethod 1 (end time); any other value uses
        // the second.
        return if (sortingMethod == 1) {
            // 按 截止 时间降序
            currentTerm.first
        } else {
            // 按 发布 时间降序
            currentTerm.second
        }
    }

    // The result listener updates the title, takes the new class id and refreshes the list. A null
    // result changes nothing. A missing classId becomes "", which blocks fetching.
    private fun getSelectClassFragment(): SelectClassFragment {
        if (selectClassFragment != null) {
            return selectClassFragment!!
        }
        val fragment = SelectClassFragment()
        fragment.setResultListener(object : BaseFragment.OnFragmentResultListener {
            override fun onFragmentResult(result: Bundle?) {
                if (result != null) {
                    title_bar.setRightText(result.getString("className") ?: "")
                    selectedClassId = result.getString("classId") ?: ""
                    notifyTaskList()
                }
            }
        })
        selectClassFragment = fragment
        return fragment
    }

    // Reloads the names with the highlighted term. It then slides the list from 300dp above into
    // place over 200 ms. The backdrop becomes visible as the animation starts, so the slide can be
    // seen.
    private fun showTermList(selectedTermName: String) {
        termAdapter.setNewData(termNameList, selectedTermName)
        termAdapter.notifyDataSetChanged()
        val animator = ObjectAnimator.ofFloat(
            rv_term_list,
            "translationY",
            -DensityUtils.dp2px(rv_term_list.context, 300f).toFloat(),
            0f
        ).setDuration(200)
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                fl_term_list.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
        })
        animator.start()
    }

    // Slides the list up by its measured height. The backdrop is hidden only when the animation
    // ends, so the slide stays visible until then.
    private fun hideTermList() {
        val animator = ObjectAnimator.ofFloat(
            rv_term_list,
            "translationY",
            0f,
            -rv_term_list.measuredHeight.toFloat()
        )
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                fl_term_list.visibility = View.INVISIBLE
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
        animator.setDuration(200)
        animator.start()
    }

    // Ignores every error. It is passed only to the class-list request in init.
    private object NoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            // NOTHING
        }
    }

    // Only defers to the base class; nothing else is released here.
    override fun onDestroy() {
        super.onDestroy()
    }
}
