/*
 * Lets the user change their password. A throttled tap on the confirm button checks the three
 * input fields in a fixed order, then sends the old and new passwords to UserApi.editPassword. Any
 * failed check shows an alert and stops before a request is made. On success the new password is
 * stored in PreferenceStore, a success alert is shown and the screen closes after 500 ms, while
 * errors hide the loader and go to onError through ErrorConsumer.
 */
package com.selrifen.www.selflearning.module.mine.setting

import android.text.TextUtils
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.activity_edit_password.*
import java.util.HashMap
import java.util.concurrent.TimeUnit

class EditPasswordActivity : TransparentStatusBarActivity() {
    override fun setContentResId() = R.layout.activity_edit_password

    override fun init() {

        title_bar.setTitle("修改密码")
        title_bar.setLeftBack { finish() }

        UiHelper.setRippleBackground(tv_edit_password_confirm,
                resources.getColor(R.color.button_green),
                DensityUtils.dp2pxF(this, 22f), true)

        // throttleFirst passes only the first tap in each 500 ms window, so a rapid double tap
        // starts a single validation and request.
        compositeDisposable += RxView.clicks(tv_edit_password_confirm)
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val oldPwd = et_edit_password_old.text.toString()
                if (TextUtils.isEmpty(oldPwd)) {
                    alert("请输入旧密码")
                    return@subscribe
                }

                val newPwd1 = et_edit_password_new_1.text.toString()
                if (TextUtils.isEmpty(newPwd1)) {
                    alert("请输入新密码")
                    return@subscribe
                }

                val newPwd2 = et_edit_password_new_2.text.toString()
                if (TextUtils.isEmpty(newPwd2)) {
                    alert("请再次输入新密码")
                    return@subscribe
                }

                // The format check runs before the match check, so two different entries that also
                // fail isValidPassword show the format alert, not the mismatch one.
                if (!DensityUtils.isValidPassword(newPwd1)) {
                    alert("请输入6-16位数字与字母组合的密码")
                    return@subscribe
                }

                if (!TextUtils.equals(newPwd1, newPwd2)) {
                    alert("两次输入的密码不一致")
                    return@subscribe
                }

                showLoading(false)
                // Both passwords are encrypted with the shared key before they are sent
                val map = HashMap<String, String>()
                map["originalPwd"] = DensityUtils.encode(DensityUtils.encrypt(oldPwd, "YOUR_SECRET_KEY_"))
                map["newPwd"] = DensityUtils.encode(DensityUtils.encrypt(newPwd1, "YOUR_SECRET_KEY_"))
                // The loader is hidden on both paths, by doOnError on failure and by the map step
                // on success, each on the main thread.
                compositeDisposable += HttpService.createService(UserApi::class.java)
                        .editPassword(map)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError { hideLoading() }
                        .map {
                            // Stores the plaintext new password, not the encrypted form that was
                            // sent.
                            PreferenceStore.getInstance().putString("password", newPwd1)
                            hideLoading()
                            alert("修改成功")
                        }
                        .delay(500, TimeUnit.MILLISECONDS)
                        .subscribe(ConsumerWrapper {
                            // Runs only after the 500 ms delay that follows the success alert, so
                            // the alert is shown before the activity closes.
                            finish()
                        }, onError?.let { ErrorConsumer(it) })
            }
    }
}
