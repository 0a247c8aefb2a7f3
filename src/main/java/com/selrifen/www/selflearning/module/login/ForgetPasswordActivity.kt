/*
 * Drives a password-reset screen: one button requests an SMS code for the entered phone number,
 * and a submit button sends the phone number, the code and an encrypted new password to the reset
 * endpoint. Both buttons check their input in a fixed order and stop at the first failure with an
 * alert. Every Rx subscription, including the countdown shown on the code button after the SMS
 * request succeeds, is added to compositeDisposable. The code button stays disabled from the
 * moment the request starts until the request fails or the countdown ends.
 */
package com.selrifen.www.selflearning.module.login

import android.text.TextUtils
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forget_password.*
import java.util.concurrent.TimeUnit

class ForgetPasswordActivity : TransparentStatusBarActivity() {

    override fun setContentResId(): Int = R.layout.activity_forget_password

    override fun init() {
        title_bar.setLeftBack(View.OnClickListener { finish() })
        title_bar.applyDefaultStyle()
        title_bar.setTitle("找回密码")
        UiHelper.setRippleBackground(tv_set_password_submit, resources.getColor(R.color.button_green),
                DensityUtils.dip2px(this, 23f), true)
        // throttleFirst passes the first tap and drops any further taps within the next 500 ms, so
        // a double tap does not send two reset requests.
        compositeDisposable += RxView.clicks(tv_set_password_submit)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    var phone = et_set_password_phone.text.toString()
                    if (TextUtils.isEmpty(phone)) {
                        alert("请填写手机号码")
                        return@subscribe
                    }
                    if (!DensityUtils.isMobileNumber(phone)) {
                        alert("请填写正确的手机号码")
                        return@subscribe
                    }
                    val code = et_set_password_verify_code.text.toString()
                    if (TextUtils.isEmpty(code)) {
                        alert("请填写验证码")
                        return@subscribe
                    }
                    val newPassword = et_set_password_new.text.toString()
                    if (TextUtils.isEmpty(newPassword)) {
                        alert("请输入密码")
                        return@subscribe
                    }
                    val confirmPassword = et_set_password_confirm.text.toString()
                    if (TextUtils.isEmpty(confirmPassword)) {
                        alert("请输入密码")
                        return@subscribe
                    }
                    // The format is checked only after both fields are non-empty, and the match is
                    // checked last, so two different invalid passwords report the format error
                    // rather than the mismatch.
                    if (!DensityUtils.isValidPassword(newPassword)) {
                        alert("请输入6-16位数字与字母组合的密码")
                        return@subscribe
                    }
                    if (!TextUtils.equals(newPassword, confirmPassword)) {
                        alert("两次输入的密码不一致")
                        return@subscribe
                    }
                    var params = hashMapOf<String, String>()
                    // The server gets the hex form of the encrypted password, not the typed text.
                    params["password"] = DensityUtils.toHexString(DensityUtils.encrypt(newPassword, "PASSWORD_KEY_16B"))
                    params["code"] = code
                    params["mobile"] = phone
                    compositeDisposable += HttpService.createService(UserApi::class.java)
                            .resetPassword(params)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({
                                // This runs only after the reset call succeeds, and it stores the
                                // plain newPassword rather than the encrypted value sent to the
                                // server.
                                PreferenceStore.getInstance().putString("password", newPassword)
                                alert("修改成功")
                                finish()
                            }, onError)
                }, {})
        tv_set_password_get_verify_code.setOnClickListener {
            var phone = et_set_password_phone.text.toString()
            if (TextUtils.isEmpty(phone)) {
                alert("手机号不能为空")
                return@setOnClickListener
            }
            if (!DensityUtils.isMobileNumber(phone)) {
                alert("请输入正确的手机号")
                return@setOnClickListener
            }
            // The button is disabled before the request starts. The doOnError path enables it
            // again, while on success it stays disabled until the countdown completes.
            tv_set_password_get_verify_code.isClickable = false
            showLoading(false)
            val params = hashMapOf<String, String?>()
            params["mobile"] = phone
            compositeDisposable += HttpService.createService(UserApi::class.java)
                    .sendSmsCheckMobile(params)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError { hideLoading(); tv_set_password_get_verify_code.isClickable = true }
                    .doOnComplete { hideLoading() }
                    .subscribe({
                        // The first tick comes after 200 ms and then one every second.
                        // take(duration + 1) yields 0 through 60, so the label counts down from 60
                        // to 0, and the completion callback then restores the text and
                        // clickability.
                        compositeDisposable += Observable.interval(200, 1000, TimeUnit.MILLISECONDS)
                                .take(duration + 1)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    tv_set_password_get_verify_code.text = (duration - it).toString()
                                }, {}, {
                                    tv_set_password_get_verify_code.text = "获取验证码"
                                    tv_set_password_get_verify_code.isClickable = true
                                })
                        DensityUtils.setEditFocus(et_set_password_verify_code, true)
                    }, onError)
        }

    }

    /**
     * Countdown length in seconds used by the code button.
     */
    private val duration = 60L // 秒

}
