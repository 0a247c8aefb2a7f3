/*
 * Shows three push notification switches for receiving, sound and vibration. Each switch starts
 * from its PreferenceStore flag, which defaults to true when unset.
 */
package com.selrifen.www.selflearning.module.mine.setting

import com.umeng.message.PushAgent
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.util.PreferenceStore
import kotlinx.android.synthetic.main.activity_message_setting.*

class NotificationSettingActivity : TransparentStatusBarActivity() {
    override fun setContentResId() = R.layout.activity_message_setting

    override fun init() {

        val ps = PreferenceStore.getInstance()
        // The same PreferenceStore and PushAgent instances are shared by all three listeners.
        val mPushAgent = PushAgent.getInstance(this)

        title_bar.setTitle("新消息提醒")

        // setSwitchCheck is called before setSwitchListener, so restoring the stored state here
        // cannot trigger a listener, rewrite the preference or call the push agent.
        val receiveNotification = ps.getBoolean("receive_notification", true)
        item_view_message_setting_receive.setSwitchCheck(receiveNotification)
        item_view_message_setting_receive.setSwitchListener(ReceiveSwitchListener(ps, mPushAgent))

        val notificationVoice = ps.getBoolean("notification_voice", true)
        item_view_message_setting_voice.setSwitchCheck(notificationVoice)
        item_view_message_setting_voice.setSwitchListener(VoiceSwitchListener(ps, mPushAgent))

        val notificationVibration = ps.getBoolean("notification_vibration", true)
        item_view_message_setting_vibration.setSwitchCheck(notificationVibration)
        item_view_message_setting_vibration.setSwitchListener(VibrationSwitchListener(ps, mPushAgent))
    }
}
