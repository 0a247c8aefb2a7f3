/*
 * Extension helpers for number formatting, on-screen messages and Rx subscription bookkeeping,
 * plus @JvmName wrappers that take the receiver as their first argument. Each formatting helper
 * builds a fresh NumberFormat or DecimalFormat per call from the default locale, so separators and
 * decimal marks follow the device setting. Most helpers truncate or round only as far as a given
 * number of fraction digits and never pad with zeros.
 */
package com.selrifen.www.selflearning.util

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView
import android.widget.Toast

import com.selrifen.www.selflearning.R

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Lets `disposables += d` register a subscription, so clearing or disposing the
 * CompositeDisposable ends it too.
 */
operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    this.add(disposable)
}

fun Context.toast(message: String?) {
    // Posting to the main looper lets background callbacks call this; the null check runs inside
    // the posted block, so a null message posts a no-op.
    Handler(Looper.getMainLooper()).post(Runnable {
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    })
}

//百分比
fun Double.percentage(decimal:Int): String{
    // Values of 100 or more are clamped to "100%"; below that the digits are cut toward zero, so
    // 99.996 with decimal 2 gives "99.99%", and 0.5 gives "0.5%" because the receiver is already a
    // percent.
    if (this>=100)
        return "100%"
    else{
        val nf = NumberFormat.getInstance()
        nf.roundingMode = RoundingMode.DOWN //设置舍入模式
        nf.maximumFractionDigits =decimal//最大小数位数
        return nf.format(this) + "%"
    }
}

fun Context.showCustomToast(message: String?) {
    ThreadUtils.runOnUiThread(Runnable {
        val bg = this.resources.getDrawable(R.drawable.shape_bg_my_toast)
        val textView = TextView(this)
        textView.background = bg
        textView.setTextColor(Color.WHITE)
        textView.minWidth = DensityUtils.dp2px(this, 105f)
        textView.minHeight =  DensityUtils.dp2px(this, 20f)
        textView.setPadding( DensityUtils.dp2px(this, 20f), 0,DensityUtils.dp2px(this, 20f), 0)
        textView.gravity = Gravity.CENTER
        textView.text = message
        val toast = Toast(this)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.view = textView
        toast.duration = Toast.LENGTH_SHORT
        toast.show()
    })
}

//四舍五入
fun Double.roundDouble(decimal: Int): Double {
    // Built from the exact binary value of the double, so 2.675, stored just below that value,
    // gives 2.67 at two decimals.
    val bg = BigDecimal(this)
    return bg.setScale(decimal, BigDecimal.ROUND_HALF_UP).toDouble()
}

//四舍五入
fun Float.roundFloat(decimal: Int): Float {
    // Built from the float's printed string, so rounding works on the digits as shown: 2.675f
    // gives 2.68 at two decimals.
    val bg = BigDecimal(this.toString())
    return bg.setScale(decimal, BigDecimal.ROUND_HALF_UP).toFloat()
}


/**
 * 按指定舍入模式和最大小数位数格式化float
 */
fun Float.formatFloatWithMode(decimal:Int, mode: RoundingMode): String {
    // Only caps the fraction digits: trailing zeros are dropped, so 1.50f with decimal 2 gives
    // "1.5", and grouping separators stay on.
    val nf = NumberFormat.getInstance()
    nf.setRoundingMode(mode)
    nf.maximumFractionDigits=decimal
    return nf.format(this)
}

fun Double.formatDecimalWithMode(decimal:Int, mode:RoundingMode):String{
    val nf = NumberFormat.getInstance()
    nf.roundingMode = mode
    nf.maximumFractionDigits=decimal
    return nf.format(this)
}
//小数点位数不需要补0
fun Double.formatDecimal(decimal:Int):String{
    // Truncates instead of rounding, so 3.999 with decimal 1 gives "3.9".
    val nf = NumberFormat.getInstance()
    nf.roundingMode = RoundingMode.DOWN
    nf.maximumFractionDigits=decimal
    return nf.format(this)
}

//float 百分比
fun Float.floatPercentage(decimal:Int): String{
    // Same clamp and truncation as percentage, applied to a Float receiver.
    if (this>=100.0f)
        return "100%"
    else{
        val nf = NumberFormat.getInstance()
        nf.roundingMode = RoundingMode.DOWN //设置舍入模式
        nf.maximumFractionDigits =decimal//最大小数位数
        return nf.format(this) + "%"
    }
}

/**
 * The receiver is seconds. 45 gives "45秒", and 150 gives "2分" because minutes are whole and cut
 * down. 3599 still gives "59分", while 5400 gives "1.5小时" with one truncated decimal.
 */
fun Long.formatDuration():String{
    if (this<60)
        return "${this.toString()}秒"
    else if (this<3600)
        return "${(this/60).toString()}分"
    else
        return "${(this.toDouble()/3600.0).formatDecimal(1)}小时"
}

/**
 * 按指定舍入模式和最大小数位数取舍float
 */
fun Float.roundFloatWithMode(decimal:Int, mode: RoundingMode): Float {
    // Rounds by formatting and then parsing back, so the mode applies to decimal digits: 1.25f
    // with decimal 1 and HALF_UP gives 1.3f.
    val nf = NumberFormat.getInstance()
    nf.setRoundingMode(mode)
    nf.maximumFractionDigits=decimal
    // no thousands separators, so the result can be parsed back
    nf.isGroupingUsed = false
    // The same instance parses its own output, so a locale that uses a comma as its decimal mark
    // still reads back correctly.
    return nf.parse(nf.format(this))!!.toFloat()
}

/*判断是否是大小写字母或数字*/
fun String.isNumOrLetter(): Boolean {
    // The anchors and the + mean an empty string gives false, and any space, accent or non-ASCII
    // character fails the match.
    var regex = "^[A-Za-z0-9]+$"
    return Regex(regex).matches(this)
}

//添加千位符
fun Long.formatThousands():String{
    // Grouping with no decimals, so 1234567 gives "1,234,567" with the locale's separator.
    val thousands = DecimalFormat("#,###")
    return thousands.format(this)
}

fun Double.formatMoney():String{
    // Always two decimals, but no leading zero below one: 0.5 gives ".50" and 1234.5 gives
    // "1,234.50".
    val df = DecimalFormat("#,###.00");
    return df.format(this)
}

// Plain-call forms of the extensions above, for callers that pass the receiver as the first argument.
@JvmName("plusAssignTo")
fun plusAssign(disposables: CompositeDisposable, disposable: Disposable) = disposables.plusAssign(disposable)

@JvmName("percentageOf")
fun percentage(value: Double, decimal: Int): String = value.percentage(decimal)

@JvmName("floatPercentageOf")
fun floatPercentage(value: Float, decimal: Int): String = value.floatPercentage(decimal)

@JvmName("formatDecimalOf")
fun formatDecimal(value: Double, decimal: Int): String = value.formatDecimal(decimal)

@JvmName("formatDurationOf")
fun formatDuration(seconds: Long): String = seconds.formatDuration()

@JvmName("formatFloatWithModeOf")
fun formatFloatWithMode(value: Float, decimal: Int, mode: RoundingMode): String = value.formatFloatWithMode(decimal, mode)

@JvmName("showCustomToastOn")
fun showCustomToast(context: Context, message: String?) = context.showCustomToast(message)
