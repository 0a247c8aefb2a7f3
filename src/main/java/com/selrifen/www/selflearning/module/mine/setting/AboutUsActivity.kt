/*
 * Shows a static about page: the title bar gets a title and a back action that finishes the
 * activity, the description text is filled in, the installed version name is shown, and the
 * launcher icon is loaded through Glide with rounded corners.
 */
package com.selrifen.www.selflearning.module.mine.setting

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.util.DensityUtils
import kotlinx.android.synthetic.main.activity_about_us.*

class AboutUsActivity : TransparentStatusBarActivity() {
    override fun setContentResId():Int {
        return R.layout.activity_about_us
    }

    override fun init(){
        title_bar.setTitle("关于我们")
        title_bar.setLeftBack { finish() }
        title_bar.applyDefaultStyle()

        tv_about_us_content.text = "    AWay学习，是AI自适应学习系统的学生终端。AWay学习致力于为每一位学生定制精准高效的个性化学习路径，让学习更有效。"
        // versionName is read from this app's own installed package info, so the label follows the
        // build instead of a fixed string.
        tv_about_us_version_name.text = "AWay学习 ${packageManager.getPackageInfo(packageName, 0).versionName}"

        val roundedCorners = RoundedCorners(DensityUtils.dp2px(this, 13f))
        val options = RequestOptions.bitmapTransform(roundedCorners)
        Glide.with(iv_about_us_icon)
            .load(R.mipmap.icon_launcher)
            .apply(options)
            .into(iv_about_us_icon)
    }

}
