/*
 * Shows a notice dialog whose message links two inline titles to web pages, with agree and
 * disagree buttons. onCreateView reuses a generic dialog layout and restyles its title, message
 * and buttons. It also subscribes to throttled clicks on both buttons. Each click dismisses the
 * dialog and then calls the listener set through setOnConfirmClickListener or
 * setOnCancelClickListener.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.UrlClickableSpan
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

/**
 * 用户协议与隐私政策提示dialog
 */
class AgreementDialog : DialogFragment() {
    private val confirmColor = Color.parseColor("#1CB177")
    private val cancelColor = Color.parseColor("#999999")
    private var disposable: Disposable? = null
    /**
     * Both listeners default to no-op lambdas, so a button still works if its setter is never
     * called. They are read at click time, so a setter may be called any time before the tap.
     */
    private var confirmListener: () -> Unit = {}
    private var cancelListener: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it is called in onCreate
        // rather than onCreateView.
        setStyle(STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_my_dialog, container, false)

        //设置标题
        val tvTitle = rootView.findViewById<TextView>(R.id.tv_my_dialog_title)
        tvTitle.text = "温馨提示"
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17f)
        //设置描述
        val tvDesc = rootView.findViewById<TextView>(R.id.tv_my_dialog_message)
        tvDesc.gravity = Gravity.LEFT
        tvDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15f)
        tvDesc.setTextColor(resources.getColor(R.color.font_black))
        //设置可点击文本
        val protocolTest = "为了便于您详细了解在使用AWay学习过程中的权利和义务，敬请您仔细阅读《用户协议》、《隐私政策》，并充分理解其中的条款内容，然后郑重做出同意与否的决定。"
        val spannableString = SpannableString(protocolTest)
        // Each range starts at a title's opening bracket and ends one past its closing bracket,
        // which is found through the separator that follows it. For the six-character bracketed
        // title, indexOf of the closing pair is start plus 5. The exclusive end is therefore start
        // plus 6, so the whole title, brackets included, is coloured and clickable.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#1cb177")),protocolTest.indexOf("《用户协议》"), protocolTest.indexOf("》、") +1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(UrlClickableSpan(DensityUtils.toFullUrl("selfLearning/photoHtml/user_agreement.html")),protocolTest.indexOf("《用户协议》"), protocolTest.indexOf("》、") +1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // The first occurrence of the closing bracket followed by a comma is after the second
        // title, so this range covers that title in the same way.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#1cb177")),protocolTest.indexOf("《隐私政策》"),protocolTest.indexOf("》，"  ) + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(UrlClickableSpan(DensityUtils.toFullUrl("selfLearning/photoHtml/about_selfLearning.html")),protocolTest.indexOf("《隐私政策》"),protocolTest.indexOf("》，"  ) + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // ClickableSpan taps reach the span only when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the pressed background on the linked text.
        tvDesc.movementMethod = LinkMovementMethod.getInstance()
        tvDesc.highlightColor = Color.TRANSPARENT
        tvDesc.text = spannableString
        //设置副描述
        val tvSubContent = rootView.findViewById<TextView>(R.id.tv_my_dialog_subContent)
        //设置取消
        val tvLeft = rootView.findViewById<TextView>(R.id.tv_my_dialog_left)
        //设置确认
        val tvRight = rootView.findViewById<TextView>(R.id.tv_my_dialog_right)

        tvSubContent.visibility = View.GONE
        tvRight.text = "同意"
        tvRight.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17f)
        tvRight.setTextColor(confirmColor)

        tvLeft.text = "不同意"
        tvLeft.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17f)
        tvLeft.setTextColor(cancelColor)

        // throttleFirst lets only the first tap in each 500 ms window through, so a double tap
        // dismisses the dialog once and calls the listener once. The dialog is dismissed before
        // the listener runs.
        disposable = RxView.clicks(tvRight)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this@AgreementDialog.dismiss()
                confirmListener()
            }, ConfirmErrorHandler)

        disposable = RxView.clicks(tvLeft)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                this@AgreementDialog.dismiss()
                cancelListener()
            }, CancelErrorHandler)

        // Gives the dialog container a white background with 10 dp corners, converted to pixels
        // for the current screen density.
        UiHelper.setRoundedColorBackground(
            rootView.findViewById(R.id.layout_my_dialog),
            Color.WHITE,
            DensityUtils.dp2pxF(context, 10f)
        )

        return rootView
    }

    /**
     * Disposes the subscription currently held in disposable when the fragment is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (disposable != null){
            disposable!!.dispose()
        }
    }

    fun setOnCancelClickListener(listener: () -> Unit ) {
        this.cancelListener = listener
    }

    fun setOnConfirmClickListener(listener: () -> Unit ) {
        this.confirmListener = listener
    }

    /**
     * An empty error consumer is passed to subscribe, so a stream error ends here instead of going
     * to RxJava's global error handler as an unhandled error.
     */
    private object ConfirmErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }

    private object CancelErrorHandler : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}
