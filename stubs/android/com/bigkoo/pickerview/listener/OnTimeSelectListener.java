package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/**
 * Stand-in for Android-PickerView's OnTimeSelectListener: told the date picked when the submit
 * button (v) of a TimePickerView is pressed.
 */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
