package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Umeng push's PushAgent (the served push aar cannot be loaded on this JVM, see
 * UMConfigure): keeps the notification settings and the count of app starts in the app's
 * preferences. No push service can be reached from here, so register() reports that to its
 * callback's onFailure.
 */
public class PushAgent {
    private final SharedPreferences prefs;

    private PushAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
    }

    /** Agents share their state through the preferences, so each call may hand out a new one. */
    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onFailure("-1", "no push service is reachable");
    }

    public void onAppStart() {
        prefs.edit().putInt("app_starts", prefs.getInt("app_starts", 0) + 1).apply();
    }

    /** Whether notifications are shown while the app is in the foreground (the SDK's own spelling). */
    public void setNotificaitonOnForeground(boolean show) {
        prefs.edit().putBoolean("notification_on_foreground", show).apply();
    }

    /** 1: play a sound for a notification, 2: stay silent. */
    public void setNotificationPlaySound(int mode) {
        prefs.edit().putInt("notification_sound", mode).apply();
    }

    /** 1: vibrate for a notification, 2: don't. */
    public void setNotificationPlayVibrate(int mode) {
        prefs.edit().putInt("notification_vibrate", mode).apply();
    }
}
