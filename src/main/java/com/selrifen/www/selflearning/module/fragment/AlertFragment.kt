/*
 * Shows a modal alert with a title, a message and one confirm button, taking its texts and button
 * color from the fragment arguments under the keys "title", "message", "button" and "buttonColor".
 * onCreate sets the frameless style, onCreateView fills the inflated layout and subscribes to
 * confirm clicks, and onDestroy disposes that subscription. A confirm click dismisses the dialog
 * and then runs whatever callback setOnButtonClickListener stored last.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment

import com.jakewharton.rxbinding2.view.RxView

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

/**
 * @Description: 提示对话框
 */
class AlertFragment : DialogFragment() {

    // 需要展示的数据
    private var title = ""
    private var message = ""
    private var button: String? = null
    /**
     * Used only when arguments carry no "buttonColor" and "button" is set.
     */
    private var buttonColor: Int = Color.parseColor("#1CB177")

    // 提交后返回的回调
    private var disposable: Disposable? = null
    /**
     * Starts as a no-op, so a click before any listener is set just dismisses.
     */
    private var listener: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run in onCreate, before the dialog is built.
        setStyle(STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            title = it.getString("title")
            message = it.getString("message")
            button = it.getString("button")
            // getInt falls back to the current value, so a missing key keeps the green default.
            buttonColor = it.getInt("buttonColor", buttonColor)
        }

        val view = inflater.inflate(R.layout.layout_alert_dialog, container, false)

        val tvTitle = view.findViewById<TextView>(R.id.tv_alert_dialog_title)
        tvTitle.text = title
        val tvMessage = view.findViewById<TextView>(R.id.tv_alert_dialog_message)
        tvMessage.text = message
        val tvConfirm = view.findViewById<TextView>(R.id.tv_alert_dialog_confirm)
        // With no "button" argument the layout's own text and color stay.
        button?.let {
            tvConfirm.text = it
            tvConfirm.setTextColor(buttonColor)
        }

        // throttleFirst passes only the first click in each 500 ms window, so a double tap cannot
        // run the listener twice.
        disposable = RxView.clicks(tvConfirm)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // dismiss runs before the listener on the main thread, so the listener may
                    // open another dialog.
                    dismiss()
                    listener()
                }, {})

        UiHelper.setRoundedColorBackground(
            view.findViewById<View>(R.id.layout_alert_dialog),
            Color.WHITE,
            DensityUtils.dpToPxFloat(context, 10F)
        )
        return view
    }

    /**
     * Disposing here stops click events after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    // 点击确认按钮时的回调
    fun setOnButtonClickListener(listener: () -> Unit) {
        this.listener = listener
    }
}
