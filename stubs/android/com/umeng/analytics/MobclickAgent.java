package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng analytics' MobclickAgent (the served jar cannot be loaded on this JVM, see
 * UMConfigure): a local analytics log. Once UMConfigure.init has run, it logs how long each page
 * was shown (onPageStart to onPageEnd) and the errors reported to it; before that it keeps nothing.
 */
public class MobclickAgent {
    public enum PageMode {AUTO, MANUAL}

    private static final String TAG = "MobclickAgent";
    private static final Map<String, Long> PAGE_STARTS = new HashMap<>();
    private static volatile PageMode pageMode = PageMode.AUTO;

    public static void setPageCollectionMode(PageMode mode) {
        pageMode = mode;
    }

    public static void onPageStart(String page) {
        if (!UMConfigure.isInit()) {
            return;
        }
        synchronized (PAGE_STARTS) {
            PAGE_STARTS.put(page, SystemClock.elapsedRealtime());
        }
    }

    public static void onPageEnd(String page) {
        Long start;
        synchronized (PAGE_STARTS) {
            start = PAGE_STARTS.remove(page);
        }
        if (start != null) {
            Log.i(TAG, "page " + page + " shown " + (SystemClock.elapsedRealtime() - start) + " ms (" + pageMode + ", channel " + UMConfigure.getChannel() + ")");
        }
    }

    public static void reportError(Context context, Throwable error) {
        if (UMConfigure.isInit()) {
            Log.e(TAG, "error reported (channel " + UMConfigure.getChannel() + ")", error);
        }
    }
}
