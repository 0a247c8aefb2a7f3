/*
 * Replaces the text constants of ClassicsHeader in a static initializer and creates headers with
 * last-time display turned off.
 */
package com.selrifen.www.selflearning.util;

import android.content.Context;

import com.scwang.smart.refresh.header.ClassicsHeader;

public class SmartRefreshHeaders {
    static {
        ClassicsHeader.REFRESH_HEADER_PULLING = "下拉可以刷新";
        ClassicsHeader.REFRESH_HEADER_REFRESHING = "正在刷新数据中...";
        ClassicsHeader.REFRESH_HEADER_LOADING = "正在加载";
        ClassicsHeader.REFRESH_HEADER_RELEASE = "松开立即刷新";
        ClassicsHeader.REFRESH_HEADER_FINISH = "刷新完成";
        ClassicsHeader.REFRESH_HEADER_FAILED = "刷新失败";
        ClassicsHeader.REFRESH_HEADER_SECONDARY = "释放进入二楼";
        ClassicsHeader.REFRESH_HEADER_UPDATE = "上次更新 M-d HH:mm";
    }

    public static ClassicsHeader createHeader(Context context){
        ClassicsHeader classicsHeader = new ClassicsHeader(context);
        // Turns off the last-time display on headers built here.
        classicsHeader.setEnableLastTime(false);
        return classicsHeader;
    }
}
