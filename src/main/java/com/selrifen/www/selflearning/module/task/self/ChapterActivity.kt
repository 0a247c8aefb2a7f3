/*
 * Shows the chapter tree for the user's current class and lets the user switch books, open a
 * lesson's analysis or start a practice task on goals not yet learned. getData fetches the current
 * class and then its chapter list, and onNext rebuilds books and bookNameList from that list.
 * onNext then fills the chapter adapter with a summary row followed by the chosen book's lessons.
 * Tapping the summary row opens or closes an animated book picker built from bookNameList. Two
 * local broadcast receivers, registered in init and unregistered in onDestroy, call refreshData.
 */
package com.selrifen.www.selflearning.module.task.self

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam
import com.selrifen.www.selflearning.data.entity.SchoolClass
import com.selrifen.www.selflearning.repository.ChapterRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.module.analysis.LessonAnalysisActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebX5Activity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.TaskApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.util.showCustomToast
import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_chapter.*

class ChapterActivity : TransparentStatusBarActivity() {

    // Holds only the top-level entries (code length 6), each carrying its lessons in subLessons;
    // it is cleared and refilled on every onNext.
    private val books = ArrayList<Chapter>()
    // Its data always starts with a summary row at index 0, followed by the lessons of one book,
    // so list positions are offset by one from subLessons indices.
    private val adapter = ChapterAdapter(null)
    private val bookAdapter = BookListAdapter()
    // Kept in the same order as books, with null names stored as ""; the picker click matches
    // books by this string, so with duplicate names the first book wins.
    private val bookNameList = ArrayList<String>()
    private var lastWatchPosition = 0

    // Both receivers only call refreshData; init registers them for the "changeClass" and
    // "refreshTaskList" actions.
    private val classChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }

    private val doTaskReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refreshData()
        }
    }

    // Codes of length 6 are books, 12 are lessons of the last book, 18 are sections of the last lesson
    private val onNext: (ChapterResponseData) -> Unit = { data ->
        books.clear()
        bookNameList.clear()
        var currentBook: Chapter? = null
        var currentLesson: Chapter? = null
        var bookIndex = 0
        var lessonIndex = 0
        for (chapter in data.resultData.orEmpty()) {
            // Relies on the list order: a lesson attaches to the most recent book and a section to
            // the most recent lesson, so an entry that comes before any parent is silently
            // dropped.
            if (chapter.textBookCode.length == 6) {
                books.add(chapter)
                bookNameList.add(chapter.textBookName ?: "")
                // A prefix match finds the book that contains the last watched code; if no book
                // matches, bookIndex stays 0, and if several match, the last one wins.
                if (data.userLastTextBookCode?.startsWith(chapter.textBookCode) == true) {
                    bookIndex = books.size - 1
                }
                currentBook = chapter
            } else if (chapter.textBookCode.length == 12) {
                currentBook?.subLessons?.add(chapter)
                if (data.userLastTextBookCode?.startsWith(chapter.textBookCode) == true) {
                    // Index within the current book's lessons: a match on the book's third lesson
                    // gives size 3, so lessonIndex is 2. It is not reset between books, so the
                    // last match in the whole list is kept.
                    lessonIndex = (currentBook?.subLessons?.size ?: 1) - 1
                }
                currentLesson = chapter
            } else if (chapter.textBookCode.length == 18) {
                currentLesson?.subLessons?.add(chapter)
                if (data.userLastTextBookCode == chapter.textBookCode) {
                    // The section's 1-based position in its lesson plus lessonIndex: the fourth
                    // section with lessonIndex 2 gives 6.
                    lastWatchPosition = (currentLesson?.subLessons?.size ?: 0) + lessonIndex
                }
            }
        }
        if (books.size > 0) {
            hideNoData()
            val newData = ArrayList<Chapter>()
            // The summary row copies the chosen book's name and score fields so the header shows
            // book-level totals.
            newData.add(0, Chapter().also { root ->
                root.textBookName = books[bookIndex].textBookName ?: ""
                root.score = books[bookIndex].score
                root.zw = books[bookIndex].zw
                root.objTotal = books[bookIndex].objTotal
                root.wz = books[bookIndex].wz
                root.wzw = books[bookIndex].wzw
            })
            // Throws if the chosen book's subLessons is null.
            newData.addAll(books[bookIndex].subLessons!!)
            adapter.setNewData(newData)
            // The +1 skips the summary row, so the lesson holding the last watched code is the one
            // opened.
            adapter.expand(lessonIndex + 1, true)
        } else {
            // Reached when resultData is null or has no length-6 codes; books has already been
            // cleared.
            showNoData()
        }
        hideLoading()
    }

    override fun setContentResId(): Int {
        return R.layout.activity_chapter
    }

    override fun reload() {
        getData()
    }

    // The error screen replaces the page only when nothing has loaded yet; otherwise the existing
    // list stays visible.
    override fun doOnNetworkError() {
        if (books.size == 0) {
            showNetworkError()
        }
    }

    override fun init() {
        val title = intent.getStringExtra("title")
        // Defaults to 0 when the extra is missing, which sends lesson taps to the analysis screen.
        val taskType = intent.getIntExtra("taskType", 0)
        adapter.newTaskType = taskType
        title_bar.setTitle(title)

        refresh_layout_chapter.setEnableLoadMore(false)
        refresh_layout_chapter.setEnableRefresh(true)
        refresh_layout_chapter.setRefreshHeader(SmartRefreshHeaders.createHeader(this))
        // Pull-to-refresh goes through refreshData, which uses getRemoteChapterList instead of
        // getChapterList.
        refresh_layout_chapter.setOnRefreshListener { refresh -> refreshData() }

        rv_book_list.layoutManager = LinearLayoutManager(this)
        rv_book_list.adapter = bookAdapter
        // Builds the same summary-plus-lessons list as onNext but does not expand any lesson;
        // first throws if no book has the clicked name.
        bookAdapter.setOnBookClick { bookName ->
            books.first { (it.textBookName ?: "") == bookName }.let {
                val newData = ArrayList<Chapter>()
                newData.add(0, Chapter().also { root ->
                    root.textBookName = bookName
                    root.score = it.score
                    root.zw = it.zw
                    root.objTotal = it.objTotal
                    root.wz = it.wz
                    root.wzw = it.wzw
                })
                newData.addAll(it.subLessons!!)
                adapter.setNewData(newData)
                hideBookList()
            }
        }

        rv_chapter.layoutManager = LinearLayoutManager(this)
        rv_chapter.adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
            val chapter = adapter.data[position] as Chapter
            val bookName = chapter.textBookName
            // Position 0 is the summary row, which toggles the book picker instead of opening a
            // chapter.
            if (position == 0) {
                if (ll_book_list.visibility == View.VISIBLE) {
                    hideBookList()
                } else {
                    val location = IntArray(2) { 0 }
                    view.getLocationInWindow(location)
                    // y is the bottom of the tapped header in window coordinates; subtracting
                    // rv_chapter's window top turns it into an offset inside the list. Example:
                    // header top 200 and height 80 give 280, and a list top of 150 gives a padding
                    // of 130.
                    val y = location[1] + view.measuredHeight

                    rv_chapter.getLocationInWindow(location)
                    showBookList(y - location[1], bookName ?: "")
                }
            } else {
                // Type 0 or 2 opens the analysis; type 1 opens the task dialog only while objTotal
                // exceeds zw; any other type does nothing here.
                when (taskType) {
                    0, 2 -> {
                        startActivity(Intent(this, LessonAnalysisActivity::class.java).apply {
                            val bundle = Bundle().apply {
                                putString("name", bookName)
                                putString("code", chapter.textBookCode)
                                putInt("taskType", taskType)
                            }
                            putExtras(bundle)
                        })
                    }
                    1 -> {
                        if (chapter.objTotal > chapter.zw) {
                            showDialog(chapter)
                        } else {
                            showCustomToast(this, "目标都学会了，去练习一下其它章节吧~")
                        }
                    }
                }
                // Saved on every non-header tap, whichever branch ran, so the next onNext can
                // reopen this book and lesson.
                PreferenceStore.getInstance().putString("userLastTextBookCode", chapter.textBookCode)
            }
        }

        view_book_list_bg.setOnClickListener {
            hideBookList()
        }

        // Local broadcasts reach only this process; both receivers are unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(classChangeReceiver, IntentFilter("changeClass"))
        LocalBroadcastManager.getInstance(this).registerReceiver(doTaskReceiver, IntentFilter("refreshTaskList"))

        // The loading view is hidden either in onNext or in doOnError of getData.
        showLoading(false)
        getData()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(classChangeReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(doTaskReceiver)
    }

    // Emits the current class and, for each one, the chapter list for the stored user and that
    // class id; results arrive on the main thread in onNext, and errors go to the inherited
    // onError after hideLoading.
    private fun getData() {
        val loginName = PreferenceStore.getInstance().getStringOrNull("currentUser")
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .toFlowable(BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .flatMap { ChapterRepository.getInstance(this@ChapterActivity).getChapterList(loginName, it.classId).subscribeOn(Schedulers.io()) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideLoading() }
                .subscribe(onNext, onError)
    }

    // Runs the same chain as getData with the remote list, but success only ends the refresh
    // animation; this subscription does not pass data to onNext. A failure hides loading and ends
    // the refresh as failed.
    private fun refreshData() {
        val loginName = PreferenceStore.getInstance().getStringOrNull("currentUser")
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .toFlowable(BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .flatMap { ChapterRepository.getInstance(this@ChapterActivity).getRemoteChapterList(loginName, it.classId).subscribeOn(Schedulers.io()) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                    refresh_layout_chapter.finishRefresh(false)
                }
                .subscribe({ refresh_layout_chapter.finishRefresh(true) }, onError)
    }

    // The top padding places the picker just below the header, and the list slides down from 300dp
    // above into place over 200ms.
    private fun showBookList(top: Int, selectedBookName: String) {
        ll_book_list.setPadding(0, top, 0, 0)
        bookAdapter.setNewData(bookNameList, selectedBookName)
        bookAdapter.notifyDataSetChanged()
        ObjectAnimator.ofFloat(rv_book_list, "translationY", -DensityUtils.dpToPxFloat(rv_book_list.context, 300f), 0f)
                .setDuration(200L)
                .apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationEnd(animation: Animator?) {}
                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {
                            // Made visible at the start of the animation so the whole slide can be
                            // seen.
                            ll_book_list.visibility = View.VISIBLE
                        }

                    })
                }
                .start()
    }

    private fun hideBookList() {
        // Slides up by the list's own measured height; the container becomes invisible only at the
        // end, so the slide is not cut off.
        ObjectAnimator.ofFloat(rv_book_list, "translationY", 0f, -rv_book_list.measuredHeight.toFloat())
                .apply {
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {}
                        override fun onAnimationEnd(animation: Animator?) {
                            ll_book_list.visibility = View.INVISIBLE
                        }

                        override fun onAnimationCancel(animation: Animator?) {}
                        override fun onAnimationStart(animation: Animator?) {}
                    })
                }
                .setDuration(200L)
                .start()
    }

    // Asks the server how many goals in this chapter are still unlearned in the current class. A
    // count of "0" or a missing count shows a toast; any other count opens a dialog whose
    // confirmation starts a task with the chosen number.
    private fun showDialog(chapter: Chapter) {
        showLoading(false)
        compositeDisposable += UserClassRepository.getInstance()
                .getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap(TaskRequestMapper(chapter))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideLoading() }
                .subscribe({
                    val objectCnt = it?.data?.get("objectCnt") ?: "0"
                    if (objectCnt == "0") {
                        showCustomToast(this, "目标都学会了，去练习一下其它章节吧~")
                    } else {
                        val learnGoalCountAlertFragment = LearnGoalCountAlertFragment()
                        learnGoalCountAlertFragment.isCancelable = true
                        val args = Bundle()
                        args.putString("chapter", chapter.textBookName)
                        // toInt throws if the server returns a count that is not numeric.
                        args.putInt("max", objectCnt.toInt())
                        learnGoalCountAlertFragment.arguments = args
                        learnGoalCountAlertFragment.onConfirmCallback = { startNotLearnedTask(chapter, it) }
                        learnGoalCountAlertFragment.show(supportFragmentManager, "dialog")
                    }
                    // Runs in both branches, so the loading view started at the top of showDialog
                    // is always hidden on success.
                    hideLoading()
                }, onError)
    }

    // Opens the task page with the chapter code and goal count in a CreateTaskParam, an empty url
    // and isTask false, and starts it for a result with request code 6.
    private fun startNotLearnedTask(chapter: Chapter, learningGoalCount: Int) {
        val param = CreateTaskParam()
        param.bcCode = chapter.textBookCode
        param.objectCnt = learningGoalCount.toString()
        // Devices below Android 6.0 open the task page in the X5 web view
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent(this, DoTaskWebX5Activity::class.java)
        } else {
            Intent(this, DoTaskWebActivity::class.java)
        }
        intent.putExtra("isTask", false)
        intent.putExtra("url", "")
        intent.putExtra("createTaskParam", param)
        intent.putExtra("newTaskType", 1)
        startActivityForResult(intent, 6)
    }

    // Maps the current class to the request for the unlearned goal count, using a fixed subject
    // code, the class id and the chapter's code.
    private class TaskRequestMapper(private val chapter: Chapter) : Function<SchoolClass, Observable<BaseResponse<Map<String, String>>>> {
        override fun apply(it: SchoolClass): Observable<BaseResponse<Map<String, String>>> {
            val map = HashMap<String, String>()
            map["subjectCode"] = "subject.czsx"
            map["classId"] = it.classId
            map["bcCode"] = chapter.textBookCode

            return HttpService.createService(TaskApi::class.java)
                    .getDeficienciesObjCnt(map)
                    .subscribeOn(Schedulers.io())
        }

    }

}
