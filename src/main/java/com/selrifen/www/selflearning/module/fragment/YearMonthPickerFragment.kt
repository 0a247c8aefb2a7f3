/*
 * Shows a bottom-anchored dialog with a year wheel and a month wheel limited to the span between
 * the earliestTime and latestTime arguments, and reports the chosen month as epoch milliseconds.
 * onCreateView reads the arguments and builds both lists. It rebuilds the month list whenever the
 * year changes, so the first and last years offer only months inside the span. A confirm tap
 * parses the selected labels back into a time, dismisses the dialog and passes the value to the
 * listener stored by setSelectListener.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

/**
 * 年月选择
 * arguments: earliestTime, latestTime, currentTime
 */
class YearMonthPickerFragment : DialogFragment() {

    private val yearFormat = SimpleDateFormat("yyyy")
    private val monthFormat = SimpleDateFormat("MM")
    /**
     * Parses the joined wheel labels, for example "2021年" plus "5月" as "2021年5月", to midnight on
     * the first of that month in the default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy年MM月")
    private var disposable: Disposable? = null
    /**
     * Read once when onCreateView subscribes, so setSelectListener has to be called before the
     * view is created; a later call does not reach the confirm stream.
     */
    private var onSelectListener: (Long) -> Unit = {}
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_year_month_picker, container, false)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_year_month_picker_confirm)
        val tvCancel = view.findViewById<TextView>(R.id.tv_year_month_picker_cancel)
        tvCancel.setOnClickListener {
            dismiss()
        }
        val wheelLeft = view.findViewById<WheelView>(R.id.wheel_year_month_picker_left)
        val wheelRight = view.findViewById<WheelView>(R.id.wheel_year_month_picker_right)
        wheelLeft.setDividerColor(resources.getColor(R.color.line))
        wheelLeft.setTextSize(16f)
        wheelRight.setDividerColor(resources.getColor(R.color.line))
        wheelRight.setTextSize(16f)
        // The side wheels hold one blank entry and only share the divider and text size of the
        // real wheels.
        wheelLeft.adapter = ArrayWheelAdapter(mutableListOf(""))
        wheelRight.adapter = ArrayWheelAdapter(mutableListOf(""))
        val wheelYear = view.findViewById<WheelView>(R.id.wheel_year_month_picker_year)
        wheelYear.apply {
            this.setTextSize(16f)
            this.setCyclic(false)
            this.setDividerColor(this@YearMonthPickerFragment.resources.getColor(R.color.line))
            this.setTextColorCenter(this@YearMonthPickerFragment.resources.getColor(R.color.font_dark_black))
            this.setTextColorOut(this@YearMonthPickerFragment.resources.getColor(R.color.font_gray))
        }
        val wheelMonth = view.findViewById<WheelView>(R.id.wheel_year_month_picker_month)
        wheelMonth.apply {
            this.setTextSize(16f)
            this.setCyclic(false)
            this.setDividerColor(this@YearMonthPickerFragment.resources.getColor(R.color.line))
            this.setTextColorCenter(this@YearMonthPickerFragment.resources.getColor(R.color.font_dark_black))
            this.setTextColorOut(this@YearMonthPickerFragment.resources.getColor(R.color.font_gray))
        }
        // With no arguments the earliest bound is 0, the epoch; a missing latest time (default -1)
        // becomes the start of the year 2100. min and max then order the two, so swapped bounds
        // still form a valid span.
        val e = arguments?.getLong("earliestTime") ?: 0L
        val l = arguments?.getLong("latestTime", -1)?.takeIf { it != -1L } ?: yearFormat.parse("2100").time
        val earliestTime = min(e, l)
        val latestTime = max(e, l)
        //yyyy
        val earliestYear = yearFormat.format(Date(earliestTime)).toInt()
        val latestYear = yearFormat.format(Date(latestTime)).toInt()
        //MM
        val earliestMonth = monthFormat.format(Date(earliestTime)).toInt()
        val latestMonth = monthFormat.format(Date(latestTime)).toInt()
        val cTime = arguments?.getLong("currentTime") ?: System.currentTimeMillis()
        // A current time outside the span is replaced by the earliest time, so both wheels start
        // at valid indices.
        val currentTime = if (cTime > latestTime || cTime < earliestTime) {
            earliestTime
        } else {
            cTime
        }
        var currentYear = yearFormat.format(Date(currentTime)).toInt()
        val currentMonth = monthFormat.format(Date(currentTime)).toInt()
        //yyyy
        val yearList = (earliestYear..latestYear).map { "${it}年" }
        //MM
        // As in the year listener below: the latest year ends at latestMonth.
        val lastMonth = if (currentYear == latestYear) latestMonth else 12
        // Example: span March 2020 to August 2022 with current May 2020 gives 3月..12月 and month
        // index 5 − 3 = 2; with current 2022 the list is 1月..8月.
        var monthList = if (currentYear == earliestYear) {
            (earliestMonth..lastMonth).map { "${it}月" }
        } else {
            (1..lastMonth).map { "${it}月" }
        }
        wheelMonth.adapter = ArrayWheelAdapter(monthList)
        wheelMonth.currentItem = currentMonth - if (currentYear == earliestYear) earliestMonth else 1
        wheelYear.adapter = ArrayWheelAdapter(yearList)
        wheelYear.currentItem = currentYear - earliestYear
        wheelYear.setOnItemSelectedListener {
            // Labels are a four-digit year followed by 年, so the first four characters give the
            // year. Index 0 starts at earliestMonth and the last index ends at latestMonth; when
            // the span covers a single year, both bounds apply.
            currentYear = yearList[it].substring(0, 4).toInt()
            val i = if (it == 0) {
                earliestMonth
            } else {
                1
            }
            val l = if (it == (yearList.size - 1)) {
                latestMonth
            } else {
                12
            }
            monthList = (i..l).map { "${it}月" }
            wheelMonth.adapter = ArrayWheelAdapter(monthList)
        }
        // throttleFirst drops taps within 500 ms of the first, so one choice is not reported
        // twice; dismiss runs before the listener receives the time.
        disposable = RxView.clicks(tvConfirm)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .map {
                    dateFormat.parse("${yearList[wheelYear.currentItem]}${monthList[wheelMonth.currentItem]}").time
                }
                .doOnNext {
                    dismiss()
                }
                .subscribe(onSelectListener)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the click subscription created in onCreateView.
        disposable?.dispose()
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is created, so its transparent background, bottom
        // gravity, full width and wrap-content height are applied here.
        dialog?.window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes
            params.gravity = Gravity.BOTTOM
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            it.attributes = params
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setSelectListener(onSelect: (Long) -> Unit) {
        this.onSelectListener = onSelect
    }
}
