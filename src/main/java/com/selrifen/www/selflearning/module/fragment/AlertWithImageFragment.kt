/*
 * Shows a confirmation-style dialog from a layout with an image, holding one message and one
 * confirm button, filled from the "message", "button" and "buttonColor" arguments. It has no title
 * field, unlike AlertFragment. onCreate sets a frameless style, onCreateView binds the views and
 * listens for confirm clicks, and onDestroy releases that listener. Each accepted click closes the
 * dialog, then calls the callback from setOnButtonClickListener.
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
 * @Description: 确认界面样式的对话框
 */
class AlertWithImageFragment : DialogFragment() {

    // 需要展示的数据
    private var message = ""
    private var button: String? = null
    /**
     * Default green, replaced by the "buttonColor" argument only if present.
     */
    private var buttonColor: Int = Color.parseColor("#1CB177")

    // 提交后返回的回调
    private var disposable: Disposable? = null
    /**
     * Empty lambda means clicking with no callback set only closes the dialog.
     */
    private var listener: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            message = it.getString("message")
            button = it.getString("button")
            // A missing key returns the value passed in, keeping the default.
            buttonColor = it.getInt("buttonColor", buttonColor)
        }

        val view = inflater.inflate(R.layout.layout_alert_with_image_dialog, container, false)

        val tvMessage = view.findViewById<TextView>(R.id.tv_alert_dialog_message)
        tvMessage.text = message
        val tvConfirm = view.findViewById<TextView>(R.id.tv_alert_dialog_confirm)
        // Null button text leaves the layout's text and color unchanged.
        button?.let {
            tvConfirm.text = it
            tvConfirm.setTextColor(buttonColor)
        }

        // Clicks within 500 ms of an accepted click are dropped, and errors go to the empty
        // handler instead of RxJava's global error handler.
        disposable = RxView.clicks(tvConfirm)
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismiss()
                    listener()
                }, {})

        // Gives the container a white background with corners rounded by 10 dp, converted to
        // pixels for this screen.
        UiHelper.setRoundedColorBackground(
                view.findViewById<View>(R.id.layout_alert_dialog),
                Color.WHITE,
                DensityUtils.dpToPxFloat(context, 10F)
        )
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the click subscription once the fragment is destroyed.
        disposable?.dispose()
    }

    // 点击确认按钮时的回调
    fun setOnButtonClickListener(listener: () -> Unit) {
        this.listener = listener
    }
}
