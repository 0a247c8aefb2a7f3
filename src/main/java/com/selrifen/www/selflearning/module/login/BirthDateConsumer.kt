/*
 * Reacts to any event by opening a year-month picker for InitActivity's birth-date item. The
 * picker's starting month comes from the item's text, or a default when it is empty. On a pick,
 * the formatted date is written back to both the item and the activity's user.
 */
package com.selrifen.www.selflearning.module.login

import android.os.Bundle
import android.text.TextUtils
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.module.fragment.YearMonthPickerFragment
import com.selrifen.www.selflearning.view.ItemView
import io.reactivex.functions.Consumer
import java.util.Calendar
import java.util.Date

class BirthDateConsumer(private val activity: InitActivity) : Consumer<Any> {

    override fun accept(t: Any) {
        val current = if (TextUtils.isEmpty(activity.findViewById<ItemView>(R.id.item_view_init_birth).content)) {
            // With no text yet, the default is January twelve years back: run in March of year Y,
            // it gives January of Y-12, keeping the current day of month and time.
            val calendar = Calendar.getInstance()//未填写时默认选中当前日期往前推12年的一月
            calendar.time = Date()
            calendar.add(Calendar.YEAR,-12)
            calendar.set(Calendar.MONTH, 0)
            calendar.timeInMillis
        } else {
            activity.dateFormat.parse(activity.findViewById<ItemView>(R.id.item_view_init_birth).content.toString()).time
        }

        // The picker's range runs from 2000-01 up to the moment the event fires.
        val earliest = activity.dateFormat.parse("2000-01").time
        val latest = System.currentTimeMillis()
        val args = Bundle()
        args.putLong("currentTime", current)
        args.putLong("latestTime", latest)
        args.putLong("earliestTime", earliest)
        val picker = YearMonthPickerFragment()
        picker.arguments = args
        picker.setSelectListener { selected ->
            val birthday = activity.dateFormat.format(Date(selected))
            activity.findViewById<ItemView>(R.id.item_view_init_birth).content = birthday
            // The user update is skipped when activity.user is null, but the item still shows the
            // pick.
            activity.user?.birthday = birthday
        }
        picker.show(activity.supportFragmentManager, "dialog")
    }
}
