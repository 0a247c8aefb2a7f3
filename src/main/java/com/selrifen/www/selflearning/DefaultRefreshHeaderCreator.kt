/*
 * Supplies SmartRefreshLayout's app-wide default header: each call sets the calling layout's
 * primary colours to the app primary colour on white, then returns a new ClassicsHeader that hides
 * the last-refresh time.
 */
package com.selrifen.www.selflearning

import android.content.Context
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.header.ClassicsHeader

internal object DefaultRefreshHeaderCreator : com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator {
  override fun createRefreshHeader(context: Context, layout: RefreshLayout): ClassicsHeader {
    layout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white)//全局设置主题颜色
    return ClassicsHeader(context).setEnableLastTime(false)//指定为经典Header，默认是 贝塞尔雷达Header
  }
}
