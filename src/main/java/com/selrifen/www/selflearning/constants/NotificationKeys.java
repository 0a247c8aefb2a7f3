package com.selrifen.www.selflearning.constants;

/**
 * KEY键值
 */

public interface NotificationKeys {

    /**
     * 键：是否接收通知
     */
    String RECEIVE_NOTIFICATION_KEY = "receive_notification";

    /**
     * 键：是否有声音
     */
    String NOTIFICATION_VOICE_KEY = "notification_voice";

    /**
     * 键：是否震动
     */
    String NOTIFICATION_VIBRATION_KEY = "notification_vibration";
}
