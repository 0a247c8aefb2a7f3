/*
 * Chooses between the X5-based and the standard web screens by Android version. Below API 23 (M)
 * it uses WebX5Activity and WebX5Fragment; from API 23 on it uses WebActivity and WebFragment.
 * openPage passes the address and title as the "url" and "title" extras, so the opened activity
 * must read those keys.
 */
package com.selrifen.www.selflearning.module.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils

object WebNavigator {

    fun openPage(context: Context, url: String, title: String) {
        val intent: Intent
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            intent = Intent(context, WebX5Activity::class.java)
        } else {
            intent = Intent(context, WebActivity::class.java)
        }
        intent.putExtra("url", url)
        intent.putExtra("title", title)
        context.startActivity(intent)
    }

    fun createFragment(): BaseFragment {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return WebX5Fragment()
        } else {
            return WebFragment()
        }
    }

    /** An address on the app's own server (the base address) or none yet: only such pages get the token and the "android" bridge. */
    fun isAppPage(url: String?): Boolean = url.isNullOrEmpty() ||
            Uri.parse(DensityUtils.formatUrl(url)).authority.equals(Uri.parse(HttpService.BASE_HOST).authority, true)
}
