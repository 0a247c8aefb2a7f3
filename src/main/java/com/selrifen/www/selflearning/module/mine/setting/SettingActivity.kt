/*
 * Sets up the settings screen's title bar and four entries. Three entries open other activities;
 * logging out asks for confirmation first and then swaps the whole activity stack for the login
 * screen.
 */
package com.selrifen.www.selflearning.module.mine.setting

import android.content.Intent
import com.selrifen.www.selflearning.MyApplication
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.module.login.LoginActivity
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import kotlinx.android.synthetic.main.activity_setting.*

/**
 * 设置: password, new-message notification, about, and log out.
 */
class SettingActivity : TransparentStatusBarActivity() {
    override fun setContentResId() = R.layout.activity_setting

    override fun init() {
        title_bar.setTitle("设置")
        title_bar.setLeftBack { finish() }

        item_view_setting_password.setOnClickListener {
            startActivity(Intent(this, EditPasswordActivity::class.java))
        }
        item_view_setting_notification.setOnClickListener {
            startActivity(Intent(this, NotificationSettingActivity::class.java))
        }
        item_view_setting_about.setOnClickListener {
            startActivity(Intent(this, AboutUsActivity::class.java))
        }
        tv_setting_logout.setOnClickListener {
            // The first lambda belongs to "取消" and does nothing; the second, for "退出登录", does the
            // reset.
            UiHelper.showConfirmDialogDefaultColors(supportFragmentManager, "提示", "确定要退出登录吗?", "",
                    "取消", "退出登录", {}, {
                // Same reset as an expired token: the token is dropped and only the login screen
                // stays.
                PreferenceStore.getInstance().putString("token", "")
                // If mApplication is null the closing is skipped, but the login screen still
                // starts.
                MyApplication.mApplication?.closeAllActivity()
                // Started after closeAllActivity, so the new login screen is not among the
                // activities it closes.
                startActivity(Intent(this, LoginActivity::class.java))
            })
        }
    }
}
