/*
 * Shows a profile card built entirely from intent extras. The type extra picks teacher or student
 * styling: the status bar color, title, background and default avatar, plus whether the class row
 * shows. Name, sex and school fill the shared fields for any type.
 */
package com.selrifen.www.selflearning.module

import android.graphics.Color
import android.text.TextUtils
import android.view.View

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader

import kotlinx.android.synthetic.main.activity_user_card.*

class UserCardActivity : TransparentStatusBarActivity() {
    override fun setContentResId(): Int {
        return R.layout.activity_user_card
    }

    override fun init() {
        this.hideTitleBar()
        this.setStatusBarTextDark(false)
        // getStringExtra returns null for an absent extra, so each of these values may be null.
        val type = intent.getStringExtra("type")
        val stName = intent.getStringExtra("name")
        val stSex = intent.getStringExtra("sex")
        val stClass = intent.getStringExtra("class")
        val stSchool = intent.getStringExtra("school")
        val stAvatar = intent.getStringExtra("avatar")

        // TextUtils.equals is null-safe, so a null or unknown type skips both branches and leaves
        // the layout's own title, background and avatar.
        if (TextUtils.equals(type, "teacher")) {
            this.setStatusBarColor(Color.parseColor("#FFA801"))
            tv_user_card_title.text = "教师名片"
            iv_user_card_bg.setImageResource(R.mipmap.bg_teacher_card)
            // Teachers have no class, so the class row is removed rather than left empty.
            item_view_user_card_class.visibility = View.GONE
            ImageLoader.loadTransformed(this, DensityUtils.getImageUrl(stAvatar), iv_user_card_avatar, R.mipmap.ic_avatar_default_teacher)
        } else if (TextUtils.equals(type, "student")) {
            this.setStatusBarColor(Color.parseColor("#579EF0"))
            tv_user_card_title.text = "学生名片"
            iv_user_card_bg.setImageResource(R.mipmap.bg_student_card)
            item_view_user_card_class.setContent(stClass)
            ImageLoader.loadTransformed(this, DensityUtils.getImageUrl(stAvatar), iv_user_card_avatar, R.mipmap.ic_avatar_default_student)
        }

        tv_user_card_name.text = stName
        item_view_user_card_sex.setContent(stSex)
        item_view_user_card_school.setContent(stSchool)

        // The back icon simply closes the card.
        iv_user_card_back.setOnClickListener {
            this.finish()
        }
    }
}
