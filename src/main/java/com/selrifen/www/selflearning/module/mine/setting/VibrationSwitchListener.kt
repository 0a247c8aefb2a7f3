/*
 * A switch listener that stores the vibration flag and sets the push agent's vibration option,
 * passing 1 when the switch is on and 2 when it is off.
 */
package com.selrifen.www.selflearning.module.mine.setting

import android.widget.CompoundButton
import com.umeng.message.PushAgent
import com.selrifen.www.selflearning.util.PreferenceStore

internal class VibrationSwitchListener(private val ps: PreferenceStore, private val mPushAgent: PushAgent)
    : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        ps.putBoolean("notification_vibration", isChecked)
        mPushAgent.setNotificationPlayVibrate(if (isChecked) 1 else 2)
    }
}
