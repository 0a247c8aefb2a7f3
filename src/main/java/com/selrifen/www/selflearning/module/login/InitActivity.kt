/*
 * Drives the profile-completion form. init starts with a User that holds only the stored user id.
 * If that id is non-empty, it replaces this User with the repository's first result and fills the
 * name, sex and birth views from it. The sex, birth and confirm views are click streams throttled
 * to one click per 500 ms; the first two feed consumers that are given this activity, and the
 * third runs save. save checks the three fields in order, marks the user as initialised and sends
 * it, and it moves on only when the response status is 1.
 */
package com.selrifen.www.selflearning.module.login

import android.content.Intent
import android.text.TextUtils
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_init.*
import java.text.SimpleDateFormat
import java.util.concurrent.TimeUnit

/**
 * 完善资料: first login of an account that is not initialised. Name, sex and birth month are
 * filled in, saved through UserRepository.initUser, and the app goes on to the main screen.
 */
class InitActivity : TransparentStatusBarActivity() {

    /**
     * The user being filled in; the pickers (SexOptionConsumer, BirthDateConsumer) write into it.
     */
    var user: User? = null

    /**
     * Birth months are shown and sent as year-month, e.g. "2008-03".
     */
    val dateFormat = SimpleDateFormat("yyyy-MM")

    override fun setContentResId() = R.layout.activity_init

    override fun init() {
        title_bar.setTitle("完善资料")
        title_bar.setLeftBack { finish() }

        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        // A fallback, so that save still has a User when the id is empty, the lookup fails or it
        // emits nothing.
        user = User().apply { setUserId(userId) }
        // The logged-in user was cached by the login; its stored fields prefill the form.
        if (!TextUtils.isEmpty(userId)) {
            // Lookup errors go to the empty error handler, which leaves the blank form in place.
            compositeDisposable += UserRepository.getInstance(this).getUser(userId)
                    .take(1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // A null result keeps the fallback User.
                        if (it != null) {
                            user = it
                            et_init_name.setText(it.realname ?: "")
                            // Only "male" maps to 男; any other non-empty value is shown as 女.
                            if (!TextUtils.isEmpty(it.sex)) item_view_init_sex.setContent(if (it.sex == "male") "男" else "女")
                            if (!TextUtils.isEmpty(it.birthday)) item_view_init_birth.setContent(it.birthday)
                        }
                    }, {})
        }

        // throttleFirst keeps the first click in each 500 ms window, so a double tap opens only
        // one picker.
        compositeDisposable += RxView.clicks(item_view_init_sex)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(SexOptionConsumer(this))
        compositeDisposable += RxView.clicks(item_view_init_birth)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe(BirthDateConsumer(this))

        UiHelper.setRoundedColorBackground(tv_init_confirm,
                resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(this, 23f))
        compositeDisposable += RxView.clicks(tv_init_confirm)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe { save() }
    }

    private fun save() {
        val t = user ?: return
        // Only the name is copied into t here. For sex and birth month, save only checks that the
        // item views show some content.
        val name = et_init_name.text.toString().trim()
        if (TextUtils.isEmpty(name)) {
            alert("请输入姓名")
            return
        }
        if (TextUtils.isEmpty(item_view_init_sex.content)) {
            alert("请选择性别")
            return
        }
        if (TextUtils.isEmpty(item_view_init_birth.content)) {
            alert("请选择出生年月")
            return
        }
        t.realname = name
        t.isIni = "1"
        showLoading(false)
        // doOnError hides the loading view before onError handles the failure.
        compositeDisposable += UserRepository.getInstance(this).initUser(t)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideLoading() }
                .subscribe({
                    hideLoading()
                    // Any other status keeps the user on this form and shows the server's message.
                    if (it.status == 1) {
                        // The flag is cleared only after a successful save, so a failed or
                        // rejected save leaves needInit set.
                        PreferenceStore.getInstance().putBoolean("needInit", false)
                        // The login screen below is closed with this one.
                        startActivity(Intent(this, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                        finish()
                    } else {
                        alert(it.message)
                    }
                }, onError)
    }
}
