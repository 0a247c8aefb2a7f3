package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Umeng common's UMConfigure (the served com.umeng.umsdk:common jar has class files
 * without stack map frames, which this JVM refuses to load under Robolectric): records the app key
 * and channel the app starts the analytics with. MobclickAgent keeps nothing before this is called.
 */
public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final String TAG = "UMConfigure";

    private static volatile String appKey;
    private static volatile String channel;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        Log.i(TAG, "analytics started for app key " + appKey + ", channel " + channel + ", device type " + deviceType);
    }

    public static boolean isInit() {
        return appKey != null;
    }

    public static String getChannel() {
        return channel;
    }
}
