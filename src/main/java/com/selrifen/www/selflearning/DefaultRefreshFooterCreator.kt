package com.selrifen.www.selflearning

import android.content.Context
import com.scwang.smartrefresh.layout.b.a_2
import com.scwang.smartrefresh.layout.b.j
import com.scwang.smartrefresh.layout.footer.ClassicsFooter

//设置全局的Footer构建器
internal object DefaultRefreshFooterCreator : a_2 {
  /**
   * Returns a new footer on each call, so layouts never share one instance.
   */
  override fun a(context: Context, layout: j): ClassicsFooter {
    //指定为经典Footer，默认是 BallPulseFooter
    return ClassicsFooter(context).d(20f)
  }
}
