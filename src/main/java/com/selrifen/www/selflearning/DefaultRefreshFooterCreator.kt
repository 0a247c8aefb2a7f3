/*
 * Supplies SmartRefreshLayout's app-wide default footer, building a new ClassicsFooter with a
 * drawable size of 20 on each call; MyApplication's companion object registers it.
 */
package com.selrifen.www.selflearning

import android.content.Context
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.footer.ClassicsFooter

//设置全局的Footer构建器
internal object DefaultRefreshFooterCreator : com.scwang.smart.refresh.layout.listener.DefaultRefreshFooterCreator {
  override fun createRefreshFooter(context: Context, layout: RefreshLayout): ClassicsFooter {
    //指定为经典Footer，默认是 BallPulseFooter
    return ClassicsFooter(context).setDrawableSize(20f)
  }
}
