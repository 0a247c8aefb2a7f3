/*
 * Receives the result of the push registration started in MyApplication.onCreate; success and
 * failure are both ignored.
 */
package com.selrifen.www.selflearning

import com.umeng.message.IUmengRegisterCallback

class PushRegisterCallback internal constructor() : IUmengRegisterCallback {
  override fun onSuccess(deviceToken: String) {
  }

  override fun onFailure(code: String, message: String) {
  }
}
