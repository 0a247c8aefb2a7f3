/*
 * Turns a KeyboardView into a custom keyboard for one EditText. init loads the key layout,
 * switches the field to password input and installs a listener that edits the text at the cursor.
 * Showing and hiding act on keyboardParentView when it is given, otherwise on keyboardView itself.
 * The done key hides the keyboard through the stored runnable after a short delay.
 */
package com.selrifen.www.selflearning.util

import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.text.InputType
import android.view.View
import android.widget.EditText
import com.selrifen.www.selflearning.R

class KeyBoardHelper(private val keyboardParentView: View?, private val keyboardView: KeyboardView, private val editText: EditText) {
    /**
     * Reports the visibility of whichever view is shown and hidden: the parent when present, else
     * the keyboard.
     */
    val keyboardVisibility: Int
        get() = keyboardParentView?.visibility ?: keyboardView.visibility
    /**
     * Holds the same hide logic as hideKeyboard as a Runnable, so the done key can post it with a
     * delay.
     */
    private val runnable = Runnable {
        if (keyboardParentView != null) {
            if (keyboardParentView.visibility == View.VISIBLE) {
                keyboardParentView.visibility = View.GONE
            }
        } else {
            if (keyboardView.visibility == View.VISIBLE) {
                keyboardView.visibility = View.GONE
            }
        }

    }

    init {
        val keyboard = Keyboard(editText.context, R.xml.custom_key_board)
        //输入框的输入类型设置为密码类型
        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        //设置按键点击事件监听
        keyboardView.setOnKeyboardActionListener(object : KeyboardView.OnKeyboardActionListener {
            override fun onPress(primaryCode: Int) {

            }

            override fun onRelease(primaryCode: Int) {
            }

            // Works at selectionStart only, so any selected text is left in place and new input
            // goes before it.
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                val editable = editText.text
                //获取当前输入框光标的位置
                val start = editText.selectionStart
                // Delete removes the one character before the cursor and does nothing at position
                // 0 or on an empty field. Any other code is cast to a char and inserted, so 65
                // inserts 'A'.
                if (primaryCode == Keyboard.KEYCODE_DELETE) {
                    //如果长度大于0且光标当前处于非最初位置，则删除光标前一个字符
                    if (editable != null && editable.isNotEmpty() && start > 0)
                        editable.delete(start - 1, start)
                } else if (primaryCode == Keyboard.KEYCODE_DONE) {
                    //隐藏软键盘
                    if (runnable != null)
                        // Posts the hide 200 ms later on the keyboard view's message queue.
                        keyboardView.postDelayed(runnable, 200)
                    else if (keyboardParentView != null)
                        keyboardParentView.visibility = View.GONE
                    else
                        keyboardView.visibility = View.GONE
                } else
                //其他按键就输入它的ASCII码代表的字符
                    editable!!.insert(start, Character.toString(primaryCode.toChar()))
            }

            override fun onText(text: CharSequence) {

            }

            override fun swipeLeft() {

            }

            override fun swipeRight() {

            }

            override fun swipeDown() {

            }

            override fun swipeUp() {

            }
        })
        //为输入框指定软键盘
        keyboardView.keyboard = keyboard
        keyboardView.isEnabled = true
        // Turns off the pop-up preview of each key while it is pressed.
        keyboardView.isPreviewEnabled = false
    }

    //隐藏软键盘
    fun hideKeyboard() {
        if (keyboardParentView != null) {
            if (keyboardParentView.visibility == View.VISIBLE) {
                keyboardParentView.visibility = View.GONE
            }
        } else {
            if (keyboardView.visibility == View.VISIBLE) {
                keyboardView.visibility = View.GONE
            }
        }
    }

    /**
     * Makes the view visible only from GONE or INVISIBLE; a view that is already visible is left
     * as it is.
     */
    fun showKeyboard() {
        if (keyboardParentView != null) {
            val visibility = keyboardParentView.visibility
            if (visibility == View.GONE ||
                    visibility == View.INVISIBLE)
                keyboardParentView.visibility = View.VISIBLE
        } else {
            val visibility = keyboardView.visibility
            if (visibility == View.GONE ||
                    visibility == View.INVISIBLE)
                keyboardView.visibility = View.VISIBLE
        }
    }
}
