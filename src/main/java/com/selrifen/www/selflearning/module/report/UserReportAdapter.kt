/*
 * Binds a two-level report list. It has one title row with statistics for the selected term,
 * followed by chapter and sub-chapter rows that each show two mastery percentages. The host pushes
 * data in through the setter methods and then refreshes the list. convert reads that stored state
 * each time a row binds, so a change shows only after the next rebind. The title row hosts a
 * nested horizontal bar chart driven by MainChartAdapter and a ring chart built from the six
 * counts in TermStatistics. Clicks leave through the public lambda properties, and getFullHeight
 * adds up row heights using a measuring function that the host supplies.
 */
package com.selrifen.www.selflearning.module.report

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.data.bean.Chapter
import com.selrifen.www.selflearning.data.bean.Text
import com.selrifen.www.selflearning.data.bean.request.TermStatistics
import com.selrifen.www.selflearning.module.main.MainChartAdapter
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.floatPercentage
import com.selrifen.www.selflearning.util.formatDecimal
import com.selrifen.www.selflearning.util.percentage
import com.selrifen.www.selflearning.view.chart.RingChartView

/**
 * Each row's layout and binding branch is chosen by the Chapter's itemType, which must be one of
 * the three companion constants.
 */
class UserReportAdapter(list: List<Chapter>?) :
    BaseMultiItemQuickAdapter<Chapter, BaseViewHolder>(list) {

    /**
     * Shown as the book name in the title row, and passed to onBookClickListener when the book
     * area is clicked.
     */
    private var book: String = ""
    private var selectedTerm: String = ""
    /**
     * Compared in convert with currentTermKey to decide whether the current-term bar chart section
     * is shown.
     */
    private var selectedTermKey: String = ""
    private var currentTermKey: String = ""

    // 本学期柱状图数据
    private var currentTermChapterList: ArrayList<Chapter> = arrayListOf()
    /**
     * Rendered through percentage(termPercent, 1) in the title row's mastery label.
     */
    private var termPercent: Double = 0.0
    /**
     * Forwarded unchanged to chartAdapter.setData together with the chapter list.
     */
    private var max: Int = 0
    /**
     * Recomputed in setTermData. A value above zero shows the ring chart; otherwise the no-data
     * image is shown.
     */
    private var total: Float = 0f
    private var statisticsData: TermStatistics? = null

    // 教材明细数据
    private var chapterStatistics: Map<String, Map<String, String>>? = null
    private val chartAdapter = MainChartAdapter()
    /**
     * Called by getFullHeight, which reads result[1] as the measured height. The default lambda
     * writes nothing, so every row adds 0 until setMeasureChildFunc is called.
     */
    private var measureChildFunc: (child: View, widthUsed: Int, heightUsed: Int, result: IntArray) -> Unit =
        { _: View, _: Int, _: Int, _: IntArray -> }

    /**
     * Chapter and sub-chapter rows share one layout and differ only in how convert styles them.
     */
    init {
        addItemType(titleItemType, R.layout.item_user_report_title)
        addItemType(chapterItemType, R.layout.item_report_chapter)
        addItemType(subChapterItemType, R.layout.item_report_chapter)
        // The wrapper reads onBarChartClickListener at click time, so assigning a new listener
        // after construction still takes effect.
        chartAdapter.onItemClickListener = { chapter, x, y ->
            onBarChartClickListener(chapter, x, y)
        }
    }

    override fun convert(
        helper: BaseViewHolder?,
        chapter: Chapter?
    ) {
        // A null holder binds nothing.
        if (helper == null) return
        val itemType = helper.itemViewType
        when (itemType) {
            titleItemType -> {

                // 练习次数
                helper.setText(
                    R.id.tv_user_report_practice_count,
                    getSpannableString(statisticsData?.myStatisticsInfo?.taskCnt ?: "0", "个")
                )
                // 完成率
                helper.setText(
                    R.id.tv_user_report_self_complete_rate,
                    getSpannableString(statisticsData?.myStatisticsInfo?.completionRate ?: "0", "%")
                )
                // 做题数
                helper.setText(
                    R.id.tv_user_report_question_count,
                    getSpannableString(statisticsData?.myStatisticsInfo?.itemCnt ?: "0", "个")
                )
                // 时间
                helper.setText(
                    R.id.tv_user_report_time,
                    getTimeSpannableString(statisticsData?.myStatisticsInfo?.useTime?.toLong() ?: 0L)
                )

                // 统计选择学期框
                val selectedTermBgView = helper.getView<View>(R.id.layout_user_report_term)
                // The rounded background is rebuilt on every bind of the title row.
                UiHelper.setRoundedColorBackground(
                    selectedTermBgView,
                    Color.parseColor("#F8F8F8"),
                    DensityUtils.dpToPxFloat(selectedTermBgView.context, 17.5f)
                )
                // 学期点击事件
                selectedTermBgView.setOnClickListener { onTermClickListener(selectedTermBgView) }
                // Shows the label from the last setTermData call, which is an empty string before
                // that call.
                helper.setText(R.id.tv_user_report_term, selectedTerm)

                // 配置本学期数据
                val termMasteryLayout =
                    helper.getView<View>(R.id.ll_user_report_term_learn_chart)
                // An empty currentTermKey hides the section even when selectedTermKey is also
                // empty, so the section appears only for a known current term that is the one
                // selected.
                if (currentTermKey.isNotEmpty() && currentTermKey == selectedTermKey) {
                    termMasteryLayout.visibility = View.VISIBLE
                } else {
                    termMasteryLayout.visibility = View.GONE
                }
                val termMasteryChart = helper.getView<RecyclerView>(R.id.rv_user_report_term_learn_chart)
                termMasteryChart.run {
                    // A new horizontal LinearLayoutManager replaces the old one each time the
                    // title row binds.
                    setLayoutManager(
                        LinearLayoutManager(
                            context,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                    )
                    // Data is set before the adapter is attached or notified, so the first bind
                    // already draws the new list.
                    chartAdapter.setData(currentTermChapterList, max)
                    // The adapter is attached only once; later binds just refresh it instead of
                    // resetting the nested RecyclerView.
                    if (adapter != chartAdapter) {
                        adapter = chartAdapter
                    } else {
                        chartAdapter.notifyDataSetChanged()
                    }
                    // Posting defers the call until after layout, when measuredWidth holds the
                    // real width instead of 0.
                    post {
                        chartAdapter.setDisplayData(
                            DensityUtils.dpToPxInt(context, 57f),
                            measuredWidth
                        )
                    }
                }
                // 本学期知识点掌握情况文字
                val tvTermLearnedPercent =
                    helper.getView<TextView>(R.id.tv_user_report_term_learned_percent)
                // Builds one styled text from a 12dp gray caption and a 16dp green percentage.
                tvTermLearnedPercent.text = UiHelper.buildStyledText(
                    Text(
                        12,
                        tvTermLearnedPercent.resources.getColor(R.color.font_gray),
                        "本学期知识点掌握情况"
                    ),
                    Text(
                        16,
                        tvTermLearnedPercent.resources.getColor(R.color.font_green),
                        percentage(termPercent, 1)
                    )
                )
                // 本学期圆环图
                val noDataView = helper.getView<ImageView>(R.id.iv_user_report_ring_chart_no_data)
                val ringChartView = helper.getView<RingChartView>(R.id.ring_chart_user_report)
                // total is above zero only if setTermData received non-null statistics, so the "0"
                // fallbacks below do not apply in this branch.
                if (total > 0) {
                    noDataView.visibility = View.INVISIBLE
                    with(ringChartView) {
                        // The qualifier is needed because RingChartView has its own total
                        // property, which would otherwise shadow the adapter's field.
                        this.total = this@UserReportAdapter.total
                        startAngle = -90.0f
                        showPercentInRing = false
                        showOutDesc = true
                        atSide = true
                        resetRotate()
                        dividerColor = Color.WHITE
                        showCenterTotalNum = true
                        totalDesc = "目标练习次数"
                        totalDescTextSize =
                            DensityUtils.dpToPx(context, 11f).toFloat()
                        totalTextSize = DensityUtils.dpToPx(context, 21f).toFloat()

                        inRadius =
                            DensityUtils.dpToPxFloat(context, 45f)
                        outRadius =
                            DensityUtils.dpToPxFloat(context, 75f)
                        dividerWidth =
                            DensityUtils.dpToPx(context, 1f)
                                .toFloat()
                        pointRadius =
                            DensityUtils.dpToPx(context, 3f)
                                .toFloat()
                        outTextSize =
                            DensityUtils.dpToPx(context, 11f)
                                .toFloat()
                        outTextColor = resources.getColor(R.color.font_black)

                        // Segments are listed in this fixed order, and each color is passed as the
                        // decimal string of its packed int.
                        data = arrayListOf(
                            mapOf(
                                "color" to Color.parseColor("#A1E497").toString(),
                                "name" to "首次掌握",
                                "value" to (statisticsData?.p2_1 ?: "0")
                            ),
                            mapOf(
                                "color" to Color.parseColor("#63D5B2").toString(),
                                "name" to "训练后掌握",
                                "value" to (statisticsData?.p3_1 ?: "0")
                            ),
                            mapOf(
                                "color" to Color.parseColor("#4EBECD").toString(),
                                "name" to "学习微课后掌握",
                                "value" to (statisticsData?.p4_1 ?: "0")
                            ),
                            mapOf(
                                "color" to Color.parseColor("#60ACFC").toString(),
                                "name" to "相关练习后掌握",
                                "value" to (statisticsData?.p5_1 ?: "0")
                            ),
                            mapOf(
                                "color" to Color.parseColor("#809DE9").toString(),
                                "name" to "深度学习后掌握",
                                "value" to (statisticsData?.p6_1 ?: "0")
                            ),
                            mapOf(
                                "color" to Color.parseColor("#E1D55B").toString(),
                                "name" to "还是不会",
                                "value" to (statisticsData?.p0_0 ?: "0")
                            )
                        )
                        // Requests a redraw after the chart's properties have been reassigned.
                        postInvalidate()
                    }
                } else {
                    // The ring chart's own visibility is not changed here, so it keeps whatever
                    // configuration it last had.
                    noDataView.visibility = View.VISIBLE
                }

                // 教材明细
                val textBookDetailBgView = helper.getView<View>(R.id.layout_user_report_book)
                // Uses the same rounded-background helper as the term selector, with a different
                // color and radius.
                UiHelper.setRoundedColorBackground(
                    textBookDetailBgView,
                    Color.parseColor("#DEF5EC"),
                    DensityUtils.dpToPxFloat(textBookDetailBgView.context, 12.5f)
                )
                // 教材点击事件
                textBookDetailBgView.setOnClickListener { onBookClickListener(book) }
                // 教材名称
                helper.setText(R.id.tv_user_report_book_name, book)
            }

            chapterItemType,
            subChapterItemType -> {
                // Top-level chapters get a white background and a visible toggle. Sub-chapters get
                // a gray background and an INVISIBLE toggle, which still keeps its space so the
                // columns line up.
                if (itemType == chapterItemType) {
                    helper.getView<View>(R.id.ll_chapter_bg).setBackgroundColor(Color.WHITE)
                    helper.getView<ImageView>(R.id.iv_item_chapter_expand_icon).visibility = View.VISIBLE
                    // 展开/收起图标
                    if (chapter?.isExpanded == true) {
                        helper.getView<ImageView>(R.id.iv_item_chapter_expand_icon)
                            .setImageResource(R.mipmap.ic_chapter_collapse)
                    } else {
                        helper.getView<ImageView>(R.id.iv_item_chapter_expand_icon)
                            .setImageResource(R.mipmap.ic_chapter_expand)
                    }
                    helper.getView<View>(R.id.iv_item_chapter_expand_icon).setOnClickListener {
                        // adapterPosition is read at click time and can be
                        // RecyclerView.NO_POSITION if the row is no longer in the adapter.
                        onExpandClickListener(helper.adapterPosition)
                    }
                } else {
                    helper.getView<View>(R.id.ll_chapter_bg).setBackgroundColor(Color.parseColor("#f8f8f8"))
                    helper.getView<ImageView>(R.id.iv_item_chapter_expand_icon).visibility = View.INVISIBLE
                }

                // 章节名称
                helper.setText(R.id.tv_item_chapter_name, chapter?.textBookName)

                // The chapter's textBookCode is the lookup key. A missing chapter, key or field
                // gives 0, and a stored value that is not an integer string makes toInt throw.
                val chapterPositionInfo = chapter?.textBookCode
                val P2_1 = chapterStatistics?.get(chapterPositionInfo)?.get("P2_1")?.toInt() ?: 0
                val P3_1 = chapterStatistics?.get(chapterPositionInfo)?.get("P3_1")?.toInt() ?: 0
                val P4_1 = chapterStatistics?.get(chapterPositionInfo)?.get("P4_1")?.toInt() ?: 0
                val P5_1 = chapterStatistics?.get(chapterPositionInfo)?.get("P5_1")?.toInt() ?: 0
                val P6_1 = chapterStatistics?.get(chapterPositionInfo)?.get("P6_1")?.toInt() ?: 0
                val P0_0 = chapterStatistics?.get(chapterPositionInfo)?.get("P0_0")?.toInt() ?: 0

                // 总次数
                val totalCount = P2_1 + P3_1 + P4_1 + P5_1 + P6_1 + P0_0
                // 掌握情况
                if (totalCount == 0) {
                    helper.setText(R.id.tv_item_chapter_learned, "—")
                } else {
                    helper.setText(
                        R.id.tv_item_chapter_learned,
                        floatPercentage((totalCount - P0_0) * 100f / totalCount, 1)
                    )
                }

                // 系统效果
                if (totalCount == 0) {
                    helper.setText(R.id.tv_item_chapter_system_effect, "—")
                } else {
                    helper.setText(
                        R.id.tv_item_chapter_system_effect,
                        floatPercentage(
                            (P3_1 + P4_1 + P5_1 + P6_1) * 100f / totalCount,
                            1
                        )
                    )
                }
            }
        }
    }

    /**
     * Returns a 22dp number followed by a 12dp unit, both in the same dark color.
     */
    private fun getSpannableString(
        first: String,
        second: String
    ): CharSequence {
        val sStr = Array(2) { Text() }
        sStr[0].textSizeInDp = 22
        sStr[0].textColor = Color.parseColor("#FF333333")
        sStr[1].textSizeInDp = 12
        sStr[1].textColor = Color.parseColor("#FF333333")
        sStr[0].text = first
        sStr[1].text = second
        return UiHelper.buildStyledText(*sStr)
    }

    /**
     * Picks a unit by magnitude, treating l as seconds.
     */
    private fun getTimeSpannableString(l: Long): CharSequence {
        val sStr = Array(2) { Text() }
        sStr[0].textSizeInDp = 22
        sStr[0].textColor = Color.parseColor("#FF333333")
        sStr[1].textSizeInDp = 12
        sStr[1].textColor = Color.parseColor("#FF333333")
        // 时间
        if (l > 3600) {
            sStr[0].text = formatDecimal(l / 3600.0, 1)
            sStr[1].text = "小时"
        } else if (l > 60) {
            sStr[0].text = (l / 60).toString()
            sStr[1].text = "分"
        } else {
            sStr[0].text = l.toString()
            sStr[1].text = "秒"
        }
        return UiHelper.buildStyledText(*sStr)
    }

    // 点击事件
    var onTermClickListener: (view: View) -> Unit = { _: View -> }
    var onBookClickListener: (bookName: String) -> Unit = { _: String -> }
    var onExpandClickListener: (Int) -> Unit = { _: Int -> }
    var onBarChartClickListener: (chapter: Chapter, x: Int, y: Int) -> Unit =
        { _: Chapter, _: Int, _: Int -> }

    fun setBookName(book: String) {
        this.book = book
    }

    /**
     * Stores a key, not a label, because it is compared with selectedTermKey in convert.
     */
    fun setCurrentTerm(currentTerm: String) {
        currentTermKey = currentTerm
    }

    fun setChapterStatistics(chapterStatistics: Map<String, Map<String, String>>?) {
        this.chapterStatistics = chapterStatistics
    }

    /**
     * Returns the same map reference that was set, or null.
     */
    fun getChapterStatistics(): Map<String, Map<String, String>>? {
        return chapterStatistics
    }

    fun setMeasureChildFunc(method: (child: View, widthUsed: Int, heightUsed: Int, result: IntArray) -> Unit) {
        measureChildFunc = method
    }

    // 设置所选学期的统计数据
    fun setTermData(term: String, termKey: String, statisticsData: TermStatistics?) {
        // Like the other setters, this stores state only; the title row picks it up on its next
        // bind.
        selectedTerm = term
        selectedTermKey = termKey
        this.statisticsData = statisticsData
        // Resetting first means a null statisticsData clears the previous total instead of keeping
        // it.
        total = 0f
        statisticsData?.let {
            // total is the sum of the same six counts that form the ring segments, e.g.
            // 3+2+1+0+1+3 = 10. A null statisticsData gives total 0.
            total =
                it.p2_1.toFloat() + it.p3_1.toFloat() + it.p4_1.toFloat() + it.p5_1.toFloat() + it.p6_1.toFloat() + it.p0_0.toFloat()
        }
    }

    /**
     * Stores the bar chart inputs. The list reference is kept rather than copied, and no refresh
     * is triggered.
     */
    fun setCurrentTermData(
        termPercent: Double,
        max: Int,
        currentTermChapterList: ArrayList<Chapter>
    ) {
        this.termPercent = termPercent
        this.max = max
        this@UserReportAdapter.currentTermChapterList = currentTermChapterList
    }

    /**
     * Inflates at most one view per layout kind, measures it once and reuses that height for every
     * row of the kind. For example, a 400px title and five 48px chapter rows give 640.
     */
    fun getFullHeight(): Int {
        var height = 0
        val data = mData

        val ml = IntArray(2)
        var titleItemView: View? = null
        val mlc = IntArray(2)
        var childItemView: View? = null
        for (item in data) {
            when (item.itemType) {
                titleItemType -> {
                    if (titleItemView == null) {
                        titleItemView = LayoutInflater.from(mContext)
                            .inflate(R.layout.item_user_report_title, recyclerView, false)
                        measureChildFunc(titleItemView!!, 0, 0, ml)
                    }
                    height += ml[1]
                }

                chapterItemType,
                subChapterItemType -> {
                    if (childItemView == null) {
                        childItemView = LayoutInflater.from(mContext)
                            .inflate(R.layout.item_report_chapter, recyclerView, false)
                        measureChildFunc(childItemView!!, 0, 0, mlc)
                    }
                    height += mlc[1]
                }
            }
        }
        return height
    }

    companion object {
        /**
         * These values must match the itemType set on each Chapter, and they are exposed through
         * the getters below for code that builds the list.
         */
        private val titleItemType = 0
        private var chapterItemType = 1
        private var subChapterItemType = 2

        fun getSubChapterItemType(): Int {
            return subChapterItemType
        }

        fun getChapterItemType(): Int {
            return chapterItemType
        }

        fun getTitleItemType(): Int {
            return titleItemType
        }
    }
}
