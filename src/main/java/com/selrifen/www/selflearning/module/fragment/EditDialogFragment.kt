/*
 * Shows a frameless dialog with a title and an editable field, both filled from the "title" and
 * "content" arguments, and passes the edited text to the callback given to setClickListener. A
 * confirm click closes the dialog only if that callback returns true, while a cancel click closes
 * it and ends the confirm stream. The subscription is released in onDestroy.
 */
package com.selrifen.www.selflearning.module.fragment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.util.DensityUtils
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

class EditDialogFragment : DialogFragment() {

    private var title = ""
    private var content = ""
    private var disposable: Disposable? = null
    /**
     * Gets the edited text on each confirm; the default returns true, so without setClickListener
     * a confirm simply closes the dialog.
     */
    private var onNext: (String) -> Boolean = { true }
    private var onError: (Throwable) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        arguments?.let {
            title = it.getString("title")
            content = it.getString("content")
        }

        val view = inflater.inflate(R.layout.layout_edit_dialog, container, false)

        val mTvTitle = view.findViewById<TextView>(R.id.tv_edit_dialog_title)
        mTvTitle.text = title  //设置标题

        val mEtContent = view.findViewById<EditText>(R.id.et_edit_dialog)
        mEtContent?.setText(content, TextView.BufferType.EDITABLE)
        // Puts the cursor after the last character, e.g. at index 5 for "hello".
        mEtContent?.setSelection(content.length) //设置初始文本。

        val mTvConfirm = view.findViewById<TextView>(R.id.tv_edit_dialog_confirm)
        val mTvCancel = view.findViewById<TextView>(R.id.tv_edit_dialog_cancel)

        // Confirm clicks emit the edited text until the cancel button is clicked
        val input = RxView.clicks(mTvConfirm)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .map {
                // The field is read at click time, so the emitted text is whatever the user has
                // typed by then.
                mEtContent?.text.toString()
            }

        // throttleFirst keeps only the first click in each 500 ms window; the mapped value is not
        // used, because this stream only serves as the takeUntil trigger.
        val cancel = RxView.clicks(mTvCancel)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .map {
                content
            }.doOnNext { dismiss() }

        // takeUntil is what subscribes to cancel, so the dismiss in doOnNext runs through this
        // chain, and confirm clicks after a cancel no longer reach onNext.
        disposable = input.takeUntil(cancel).subscribe {
            val action = onNext(it)
            if (action) {
                dismiss()
            }
        }

        val drawable = GradientDrawable()
        drawable.setColor(Color.WHITE)
        drawable.cornerRadius = DensityUtils.dpToPxFloat(context, 10f)
        view.findViewById<View>(R.id.layout_edit_dialog).background = drawable

        // Posting delays the keyboard request until the field is attached and laid out.
        mEtContent.post {
            DensityUtils.showSoftInput(mEtContent, true)
        }


        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    fun setClickListener(onConfirm: (String) -> Boolean) {
        onNext = onConfirm
    }

}
