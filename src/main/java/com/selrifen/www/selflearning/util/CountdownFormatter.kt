/*
 * Builds the styled text for a deadline from two millisecond timestamps fixed at construction.
 * Before the deadline it joins a grey prefix with green numbers and grey unit words. It shows
 * whole days when more than a day is left, otherwise hours when over an hour and then minutes.
 * After the deadline it shows the end time as plain text with a closed suffix. Because nowTime is
 * fixed, a live countdown needs a new instance for each refresh.
 */
package com.selrifen.www.selflearning.util

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan

import java.text.SimpleDateFormat
import java.util.Date

/**
 * numberSize and unitSize are sizes in dip for the green digits and the grey words; the secondary
 * constructor uses 24 and 14.
 */
class CountdownFormatter(private val nowTime: Long, private val endTime: Long,private val numberSize:Int,private val unitSize:Int) {

    /**
     * Formats in the device's default time zone and locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")

    /**
     * @param nowTime 当前时间戳
     * @param endTime 截至时间
     */
    constructor(nowTime: Long, endTime: Long) : this(nowTime ,endTime ,24,14)

    /**
     * 生成截至时间的字符串
     *
     * @return 富文本字符串，直接设置到相应textView中即可
     */
    fun buildCountdownText(): CharSequence {
        val builder = SpannableStringBuilder()
        // Equal timestamps count as passed and take the closed branch.
        if (endTime > nowTime) {
            var span = SpannableString("距离截止还有")
            span.setSpan(AbsoluteSizeSpan(unitSize, true), 0, span.length,  Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            span.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            builder.append(span)
            // More than 24 hours left shows only whole days, cut down, so 47 hours 59 minutes
            // gives "1天" and no hours or minutes are shown.
            if (endTime - nowTime > 24 * 60 * 60 * 1000) {
                span = SpannableString(((endTime - nowTime) / (24 * 60 * 60 * 1000)).toString())
                span.setSpan(ForegroundColorSpan(Color.parseColor("#1CB177")),0, span.length,Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(AbsoluteSizeSpan(numberSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(span)
                span = SpannableString("天")
                span.setSpan(AbsoluteSizeSpan(unitSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(span)
            } else {
                // The hour part appears only when more than an hour remains, so 90 minutes left
                // gives "1小时30分".
                if (endTime - nowTime > 60 * 60 * 1000) {
                    span = SpannableString(((endTime - nowTime) / (60 * 60 * 1000) % 24) .toString())
                    span.setSpan(ForegroundColorSpan(Color.parseColor("#1CB177")),0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(AbsoluteSizeSpan(numberSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    builder.append(span)
                    span = SpannableString("小时")
                    span.setSpan(AbsoluteSizeSpan(unitSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    span.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    builder.append(span)
                }
                // Minutes are always shown in this branch, even with no hour part: 90 seconds left
                // gives "1分" and 30 seconds gives "0分".
                span = SpannableString(((endTime - nowTime) / (60 * 1000) % 60).toString())
                span.setSpan(ForegroundColorSpan(Color.parseColor("#1CB177")), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(AbsoluteSizeSpan(numberSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(span)
                span = SpannableString(
                    "分"
                )
                span.setSpan(AbsoluteSizeSpan(unitSize, true), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                span.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(span)
            }
        } else {
            // After the deadline the text carries no spans and shows the end time as yyyy-MM-dd
            // HH:mm before the suffix.
            builder.append(dateFormat.format(Date(endTime)) + "已截止")
        }
        // The builder is returned as a CharSequence so its spans reach the TextView it is set on.
        return builder
    }
}
