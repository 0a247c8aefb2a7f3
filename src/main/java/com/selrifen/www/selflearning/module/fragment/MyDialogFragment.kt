/*
 * Shows a frameless two-button dialog whose title, message, optional sub-message, button labels
 * and button colors come from the arguments bundle. Each button click is throttled, closes the
 * dialog and then runs the listener set through setOnConfirmClickListener or
 * setOnCancelClickListener. Arguments are read in onCreateView, so they must be set before the
 * view is created.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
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

class MyDialogFragment : DialogFragment() {

    private var title = ""
    private var message = ""
    private var subMessage = ""
    private var confirmText: String? = null
    private var cancelText: String? = null
    private var confirmColor = Color.parseColor("#1CB177")
    private var cancelColor = Color.parseColor("#999999")
    private var disposable: Disposable? = null
    /**
     * Both listeners default to doing nothing, so a button with no listener only closes the
     * dialog.
     */
    private var confirmListener: () -> Unit = { }
    private var cancelListener: () -> Unit = { }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogStyle)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        arguments?.let {
            title = it.getString("title")
            message = it.getString("message")
            subMessage = it.getString("subMessage")
            confirmText = it.getString("confirm")
            cancelText = it.getString("cancel")
            // When confirmColor or cancelColor is missing, the same defaults as the field
            // initialisers apply.
            confirmColor = it.getInt("confirmColor", Color.parseColor("#1CB177"))
            cancelColor = it.getInt("cancelColor", Color.parseColor("#999999"))
        }

        val view = inflater.inflate(R.layout.fragment_my_dialog, container, false)

        val mTvTitle = view.findViewById<TextView>(R.id.tv_my_dialog_title)
        mTvTitle.text = title  //设置标题

        val mTvMessage = view.findViewById<TextView>(R.id.tv_my_dialog_message)
        mTvMessage.text = message

        val mTvSubContent = view.findViewById<TextView>(R.id.tv_my_dialog_subContent)
        val mTvConfirm = view.findViewById<TextView>(R.id.tv_my_dialog_left)
        val mTvCancel = view.findViewById<TextView>(R.id.tv_my_dialog_right)

        // When the sub-message is missing or empty, its row collapses with GONE, so only the title
        // and message take up space.
        if (TextUtils.isEmpty(subMessage)) {
            mTvSubContent.visibility = View.GONE
        } else {
            mTvSubContent.visibility = View.VISIBLE
            mTvSubContent.text = subMessage
        }

        // With a null label, a button keeps the text and color from the layout, so a color
        // argument has effect only when its label is also given.
        confirmText?.also {
            mTvConfirm.text = it
            mTvConfirm.setTextColor(confirmColor)
        }
        cancelText?.also {
            mTvCancel.text = it
            mTvCancel.setTextColor(cancelColor)
        }

        // Only the first click in each 500 ms window gets through; dismiss runs before the
        // listener, and the empty error handler drops any error from the stream.
        disposable = RxView.clicks(mTvConfirm).throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismiss()
                confirmListener()
            }, { })

        disposable = RxView.clicks(mTvCancel).throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismiss()
                cancelListener()
            }, { })

        // Puts a white background with 10 dp rounded corners on the dialog container, converted to
        // pixels for the screen density.
        UiHelper.setRoundedColorBackground(
            view.findViewById(R.id.layout_my_dialog),
            Color.WHITE,
            DensityUtils.dpToPxFloat(context, 10f)
        )

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    /**
     * The listener is read when a click arrives, so it may be set at any point before the user
     * taps.
     */
    fun setOnCancelClickListener(listener: () -> Unit) {
        cancelListener = listener
    }

    fun setOnConfirmClickListener(listener: () -> Unit) {
        confirmListener = listener
    }
}
