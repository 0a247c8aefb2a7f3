package com.selrifen.www.selflearning

import android.content.Context
import com.scwang.smartrefresh.layout.b.b_2
import com.scwang.smartrefresh.layout.b.j
import com.scwang.smartrefresh.layout.header.ClassicsHeader

/**
 * Installed as the global default header from MyApplication, so it applies to every refresh
 * layout.
 */
internal object DefaultRefreshHeaderCreator : b_2 {
  override fun a(context: Context, layout: j): ClassicsHeader {
    layout.a(R.color.colorPrimary, android.R.color.white)//全局设置主题颜色
    return ClassicsHeader(context).b(false)//指定为经典Header，默认是 贝塞尔雷达Header
  }
}
