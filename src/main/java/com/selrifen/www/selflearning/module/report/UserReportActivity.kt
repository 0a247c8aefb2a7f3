/*
 * Shows a student's learning report: a term header row followed by an expandable tree of
 * textbooks, chapters and sections, each with per-chapter mastery statistics. At startup the
 * open-term list and the chapter tree load in parallel and are zipped; the zip step then requests
 * the term summary and the statistics for every chapter code. The shared adapter holds the tree,
 * the term data and the statistics, and the chapter overlay reads from it to draw a ring chart.
 * The same adapter content is rendered into one tall bitmap that is saved to the gallery or shared
 * through the Umeng share API.
 */
package com.selrifen.www.selflearning.module.report

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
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
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.ChapterResponseData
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
import com.selrifen.www.selflearning.util.PreferenceStore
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

/**
 * Rows come from one adapter: position 0 is the term summary and positions from 1 on are chapter
 * rows, which is why several methods below start counting at 1.
 */
class UserReportActivity : TransparentStatusBarActivity() {

    /**
     * Index into adapter.data of the chapter shown in the statistics overlay. Index 0 holds the
     * placeholder Chapter, so real chapters start at 1.
     */
    private var currentChapterPosition: Int = 0
    /**
     * Builds the 14-digit timestamp that makes each saved report file name unique.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")


    /**
     *缓存章节数据，点击分享或下载的时候需要获取**/
    internal val adapter = UserReportAdapter(null)

    /**
     * Current student id read in init(); it stays empty when no user is stored.
     */
    private var userId: String = ""

    /**
     *缓存学情数据，切换开放学期的时候，需要把此缓存数据返回，避免再次去请求数据**/
    private val termStatisticsDataCache = hashMapOf<String, TermStatistics>()

    /**
     * Supplies per-chapter statistics; its cache is cleared in onDestroy.
     */
    private val chapterStatisticsRepository = ChapterRepository.getInstance(this)

    /**
     * 本地存储权限*/
    internal val permission_write_to_save = 0

    /**
     * 本地存储权限*/
    internal val permission_write_to_share = 1


    /**
     * 获取学期学情数据,刷新学情数据*/
    private fun getTermStatistics(selectedTerm: TermData.Term) {
        // Cache hits are keyed by semesterKey and are shown without a network call. The loading
        // indicator is still hidden because the term picker path expects a hide.
        termStatisticsDataCache[selectedTerm.semesterKey]?.also {
            //已经获取过的数据在这里显示，不去重新请求
            adapter.setTermData(selectedTerm.semesterValue, selectedTerm.semesterKey, it)
            adapter.notifyItemChanged(0)
            hideLoading()
        } ?: run {
            // The class id is needed for the request, so the current class is fetched first and
            // flatMapped into the term statistics call.
            compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                    .subscribeOn(Schedulers.io())
                    .flatMap {
                        HashMap<String, String>().apply {
                            put("studentId", userId)
                            put("classId", it.classId)
                            put("beginTime", selectedTerm.semesterBeginTime)
                            put("endTime", selectedTerm.semesterEndTime)
                        }.let { params ->
                            HttpService.createService(AnalysisApi::class.java)
                                    .getTermStatistics(params)
                                    .subscribeOn(Schedulers.io())
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(Consumer { hideLoading() })
                    .subscribe(Consumer {


                        // A null response is cached as an empty TermStatistics, so a term with no
                        // data is not requested again on the next switch.
                        termStatisticsDataCache[selectedTerm.semesterKey] = it.data ?: TermStatistics()

                        // The adapter gets the raw, possibly null, data on this first load; row 0
                        // is then redrawn.
                        adapter.setTermData(selectedTerm.semesterValue, selectedTerm.semesterKey, it.data)
                        adapter.notifyItemChanged(0)
                        hideLoading()
                    }, onError)
        }
    }

    /**
     * 显示每章节学情的弹层*/
    private fun showChapterStatisticsDialog(position: Int) {
        // The position is stored before the refresh, which reads it to choose the chapter and set
        // the arrow states.
        currentChapterPosition = position
        if (fl_user_report_chapter_statistics.visibility != View.VISIBLE)
            fl_user_report_chapter_statistics.visibility = View.VISIBLE
        refreshChapterStatisticsDialog()
    }

    /**
     * 分享*/
    internal val shareFragment = ShareFragment()


    /**
     * 友盟分享*/
    internal fun socializeShare(target: Int) {
        // Loading stays visible until Umeng reports onStart for the share.
        showLoading(true)
        ShareAction(this).let {

            // Maps the ShareFragment target constants onto Umeng platforms.
            when (target) {
                ShareFragment.TARGET_QQ -> {
                    it.setPlatform(SHARE_MEDIA.QQ)
                }

                ShareFragment.TARGET_WECHAT -> {
                    it.setPlatform(SHARE_MEDIA.WEIXIN)
                }
                ShareFragment.TARGET_TIMELINE -> {
                    it.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                }

            }

            // The full-length report bitmap is the shared image, and a compressed copy of it
            // serves as the thumbnail.
            screenshot().also { bitmap ->
                UMImage(this, bitmap).also { image ->
                    image.setThumb(UMImage(this, DensityUtils.compressBitmap(bitmap)))
                    it.withMedia(image).setCallback(object : UMShareListener {
                        override fun onError(platform: SHARE_MEDIA?, error: Throwable?) {
                            alert("分享失败")
                        }

                        override fun onStart(platform: SHARE_MEDIA?) {
                            hideLoading()
                        }

                        override fun onCancel(platform: SHARE_MEDIA?) {

                        }

                        override fun onResult(platform: SHARE_MEDIA?) {

                        }

                    }).share()
                }
            }
        }

    }

    /**
     * Parallel lists filled by getChapterData: bookNameList[i] is the name of books[i].
     */
    internal val books = arrayListOf<Chapter>()
    internal val bookNameList = arrayListOf<String>()

    /**
     * 获取章节数据*/
    private fun getChapterData(): Observable<Array<String>> {
        // Any earlier network-error view is cleared before the tree is requested again.
        hideNetworkError()
        return UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap(ChapterRequestMapper)
                .observeOn(AndroidSchedulers.mainThread())
                .map {
                    // A missing body becomes a MessageThrowable, so the error reaches the
                    // subscriber's onError.
                    val data: ChapterResponseData = it.data ?: throw MessageThrowable("没有章节数据")
                    books.clear()
                    bookNameList.clear()
                    // Both indices default to 0: the first book, and the first child of that book,
                    // which is the placeholder.
                    var lastWatchBookPosition = 0
                    var lastSelectedChapterIndex = 0
                    // Has one slot per flat record of every level. It is returned so statistics
                    // can be requested for all codes in one call.
                    val bcCodeArray = Array(data.resultData?.size ?: 0) { "" }
                    var oneLevelLesson: Chapter? = null
                    var twoLevelLesson: Chapter? = null
                    // Records arrive as a flat list and are nested by code length: 6 marks a book,
                    // 12 a chapter under the latest book, 18 a section under the latest chapter.
                    // Children must therefore follow their parent in the list.
                    for (i in 0 until data.resultData!!.size) {
                        val lesson = data.resultData!![i]
                        bcCodeArray[i] = lesson.textBookCode ?: ""
                        if (lesson.textBookCode!!.length == 6) {
                            oneLevelLesson = lesson
                            // An empty Chapter is put first in each book's list so it lines up
                            // with the term header at adapter position 0.
                            oneLevelLesson.subLessons.add(0, Chapter())
                            books.add(oneLevelLesson)
                            bookNameList.add(oneLevelLesson.textBookName!!)
                            // Uses contains, so a last-viewed code of chapter or section length
                            // still selects the book whose 6-character code it includes.
                            if (data.userLastTextBookCode?.contains(oneLevelLesson.textBookCode!!) == true)
                                lastWatchBookPosition = books.size - 1

                        } else if (lesson.textBookCode!!.length == 12) {

                            twoLevelLesson = lesson
                            oneLevelLesson?.subLessons?.add(twoLevelLesson)
                            if (data.userLastTextBookCode?.contains(twoLevelLesson.textBookCode!!) == true)
                                // Size minus one after the add is the new chapter's index in the
                                // book's list. With the placeholder plus one earlier chapter, the
                                // next chapter gets index 2.
                                lastSelectedChapterIndex =
                                    (if (oneLevelLesson != null && oneLevelLesson.subLessons != null)
                                        oneLevelLesson.subLessons.size
                                    else
                                        1) - 1

                        } else if (lesson.textBookCode!!.length == 18) {
                            // A section is attached to the most recent chapter; sections do not
                            // become rows of their own here.
                            twoLevelLesson?.subLessons?.add(lesson)
                            if (data.userLastTextBookCode == lesson.textBookCode) {
                            }
                        }
                    }

                    // An empty tree shows the no-data view and ends the stream with an error
                    // instead of indexing into books.
                    if (books.size <= 0) {
                        showNoData()
                        throw MessageThrowable("没有章节数据")
                    }
                    // Only the last-viewed book is shown, and the chapter remembered above is
                    // expanded.
                    books[lastWatchBookPosition].subLessons.also { lessons ->
                        adapter.setBookName(bookNameList[lastWatchBookPosition])
                        adapter.setNewData(lessons)
                        adapter.expand(lastSelectedChapterIndex, true)

                    }
                    // Every code, at all three levels, is passed on to the zip in init().
                    return@map bcCodeArray
                }
    }

    /**
     * 开放学期数据*/
    private var termList: ArrayList<TermData.Term> = arrayListOf()

    /**
     * Starts as an empty Term. getTermData replaces it, and the term picker changes it later.
     */
    internal var currentTerm = TermData.Term()

    /**
     * 获取开放学期*/
    private fun getTermData(): Observable<TermData.Term> {
        return HttpService.createService(AnalysisApi::class.java)
                .getSemesterList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { response ->
                    val data: TermData = response.data ?: throw MessageThrowable("没有学期数据")
                    // With no isDefault == 1 entry the first term is used; an empty list makes [0]
                    // throw, and that error goes to the zipped stream's onError.
                    termList = data.semesterList
                    currentTerm = data.semesterList
                            .firstOrNull { it.isDefault == 1 } ?: data.semesterList[0]
                    return@map currentTerm
                }
    }


    /**
     * 隐藏章节学情弹层*/
    private fun hideChapterStatisticsDialog() {
        // INVISIBLE rather than GONE, so the overlay keeps its layout size while hidden.
        if (fl_user_report_chapter_statistics.visibility == View.VISIBLE)
            fl_user_report_chapter_statistics.visibility = View.INVISIBLE
    }


    /**
     * 初始化章节学情弹层*/
    private fun initChapterStatisticsDialog() {
        fl_user_report_chapter_statistics.setOnClickListener(DialogBlockClickListener)

        ic_user_report_chapter_statistics_hide.setOnClickListener {
            hideChapterStatisticsDialog()
        }

        // The ring starts at the top (-90°), shows percentages inside the ring and leaves out the
        // outer labels. Radii and text size are given in dp and converted to pixels.
        ring_chart_chapter.also {
            it.startAngle = -90f
            it.showPercentInRing = true
            it.showOutDesc = false
            it.dividerColor = Color.WHITE
            it.textSizeInRing = DensityUtils.dpToPxFloat(this, 11f)
            it.inRadius = DensityUtils.dpToPxFloat(this, 35f)
            it.outRadius = DensityUtils.dpToPxFloat(this, 75f)
            it.dividerWidth = DensityUtils.dpToPxFloat(this, 1f)
        }

        // Legend dots use the same six colors, in the same order, as the ring entries built in
        // refreshChapterStatisticsDialog; a color change must be made in both places.
        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#A1E497"))
            v_chapter_first_learn.background = it
        }

        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#63D5B2"))
            v_chapter_exercise_learn.background = it
        }

        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#4EBECD"))
            v_chapter_video_learn.background = it
        }

        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#60ACFC"))
            v_chapter_related_learn.background = it
        }

        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#809DE9"))
            v_chapter_deep_learn.background = it
        }

        GradientDrawable().also {
            it.shape = GradientDrawable.OVAL
            it.setColor(Color.parseColor("#E1D55B"))
            v_chapter_not_learn.background = it
        }

    }

    /**
     * 刷新章节学情弹层*/
    private fun refreshChapterStatisticsDialog() {
        // Nothing is drawn before the tree has loaded.
        if (adapter.data.isEmpty()) return
        // The back arrow is enabled only above index 1, because index 0 is the placeholder and not
        // a chapter.
        if (currentChapterPosition > 1) {
            iv_chapter_last.setImageResource(R.mipmap.ic_last_enable)
            // The listener is set again on every refresh, and each step re-runs this method to
            // update the arrows and the chart.
            iv_chapter_last.setOnClickListener {
                currentChapterPosition -= 1
                refreshChapterStatisticsDialog()
            }
        } else {
            iv_chapter_last.setImageResource(R.mipmap.ic_last_disable)
            // Turns off clicks so an earlier listener cannot move below the first chapter.
            iv_chapter_last.isClickable = false
        }

        // The forward arrow works until the last row of adapter.data.
        if (currentChapterPosition < adapter.data.size - 1) {
            iv_chapter_next.setOnClickListener {
                currentChapterPosition += 1
                refreshChapterStatisticsDialog()
            }
            iv_chapter_next.setImageResource(R.mipmap.ic_next_enable)
        } else {
            iv_chapter_next.setImageResource(R.mipmap.ic_next_disable)
            iv_chapter_next.isClickable = false
        }

        // Rows are looked up by index, and statistics are looked up by the row's textBookCode in
        // the adapter's nested map.
        val data = adapter.data[currentChapterPosition]
        val statisticsData = adapter.getChapterStatistics()

        tv_chapter_name.text = data.textBookName

        // A missing chapter entry or key counts as 0, so a partly filled map still gives a valid
        // total.
        val firstLearn = (statisticsData?.get(data?.textBookCode)?.get("P2_1")?.toInt()) ?: 0
        val exerciseLearn = (statisticsData?.get(data?.textBookCode)?.get("P3_1")?.toInt()) ?: 0
        val videoLearn = (statisticsData?.get(data?.textBookCode)?.get("P4_1")?.toInt()) ?: 0
        val relatedLearn = (statisticsData?.get(data?.textBookCode)?.get("P5_1")?.toInt()) ?: 0
        val deepLearn = (statisticsData?.get(data?.textBookCode)?.get("P6_1")?.toInt()) ?: 0
        val notLearn = (statisticsData?.get(data?.textBookCode)?.get("P0_0")?.toInt()) ?: 0

        // Example: counts 3, 1, 0, 0, 0, 1 give a total of 5, and the first label becomes
        // 3*100.0/5 = 60.0 passed to percentage(1).
        val total = firstLearn + exerciseLearn + videoLearn + relatedLearn + deepLearn + notLearn
        // A total of 0 skips the division and shows the no-data icon. Every label reads 0%, and
        // the ring still gets its six zero-valued entries.
        if (total == 0) {
            iv_chapter_no_data.visibility = View.VISIBLE
            ring_chart_chapter.data = arrayListOf(
                    hashMapOf("color" to Color.parseColor("#A1E497").toString(),
                            "name" to "首次掌握",
                            "value" to firstLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#63D5B2").toString(),
                            "name" to "训练后掌握",
                            "value" to exerciseLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#4EBECD").toString(),
                            "name" to "学习微课后掌握",
                            "value" to videoLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#60ACFC").toString(),
                            "name" to "相关练习后掌握",
                            "value" to relatedLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#809DE9").toString(),
                            "name" to "深度学习后掌握",
                            "value" to deepLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#E1D55B").toString(),
                            "name" to "还是不会",
                            "value" to notLearn.toString()))
            ring_chart_chapter.postInvalidate()
            tv_chapter_first_learn.text = "首次掌握(0%)"
            tv_chapter_exercise_learn.text = "训练后掌握(0%)"
            tv_chapter_video_learn.text = "学微课后掌握(0%)"
            tv_chapter_related_learn.text = "相关练习后掌握(0%)"
            tv_chapter_deep_learn.text = "深度学习后掌握(0%)"
            tv_chapter_not_learn.text = "还是不会(0%)"

        } else {
            iv_chapter_no_data.visibility = View.INVISIBLE

            // The total is set before data so the ring can scale each value against it.
            ring_chart_chapter.total = total.toFloat()
            ring_chart_chapter.data = arrayListOf(
                    hashMapOf("color" to Color.parseColor("#A1E497").toString(),
                            "name" to "首次掌握",
                            "value" to firstLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#63D5B2").toString(),
                            "name" to "训练后掌握",
                            "value" to exerciseLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#4EBECD").toString(),
                            "name" to "学习微课后掌握",
                            "value" to videoLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#60ACFC").toString(),
                            "name" to "相关练习后掌握",
                            "value" to relatedLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#809DE9").toString(),
                            "name" to "深度学习后掌握",
                            "value" to deepLearn.toString()),
                    hashMapOf("color" to Color.parseColor("#E1D55B").toString(),
                            "name" to "还是不会",
                            "value" to notLearn.toString()))
            ring_chart_chapter.postInvalidate()
            tv_chapter_first_learn.text = "首次掌握(" + (firstLearn * 100.0 / total).percentage(1) + ")"
            tv_chapter_exercise_learn.text = "训练后掌握(" + (exerciseLearn * 100.0 / total).percentage(1) + ")"
            tv_chapter_video_learn.text = "学微课后掌握(" + (videoLearn * 100.0 / total).percentage(1) + ")"
            tv_chapter_related_learn.text = "相关练习后掌握(" + (relatedLearn * 100.0 / total).percentage(1) + ")"
            tv_chapter_deep_learn.text = "深度学习后掌握(" + (deepLearn * 100.0 / total).percentage(1) + ")"
            tv_chapter_not_learn.text = "还是不会(" + (notLearn * 100.0 / total).percentage(1) + ")"

        }
    }


    /**
     * 截屏*/
    internal fun screenshot(): Bitmap {
        // The bitmap's height is the adapter's full content height, not the visible height, so
        // off-screen rows are captured too. At ARGB_8888 a 1080 × 5000 px report needs about 21.6
        // MB.
        val h = adapter.getFullHeight()
        val bitmap = Bitmap.createBitmap(rv_user_report.measuredWidth, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Saves the list's bounds and scroll offset before laying it out at full height to draw,
        // then restores them and re-applies the offset.
        val lastLeft = rv_user_report.left
        val lastTop = rv_user_report.top
        val lastRight = rv_user_report.right
        val lastBottom = rv_user_report.bottom
        val offsetY = rv_user_report.computeVerticalScrollOffset()
        rv_user_report.layout(0, 0, rv_user_report.measuredWidth, h)
        rv_user_report.draw(canvas)

        rv_user_report.layout(lastLeft, lastTop, lastRight, lastBottom)

        rv_user_report.scrollBy(0, offsetY)
        return bitmap
    }

    override fun init() {
        hideTitleBar()
        hideStatusBar()
        // The title bar is pushed below the status bar and made taller by the same amount. Its new
        // height then becomes the top margin of the content, so the height has to change first.
        fl_user_report_title.setPadding(0, getStatusBarHeight(), 0, 0)
        fl_user_report_title.layoutParams.also {
            it.height += getStatusBarHeight()
            fl_user_report_title.layoutParams = it
            fl_user_report_share_content.layoutParams = fl_user_report_share_content.layoutParams
                    .also { viewParams ->
                        (viewParams as ViewGroup.MarginLayoutParams).topMargin = it.height
                    }
        }


        // Falls back to an empty id when no current user is stored.
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""


        val userViewModel = ViewModelProvider(this, UserViewModelFactory(UserRepository.getInstance(this)))
                .get(UserViewModel::class.java)
        // take(1) fills the name and avatar once, from the first user emission.
        compositeDisposable += userViewModel.getUser(userId, false)
                .take(1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    tv_user_report_name.text = it.realname
                    ImageLoader.loadTransformed(this,
                            it.photoPath,
                            iv_user_report_avatar
                            , R.mipmap.ic_avatar_default_student)
                }, onError)



        iv_user_report_back.setOnClickListener {
            finish()
        }

        // Menu entries as pairs of icon and label, handed to MoreClickListener.
        val items = arrayListOf(
                Pair(R.mipmap.ic_download,"下载"),
                Pair(R.mipmap.ic_share,"分享")
        )

        tv_user_report_more.setOnClickListener(MoreClickListener(this,items))

        setStatusBarTextDark(false)
        // The same layout manager is given to the adapter's measure function and to the list, so
        // both work from one manager.
        val linearLayoutManager = ReportLinearLayoutManager(this, this)
        adapter.setMeasureChildFunc(ReportMeasureChildFunc(linearLayoutManager))
        rv_user_report.layoutManager = linearLayoutManager
        // A change duration of 0 makes notifyItemChanged redraw rows without a cross-fade.
        rv_user_report.itemAnimator?.changeDuration = 0

        // Empty term data lets row 0 render before the real term loads.
        adapter.setTermData("", "", TermStatistics())
        adapter.bindToRecyclerView(rv_user_report)
        adapter.setNewData(arrayListOf())
        adapter.onTermClickListener = {
            showTermList(it)
        }


        // Position 0 is the term header and opens no chapter overlay.
        adapter.setOnItemClickListener { _, _, position ->
            if (position <= 0) return@setOnItemClickListener
            showChapterStatisticsDialog(position)
        }
        adapter.onBookClickListener = ReportBookClickListener(this)
        // Collapsing needs no request. Expanding fetches statistics for the chapter's children,
        // and a null child code is sent as an empty string.
        adapter.onExpandClickListener = {


            val chapter: Chapter = adapter.data[it]
            if (chapter.isExpanded) {
                adapter.collapse(it)

            } else {
                adapter.expand(it)
                val codeArray = Array(chapter.subLessons.size) { "" }
                for (i in 0 until chapter.subLessons.size) {
                    codeArray[i] = chapter.subLessons[i].textBookCode ?: ""
                }
                getChapterStatistics(currentTerm.semesterBeginTime, currentTerm.semesterEndTime, *codeArray)
            }
        }

        showLoading(false)
        // zip waits for both the term and the tree. Both sources emit after observeOn(main), so
        // the zip function can touch the adapter. It also starts the term summary request before
        // passing on the dates and codes.
        compositeDisposable += getTermData().zipWith(getChapterData(),
                BiFunction<TermData.Term, Array<String>, Triple<String, String, Array<String>>> { term, codeArray ->
            getTermStatistics(term)
            return@BiFunction Triple(term.semesterBeginTime, term.semesterEndTime, codeArray)
        })
                .subscribeOn(Schedulers.io())
                .doOnError(Consumer { hideLoading() })
                .subscribe(Consumer { termCodes ->
                    getChapterStatistics(termCodes.first, termCodes.second, *termCodes.third)
                }, onError)

        // Runs after the streams are set up; the overlay only becomes visible later, on a row
        // click.
        initChapterStatisticsDialog()
    }

    override fun setContentResId() = R.layout.activity_user_report


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Umeng is given the activity result so it can finish the platform share flow.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The repository's statistics cache is cleared and the Umeng share API is released with
        // the activity.
        chapterStatisticsRepository.clearStatisticsCache()
        UMShareAPI.get(this).release()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request codes are the two permission constants above: 0 saves and 1 shares.
        when (requestCode) {
            permission_write_to_save -> {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveBitmap(screenshot())
                } else {
                    alert("没有本地存储权限，保存失败")
                }
            }
            permission_write_to_share -> {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After permission is granted, sharing goes to QQ, whatever target was picked
                    // before.
                    socializeShare(ShareFragment.TARGET_QQ)
                } else {
                    alert("没有本地存储权限，分享失败")
                }

            }
        }
    }


    /**
     * Same class-first chain as getTermStatistics. The result replaces the adapter's chapter
     * statistics.
     */
    internal fun getChapterStatistics(beginTime: String, endTime: String, vararg bcCode: String) {
        compositeDisposable += UserClassRepository.getInstance().getCurrentClass()
                .subscribeOn(Schedulers.io())
                .flatMap {
                    chapterStatisticsRepository.getChapterStatistics(it.classId, beginTime, endTime, *bcCode)
                            .subscribeOn(Schedulers.io())
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    adapter.setChapterStatistics(it)
                    // Starts at 1 so the term header row is not rebound.
                    adapter.notifyItemRangeChanged(1, adapter.data.size)
                }, onError)

    }

    /**
     * The whole PNG is encoded in memory first. For lossless PNG, Android ignores the quality
     * value of 100.
     */
    private fun saveBitmap(bitmap: Bitmap) {
        ByteArrayOutputStream().apply {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, this)
            // Written to DensityUtils.getSaveDirectory() with a timestamped name, so repeated
            // saves do not overwrite each other.
            File(DensityUtils.getSaveDirectory(), "学情报告${dateFormat.format(Date())}.png").apply {
                if (!exists()) {
                    //不存在则新建这个文件
                    createNewFile()
                }
                // A write failure shows the failure alert; success also registers the file with
                // the gallery before the success alert.
                try {
                    FileOutputStream(this).also {
                        it.write(toByteArray())
                        it.flush()
                        it.close()
                        DensityUtils.saveImageToGallery(this@UserReportActivity, this@apply, this@apply.absolutePath)
                        alert("保存成功")
                    }

                } catch (e: Exception) {
                    alert("保存失败")
                    e.printStackTrace()
                }

            }
        }
    }



    /**
     * Opens a term picker as a popup below the title. Picking a term reloads the term summary and
     * the statistics for every visible code.
     */
    private fun showTermList(anchor: View) {
        PopupWindow(this).let {
            val view = LayoutInflater.from(this).inflate(R.layout.layout_term_list, null)

            view.findViewById<RecyclerView>(R.id.rv_term_list).also { recyclerView ->
                recyclerView.setBackgroundColor(Color.WHITE)
                recyclerView.layoutManager = LinearLayoutManager(this)
                val termAdapter = TermListAdapter()
                termAdapter.setTerms(termList)

                termAdapter.setOnItemClickListener { position ->
                    it.dismiss()
                    // The picked term becomes currentTerm before the reloads, because both of them
                    // read it.
                    currentTerm = termList[position]
                    getTermStatistics(currentTerm)

                    // Each row contributes its own code. A collapsed row also adds its children,
                    // because expanded children already appear as rows. The placeholder has a null
                    // code and contributes nothing.
                    val bcCodeList = adapter.data.map {
                        if (it.textBookCode == null) return@map arrayListOf<String?>()
                        val subLessonBcCode = mutableListOf<String?>(it.textBookCode)
                        if (it.subLessons != null && it.subLessons.isNotEmpty()) {
                            if (!it.isExpanded) {
                                it.subLessons.forEach {
                                    subLessonBcCode.add(it.textBookCode)
                                }
                            }
                        }
                        return@map subLessonBcCode
                    }.flatMap {
                        return@flatMap it.asIterable()
                    }
                    // The flat list is copied into a String array for the vararg call; null codes
                    // can pass through.
                    val bcCodeArray = Array(bcCodeList.size) { "" }
                    ArrayList(bcCodeList).toArray(bcCodeArray)
                    getChapterStatistics(currentTerm.semesterBeginTime, currentTerm.semesterEndTime, *bcCodeArray)
                }
                recyclerView.adapter = termAdapter
            }
            // Full title width and 162 dp tall. Focusable with outside touch, so a tap outside
            // dismisses it.
            it.width = fl_user_report_title.measuredWidth
            it.height = DensityUtils.dpToPxInt(this, 162f)
            it.isFocusable = true
            it.isOutsideTouchable = true
            it.elevation = DensityUtils.dpToPxFloat(this, 3f)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            it.contentView = view
            // Drops down from the anchor, shifted 13 dp to the right.
            it.showAsDropDown(anchor, DensityUtils.dpToPxInt(this, 13f), 0, Gravity.LEFT)

        }
    }

}
