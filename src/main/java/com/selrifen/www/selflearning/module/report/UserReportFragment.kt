/*
 * Shows a student's learning report: a refreshable list of one textbook's chapters under a
 * term-summary header row, plus a term picker popup, a per-chapter ring-chart panel, and saving or
 * sharing a screenshot of the list. init wires up the views, then zips the term list with the
 * chapter tree. The map step of each source runs on the main thread and fills shared fields
 * (currentTerm, termList, books, allDataBooks) and the adapter. The zipped result then starts the
 * first chapter-statistics load. Term statistics and chapter statistics are fetched separately and
 * each one ends the pull-to-refresh, so startup, refresh and term selection all call the pair. The
 * ring-chart panel and the screenshot both read the adapter's data.
 */
package com.selrifen.www.selflearning.module.report

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.TermListAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.TermData
import com.selrifen.www.selflearning.data.bean.request.TermStatistics
import com.selrifen.www.selflearning.repository.ChapterRepository
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.module.fragment.ShareFragment
import com.selrifen.www.selflearning.data.service.AnalysisApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.throwable.MessageThrowable
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_user_report.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class UserReportFragment : BaseFragment() {

    /**
     * Compared against requestCode in onRequestPermissionsResult; a grant for this code takes a
     * screenshot and saves it to a file.
     */
    internal val permission_write_to_save = 0 // 保存图片的申请权限Code
    /**
     * A grant for this code takes the QQ branch of socializeShare.
     */
    internal val permission_write_to_share = 1 // QQ分享的请求Code
    /**
     * Used for the saved file name with second precision, so two saves in the same second resolve
     * to the same file.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * Created on first use by getChapterRepository and reused after that.
     */
    private var chapterRepository: ChapterRepository? = null
    /**
     * getChapterStatistics() keeps every code in allDataBooks that contains this value.
     */
    internal var currentBookCode = "" // 当前选择的教材编码
    /**
     * Row 0 is the term-summary header (refreshed with notifyItemChanged(0)); chapter rows start
     * at position 1.
     */
    internal val adapter = UserReportAdapter(null) // 学情报告列表
    /**
     * Rebuilt on every chapter load, and indexed the same way as bookNameList, so
     * lastWatchBookPosition selects from both.
     */
    internal val books = arrayListOf<Chapter>() // 教材列表（编码长度为 6 的结点）
    /**
     * Flat node list in server order, holding nodes at every depth (6, 12 and 18 character codes);
     * getChapterStatistics() filters it by code.
     */
    private val allDataBooks = arrayListOf<Chapter>() // 后台返回的所有结点数据
    internal val bookNameList = arrayListOf<String>() // 教材名称，与 books 顺序一致
    private var termList = arrayListOf<TermData.Term>() // 学期列表
    /**
     * Keyed by semesterKey; a hit lets the header show at once while a fresh request is still
     * made.
     */
    private val termStatisticsDataCache = hashMapOf<String, TermStatistics>() // 学期数据缓存

    /**
     * Holds an empty term until getTermData maps the first response; refresh and term selection
     * read its begin and end times.
     */
    private var currentTerm = TermData.Term() // 当前选择的学期数据

    /**
     * Adapter position shown in the chapter panel; it stays at 1 or more because row 0 is the
     * header.
     */
    private var currentChapterPosition = 0

    private var userId = ""
    internal val shareFragment = ShareFragment()

    override fun provideContentResId(): Int = R.layout.activity_user_report

    /**
     * The adapter is bound and given empty data before the zipped load below, because the map step
     * of getChapterData calls setNewData and expand on it.
     */
    override fun init() {


        // 刷新控制
        refresh_layout_user_report.setEnableRefresh(true)
        refresh_layout_user_report.setEnableLoadMore(false)
        // Both requests call finishRefresh on their own, so whichever finishes first ends the
        // refresh animation.
        refresh_layout_user_report.setOnRefreshListener {
            getTermStatistics(currentTerm)
            getChapterStatistics()
        }
        val header = SmartRefreshHeaders.createHeader(context)
        header.setBackgroundColor(Color.parseColor("#1CB177"))
        refresh_layout_user_report.setRefreshHeader(header)

        // The title bar grows by the status-bar height in both top padding and height, so its
        // content keeps its size below the status bar. For example, 48 plus 24 gives 72. The share
        // content's top margin is then set to that new height.
        fl_user_report_title.setPadding(0, UiHelper.getStatusBarHeight(context), 0, 0)
        val lp = fl_user_report_title.layoutParams.apply {
            height += UiHelper.getStatusBarHeight(context)
        }
        fl_user_report_title.layoutParams = lp
        fl_user_report_share_content.apply {
            val margin = layoutParams as ViewGroup.MarginLayoutParams
            margin.topMargin = lp.height
            layoutParams = margin
        }

        // 用户信息
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        // context!! throws if the fragment is no longer attached when init runs.
        val userViewModel = ViewModelProvider(this, UserViewModelFactory(UserRepository.getInstance(context!!)))
                .get(UserViewModel::class.java)
        // take(1) uses only the first user emitted; later emissions of the same stream do not
        // update the name or avatar.
        compositeDisposable += userViewModel.getUser(userId, false)
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { user ->
                            tv_user_report_name.text = user.realname
                            ImageLoader.loadTransformed(this, DensityUtils.getImageUrl(user.photoPath), iv_user_report_avatar, R.mipmap.ic_avatar_default_student)
                        }, onError
                )

        // Icon and label pairs for the more menu, passed to its click listener.
        val shareList = arrayListOf(R.mipmap.ic_download to "下载", R.mipmap.ic_share to "分享")
        iv_user_report_more.setOnClickListener(MoreClickListener(this, shareList))

        // 列表控制
        rv_user_report.layoutManager = ReportLinearLayoutManager(this, context).apply {
            // The adapter receives a measure function built around this layout manager.
            adapter.setMeasureChildFunc(ReportMeasureChildFunc(this))
        }
        // A change duration of zero removes the cross-fade that item-change notifications would
        // otherwise animate on every statistics update.
        rv_user_report.itemAnimator?.changeDuration = 0

        // Placeholder term data so the header row can bind before any response arrives.
        adapter.setTermData("", "", TermStatistics())
        adapter.bindToRecyclerView(rv_user_report)
        adapter.setNewData(mutableListOf())
        adapter.onTermClickListener = {
            showTermList(it)
        }
        // Position 0 is the header row, so only chapter rows open the statistics panel.
        adapter.setOnItemClickListener { _, _, position ->
            if (position > 0) {
                showChapterStatisticsDialog(position)
            }
        }
        adapter.onBookClickListener = ReportBookClickListener(this)
        // Toggles by the row's current isExpanded flag, so a second tap undoes the first.
        adapter.onExpandClickListener = { position ->
            val data = adapter.data[position]
            if (data.isExpanded) {
                adapter.collapse(position)
            } else {
                adapter.expand(position)
            }
        }
        // 显示条形图的气泡
        adapter.onBarChartClickListener = { chapter: Chapter, downX: Int, downY: Int ->
            UiHelper.showChapterPopup(
                fl_user_report, // 气泡对齐的容器
                downX, downY,
                // 要显示的内容
                arrayOf(chapter.textBookName ?: "", percentage(chapter.score, 1))
            )
        }
        showLoading(false)
        // 后台数据
        compositeDisposable += getTermData() // 学期列表
                .zipWith(getChapterData(), BiFunction<TermData.Term, Array<String>, Triple<String, String, Array<String>>> { term, codeArray -> getTermStatistics(term); Triple(term.semesterBeginTime, term.semesterEndTime, codeArray) })
                .subscribeOn(Schedulers.io())
                .doOnError {
                    hideLoading()
                }
                .subscribe({ data ->
                    getChapterStatistics(data.first, data.second, *data.third)
                }, onError)

        // 初始化章节统计弹框
        initChapterStatisticsDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every activity result to the share SDK, which needs it to complete its platform
        // callbacks.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the repository's statistics cache and releases the share SDK when the view is
        // torn down.
        getChapterRepository(context!!).clearStatisticsCache()

        UMShareAPI.get(context).release()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, so each request is expected to ask for a single
        // permission.
        if (permission_write_to_save == requestCode) {
            if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                saveBitmap(screenshot())
            } else {
                alert("没有本地存储权限，保存失败")
            }
        } else if (permission_write_to_share == requestCode) {
            if (grantResults.get(0) == PackageManager.PERMISSION_GRANTED) {
                socializeShare(ShareFragment.TARGET_QQ)
            } else {
                alert("没有本地存储权限，分享失败")
            }
        }
    }

    // 章节数据，返回所有结点的教材编码
    private fun getChapterData(): Observable<Array<String>> {
        hideNetworkError()
        // Resolves the current class and then the chapter response through ChapterRequestMapper.
        // The map runs on the main thread because it mutates fields and the adapter.
        return UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap(ChapterRequestMapper)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // Missing data ends this source with a MessageThrowable, which fails the whole
                    // zip in init.
                    val chapterResponseData = it.data ?: throw MessageThrowable("没有章节数据")

                    books.clear()
                    bookNameList.clear()

                    // 当前学期教材下的章节
                    val currentPointList = arrayListOf<Chapter>()
                    // 当前学期教材的得分
                    var currentScore = 0.0
                    // 当前学期章节 objTotal 的最大值
                    var currentMaxObjTotal = 0

                    var currentChapter: Chapter? = null
                    var currentBook: Chapter? = null
                    // 最近一次学习的章节的索引
                    var currentChapterIndex = 0
                    var lastWatchBookPosition = 0
                    // One slot per node, filled in server order, with "" where a node has no code.
                    val result = Array<String>(chapterResponseData.resultData?.size ?: 0, { "" })

                    allDataBooks.addAll(chapterResponseData.resultData!!)
                    // 生成层级结构
                    for (i in 0 until chapterResponseData.resultData!!.size) {
                        val item = chapterResponseData.resultData!!.get(i)
                        result.set(i, item.textBookCode ?: "")

                        when {
                            // Codes of any other length match no branch and stay out of the tree,
                            // though they remain in result and allDataBooks.
                            item.textBookCode!!.length == 6 -> {
                                // 教材
                                item.subLessons.add(0, Chapter())
                                books.add(item)
                                bookNameList.add(item.textBookName!!)
                                // This is a substring test, so a last-studied code that contains
                                // this book's code selects it; if several books match, the last
                                // one wins.
                                if (chapterResponseData.userLastTextBookCode?.contains(item.textBookCode!!) == true) {
                                    lastWatchBookPosition = books.size - 1
                                }
                                // Only the book whose code equals the current-term book code
                                // supplies the header score.
                                if (chapterResponseData.currentermBookCode == item.textBookCode) {
                                    currentScore = item.score
                                }
                                currentBook = item
                            }
                            item.textBookCode!!.length == 12 -> {
                                // 章节
                                currentBook?.subLessons?.add(item)
                                // 最近一次学习的章节
                                if (chapterResponseData.userLastTextBookCode?.contains(item.textBookCode!!) == true) {
                                    // An index inside the current book's subLessons, where the
                                    // blank entry counts. For example, the book's third chapter
                                    // makes the size 4, giving index 3.
                                    currentChapterIndex = (currentBook?.subLessons?.size ?: 1) - 1
                                }
                                // Chapters whose parent is the current-term book feed the point
                                // list and the running maximum of objTotal.
                                if (chapterResponseData.currentermBookCode == item.parentCode) {
                                    currentPointList.add(item)
                                    currentMaxObjTotal = Math.max(currentMaxObjTotal, item.objTotal)
                                }
                                currentChapter = item
                            }
                            item.textBookCode!!.length == 18 -> {
                                // 知识点（最后一层）
                                currentChapter?.subLessons?.add(item)
                                if (chapterResponseData.userLastTextBookCode == item.textBookCode) {
                                }
                            }
                        }
                    }
                    // Having no book node shows the empty state and fails the stream.
                    if (books.size <= 0) {
                        showNoData()
                        throw MessageThrowable("没有章节数据")
                    }

                    // Displays the last-studied book, or the first book when no code matched and
                    // the position stayed 0.
                    val firstSubLessons = books[lastWatchBookPosition].subLessons

                    adapter.setBookName(bookNameList[lastWatchBookPosition])
                    adapter.setNewData(firstSubLessons)
                    adapter.setCurrentTermData(currentScore, currentMaxObjTotal, currentPointList)
                    adapter.expand(currentChapterIndex, true)
                    // The code array becomes the zip's second input.
                    result
                }
    }

    /**
     * Reloads statistics for the nodes matching currentBookCode, using the current term's time
     * range; used by refresh and term selection.
     */
    internal fun getChapterStatistics() {
        val bookCodeList = arrayListOf<String>()
        allDataBooks.forEach {
            val bookCode = it.textBookCode
            if (bookCode?.contains(currentBookCode) == true) {
                bookCodeList.add(bookCode)
            }
        }
        getChapterStatistics(currentTerm.semesterBeginTime, currentTerm.semesterEndTime, *bookCodeList.toTypedArray())
    }

    // 后台的学期数据
    private fun getTermData(): Observable<TermData.Term> =
            HttpService.createService(AnalysisApi::class.java).getSemesterList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map {
                        // Missing data fails the stream, which also fails the zip in init.
                        val termData = it.data ?: throw MessageThrowable("没有学期数据")
                        termList = termData.semesterList
                        // The first term flagged isDefault == 1 wins; otherwise the first term in
                        // the list is used.
                        val firstTerm = termData.semesterList.firstOrNull {
                            it.isDefault == 1
                        } ?: termData.semesterList[0]

                        currentTerm = firstTerm
                        // The adapter learns the selected term key before any term statistics
                        // arrive.
                        adapter.setCurrentTerm(currentTerm.semesterKey)
                        currentTerm
                    }

    // 某几个知识点的统计数据
    private fun getChapterStatistics(beginTime: String, endTime: String, vararg bcCode: String) {
        // Fetches statistics for the current class and the given codes. On error, doOnError stops
        // the loading view and marks the refresh as failed before onError runs.
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap {
                    getChapterRepository(context!!)
                            .getChapterStatistics(it.classId, beginTime, endTime, *bcCode)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                    refresh_layout_user_report.finishRefresh(false)
                }
                .subscribe(Consumer {
                    adapter.setChapterStatistics(it)
                    // Rebinds the rows from position 1 on and leaves header row 0 untouched.
                    adapter.notifyItemRangeChanged(1, adapter.data.size)
                    hideLoading()
                    refresh_layout_user_report.finishRefresh(true)
                }, onError)
    }

    /**
     * The repository is looked up once per fragment instance and cached in chapterRepository.
     */
    private fun getChapterRepository(context: Context): ChapterRepository {
        if (chapterRepository == null) {
            chapterRepository = ChapterRepository.getInstance(context)
        }
        return chapterRepository!!
    }

    private fun getTermStatistics(selectedTerm: TermData.Term) {
        // A cache hit updates the header immediately, but the request below still runs and
        // overwrites it with fresh data.
        termStatisticsDataCache[selectedTerm.semesterKey]?.let {
            adapter.setTermData(selectedTerm.semesterValue, selectedTerm.semesterKey, it)
            adapter.notifyItemChanged(0)
            hideLoading()
        }
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap {
                    HttpService.createService(AnalysisApi::class.java)
                            .getTermStatistics(hashMapOf(
                                    "studentId" to userId,
                                    "classId" to it.classId,
                                    "beginTime" to selectedTerm.semesterBeginTime,
                                    "endTime" to selectedTerm.semesterEndTime
                            )).subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                    refresh_layout_user_report.finishRefresh(false)
                }
                .subscribe(
                        {
                            // A null payload is cached as an empty TermStatistics, so a later
                            // cache hit always has an object to show.
                            termStatisticsDataCache[selectedTerm.semesterKey] = it.data ?: TermStatistics()
                            adapter.setTermData(selectedTerm.semesterValue, selectedTerm.semesterKey, it.data)
                            adapter.notifyItemChanged(0)
                            refresh_layout_user_report.finishRefresh(true)
                        }, onError
                )
    }

    /**
     * Builds a new popup on each call; picking a term dismisses it, stores the term and reloads
     * both term and chapter statistics.
     */
    private fun showTermList(anchor: View) {
        val popView = PopupWindow(context)
        val termListPopView = LayoutInflater.from(context).inflate(R.layout.layout_term_list, null)
        val termListRecyclerView = termListPopView.findViewById<RecyclerView>(R.id.rv_term_list)
        termListRecyclerView.setBackgroundColor(Color.WHITE)
        termListRecyclerView.layoutManager = LinearLayoutManager(context)
        val termAdapter = TermListAdapter()
        termAdapter.setTerms(termList)
        termAdapter.setOnItemClickListener { position: Int ->
            popView.dismiss()
            currentTerm = termList[position]
            getTermStatistics(currentTerm)
            getChapterStatistics()
        }
        termListRecyclerView.adapter = termAdapter

        // Matches the title bar's measured width, with a fixed height of 162dp.
        popView.width = fl_user_report_title.measuredWidth
        popView.height = DensityUtils.dp2pxInt(context, 162F)
        // Together with the background drawable set below, these let a touch outside the popup
        // dismiss it.
        popView.isFocusable = true
        popView.isOutsideTouchable = true
        popView.elevation = DensityUtils.dp2pxF(context, 3F)
        popView.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popView.contentView = termListPopView
        popView.showAsDropDown(anchor, DensityUtils.dp2pxInt(context, 13F), 0, 3)
    }


    /**
     * Draws the whole list, not just the visible part. It temporarily lays the RecyclerView out at
     * the adapter's full content height, draws it into a bitmap, restores the old bounds, then
     * reapplies the scroll offset.
     */
    private fun screenshot(): Bitmap {
        val totalHeight = adapter.getFullHeight()
        // 高度为 View 的实际高度，需要重新指定
        val totalView = rv_user_report
        // ARGB_8888 takes 4 bytes per pixel, so a 1080-pixel-wide list 5000 pixels tall needs
        // about 21.6 MB.
        val bitmap = Bitmap.createBitmap(totalView.measuredWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvge = Canvas(bitmap)
        val leftBackup = totalView.left
        val topBackup = totalView.top
        val rightBackup = totalView.right
        val bottomBackup = totalView.bottom
        // Read before the temporary layout so the scroll position can be reapplied once the bounds
        // are restored.
        val offsetY = totalView.computeVerticalScrollOffset()
        totalView.layout(0, 0, totalView.measuredWidth, totalHeight)
        totalView.draw(canvge)
        totalView.layout(leftBackup, topBackup, rightBackup, bottomBackup)
        totalView.scrollBy(0, offsetY)
        return bitmap
    }


    private fun saveBitmap(bitmap: Bitmap) {
        val output = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)

        // The name is a fixed prefix plus the timestamp; an existing file with that name is reused
        // and overwritten.
        val file = File(DensityUtils.getSaveDirectory(), "学情报告" + dateFormat.format(Date()) + ".png")
        if (!file.exists()) {
            file.createNewFile()
        }

        // Any exception from writing or from the gallery step shows the failure alert instead of
        // the success alert.
        try {
            val fos = FileOutputStream(file)
            fos.write(output.toByteArray())
            fos.flush()
            fos.close()
            DensityUtils.saveImageToGallery(context, file, file.absolutePath)
            alert("保存成功")
        } catch (e: Exception) {
            alert("保存失败")
            e.printStackTrace()
        }
    }


    // Share start
    internal fun socializeShare(target: Int) {
        showLoading(true)

        val shareAction = ShareAction(activity)
        if (target == ShareFragment.TARGET_QQ) {
            shareAction.setPlatform(SHARE_MEDIA.QQ)
        } else if (target == ShareFragment.TARGET_WECHAT) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN)
        } else if (target == ShareFragment.TARGET_TIMELINE) {
            shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
        }
        val bitmap = screenshot()
        val umImage = UMImage(context, bitmap)
        umImage.setThumb(UMImage(context, DensityUtils.compressBitmap(bitmap)))
        shareAction.withMedia(umImage)
                .setCallback(
                        object : UMShareListener {
                            override fun onStart(platform: SHARE_MEDIA?) {
                                // The loading view set at the start of the share is cleared once
                                // the SDK reports the share has started; result and cancel add
                                // nothing more.
                                hideLoading()
                            }

                            override fun onResult(platform: SHARE_MEDIA?) {
                            }

                            override fun onCancel(platform: SHARE_MEDIA?) {
                            }

                            override fun onError(platform: SHARE_MEDIA?, error: Throwable?) {
                                alert("分享失败")
                            }

                        }
                ).share()
    }


    /**
     * Remembers the chapter position, then reveals the panel and fills it for that chapter.
     */
    private fun showChapterStatisticsDialog(position: Int) {
        currentChapterPosition = position
        if (fl_user_report_chapter_statistics.visibility != View.VISIBLE) {
            fl_user_report_chapter_statistics.visibility = View.VISIBLE
        }
        refreshChapterStatisticsDialog()
    }

    // 隐藏但不销毁
    private fun hideChapterStatisticsDialog() {
        // Uses INVISIBLE, so the panel keeps its layout space and its content for the next time it
        // is shown.
        if (fl_user_report_chapter_statistics.visibility == View.VISIBLE) {
            fl_user_report_chapter_statistics.visibility = View.INVISIBLE
        }
    }

    private fun initChapterStatisticsDialog() {
        // Only the hide icon closes the panel; the overlay itself gets a separate listener.
        fl_user_report_chapter_statistics.setOnClickListener(DialogBlockClickListener)
        ic_user_report_chapter_statistics_hide.setOnClickListener {
            hideChapterStatisticsDialog()
        }
        ring_chart_chapter.startAngle = -90F
        ring_chart_chapter.showPercentInRing = true
        ring_chart_chapter.showOutDesc = false
        ring_chart_chapter.dividerColor = Color.WHITE
        ring_chart_chapter.textSizeInRing = DensityUtils.dp2pxF(context, 11F)
        ring_chart_chapter.inRadius = DensityUtils.dp2pxF(context, 35F)
        ring_chart_chapter.outRadius = DensityUtils.dp2pxF(context, 75F)
        ring_chart_chapter.dividerWidth = DensityUtils.dp2pxF(context, 1F)
        // These legend dot colours repeat the slice colours used in
        // refreshChapterStatisticsDialog, so both places must change together.
        v_chapter_first_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#A1E497"))
        }
        v_chapter_exercise_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#63D5B2"))
        }
        v_chapter_video_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#4EBECD"))
        }
        v_chapter_related_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#60ACFC"))
        }
        v_chapter_deep_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#809DE9"))
        }
        v_chapter_not_learn.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor("#E1D55B"))
        }
    }

    /**
     * Rebuilds the panel for currentChapterPosition and re-arms the previous and next arrows on
     * each call.
     */
    private fun refreshChapterStatisticsDialog() {
        if (adapter.data.isEmpty()) {
            return
        }
        // The previous arrow is enabled only above position 1, because position 0 is the header.
        // With 5 rows, positions 1 to 4 are reachable: at 1, previous is disabled, and at 4, next
        // is disabled.
        if (currentChapterPosition > 1) {
            iv_chapter_last.setImageResource(R.mipmap.ic_last_enable)
            iv_chapter_last.setOnClickListener {
                currentChapterPosition--
                refreshChapterStatisticsDialog()
            }
        } else {
            iv_chapter_last.setImageResource(R.mipmap.ic_last_disable)
            iv_chapter_last.isClickable = false
        }
        if (currentChapterPosition < adapter.data.size - 1) {
            iv_chapter_next.setOnClickListener {
                currentChapterPosition++
                refreshChapterStatisticsDialog()
            }
            iv_chapter_next.setImageResource(R.mipmap.ic_next_enable)
        } else {
            iv_chapter_next.setImageResource(R.mipmap.ic_next_disable)
            iv_chapter_next.isClickable = false
        }
        val chapter = adapter.data[currentChapterPosition]
        val map = adapter.getChapterStatistics()

        tv_chapter_name.text = chapter.textBookName
        // Each count is looked up first by chapter code and then by category key; a missing map,
        // chapter or key counts as 0.
        val firstLearn = map?.get(chapter.textBookCode)?.get("P2_1")?.toInt() ?: 0
        val exerciseLearn = map?.get(chapter.textBookCode)?.get("P3_1")?.toInt() ?: 0
        val videoLearn = map?.get(chapter.textBookCode)?.get("P4_1")?.toInt() ?: 0
        val relatedLearn = map?.get(chapter.textBookCode)?.get("P5_1")?.toInt() ?: 0
        val deepLearn = map?.get(chapter.textBookCode)?.get("P6_1")?.toInt() ?: 0
        val notLearn = map?.get(chapter.textBookCode)?.get("P0_0")?.toInt() ?: 0
        // The sum of the six counts is the denominator for every percentage below.
        val total = firstLearn + exerciseLearn + videoLearn + relatedLearn + deepLearn + notLearn
        when {
            // With nothing recorded, the no-data image is shown, all six slices are given zero
            // values, and every label reads 0% without dividing.
            total == 0 -> {
                iv_chapter_no_data.visibility = View.VISIBLE
                ring_chart_chapter.data = (
                        arrayListOf(
                                mapOf("color" to Color.parseColor("#A1E497").toString(), "name" to "首次掌握", "value" to firstLearn.toString()),
                                mapOf("color" to Color.parseColor("#63D5B2").toString(), "name" to "训练后掌握", "value" to exerciseLearn.toString()),
                                mapOf("color" to Color.parseColor("#4EBECD").toString(), "name" to "学习微课后掌握", "value" to videoLearn.toString()),
                                mapOf("color" to Color.parseColor("#60ACFC").toString(), "name" to "相关练习后掌握", "value" to relatedLearn.toString()),
                                mapOf("color" to Color.parseColor("#809DE9").toString(), "name" to "深度学习后掌握", "value" to deepLearn.toString()),
                                mapOf("color" to Color.parseColor("#E1D55B").toString(), "name" to "还是不会", "value" to notLearn.toString())
                        )
                )
                ring_chart_chapter.postInvalidate()
                tv_chapter_first_learn.text = "首次掌握(0%)"
                tv_chapter_exercise_learn.text = "训练后掌握(0%)"
                tv_chapter_video_learn.text = "学微课后掌握(0%)"
                tv_chapter_related_learn.text = "相关练习后掌握(0%)"
                tv_chapter_deep_learn.text = "深度学习后掌握(0%)"
                tv_chapter_not_learn.text = "还是不会(0%)"
            }
            else -> {
                iv_chapter_no_data.visibility = View.INVISIBLE
                // The ring's total is set only in this branch, before its data is assigned.
                ring_chart_chapter.total = total.toFloat()
                ring_chart_chapter.data = (
                        arrayListOf(
                                mapOf("color" to Color.parseColor("#A1E497").toString(), "name" to "首次掌握", "value" to firstLearn.toString()),
                                mapOf("color" to Color.parseColor("#63D5B2").toString(), "name" to "训练后掌握", "value" to exerciseLearn.toString()),
                                mapOf("color" to Color.parseColor("#4EBECD").toString(), "name" to "学习微课后掌握", "value" to videoLearn.toString()),
                                mapOf("color" to Color.parseColor("#60ACFC").toString(), "name" to "相关练习后掌握", "value" to relatedLearn.toString()),
                                mapOf("color" to Color.parseColor("#809DE9").toString(), "name" to "深度学习后掌握", "value" to deepLearn.toString()),
                                mapOf("color" to Color.parseColor("#E1D55B").toString(), "name" to "还是不会", "value" to notLearn.toString())
                        )
                )
                ring_chart_chapter.postInvalidate()
                // Each share is count × 100 / total, formatted by percentage with one decimal. For
                // example, 3 of 8 gives 37.5.
                tv_chapter_first_learn.text = "首次掌握(${percentage(firstLearn.toDouble() * 100 / total, 1)})"
                tv_chapter_exercise_learn.text = "训练后掌握(${percentage(exerciseLearn.toDouble() * 100 / total, 1)})"
                tv_chapter_video_learn.text = "学微课后掌握(${percentage(videoLearn.toDouble() * 100 / total, 1)})"
                tv_chapter_related_learn.text = "相关练习后掌握(${percentage(relatedLearn.toDouble() * 100 / total, 1)})"
                tv_chapter_deep_learn.text = "深度学习后掌握(${percentage(deepLearn.toDouble() * 100 / total, 1)})"
                tv_chapter_not_learn.text = "还是不会(${percentage(notLearn.toDouble() * 100 / total, 1)})"
            }
        }
    }
}
