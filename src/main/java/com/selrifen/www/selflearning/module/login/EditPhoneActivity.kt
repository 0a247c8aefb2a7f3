/*
 * A phone-number editing screen that verifies the number with an SMS code and, once the server
 * accepts the code, returns the number to the caller. The number field is prefilled from the
 * "phone" extra. The code button checks the number, calls sendSms, and after it succeeds runs a
 * countdown that keeps the button disabled. The title-bar confirm action checks the number and
 * code, calls checkSms, and on success sets RESULT_OK with the number and finishes. Every request
 * and timer subscription is added to compositeDisposable.
 */
package com.selrifen.www.selflearning.module.login

import android.app.Activity
import android.content.Intent
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_edit_phone.*
import java.util.concurrent.TimeUnit

class EditPhoneActivity : TransparentStatusBarActivity() {
    /**
     * Countdown length in seconds. The code button counts down from this value to 0 before it
     * becomes usable again.
     */
    private val countdownSeconds = 60L

    override fun setContentResId() = R.layout.activity_edit_phone

    override fun init() {
        title_bar.setTitle("手机号")
        title_bar.setLeftBack { finish() }
        title_bar.setRightTextColor(resources.getColor(R.color.font_green))

        val phoneNumber = intent.getStringExtra("phone")
        if (!phoneNumber.isNullOrEmpty()) {
            et_edit_phone.setText(phoneNumber)
            // Puts the cursor after the prefilled digits. The fallback of 0 is never used, because
            // the surrounding check rules out null.
            et_edit_phone.setSelection(phoneNumber?.length ?: 0)
        }


        // The checks run in this order: empty number, number format, then empty code. The first
        // one that fails shows an alert and returns, so no request is sent.
        compositeDisposable += title_bar.rightTextClicks("确定").subscribe({
            val mobile = et_edit_phone.text.toString()
            if (mobile.isEmpty()) {
                alert("手机号不能为空")
                return@subscribe
            }

            if (!DensityUtils.isMobileNumber(mobile)) {
                alert("请输入正确的手机号")
                return@subscribe
            }

            if (et_edit_phone_verify_code.text.toString().isEmpty()) {
                alert("请输入验证码")
                return@subscribe
            }
            showLoading("验证中", false)
            val params = HashMap<String, String>()
            params["mobile"] = mobile
            params["code"] = et_edit_phone_verify_code.text.toString()
            compositeDisposable += HttpService.createService(UserApi::class.java).checkSms(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { hideLoading() }
                .doOnComplete { hideLoading() }
                .subscribe({
                    // The result uses the key "phoneNumber", which differs from the incoming
                    // "phone" key, so the caller must read this name.
                    val intent = Intent()
                    intent.putExtra("phoneNumber", mobile)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }, onError)
        }, {})

        tv_edit_phone_get_verify_code.setOnClickListener {
            val mobile = et_edit_phone.text.toString()
            when {
                mobile.isEmpty() -> alert("手机号不能为空")
                DensityUtils.isMobileNumber(mobile) -> {
                    // Disabling the button stops repeat sendSms requests. It is enabled again on a
                    // request error or when the countdown completes.
                    tv_edit_phone_get_verify_code.isClickable = false
                    showLoading(false)
                    val params = HashMap<String, String>()
                    params["mobile"] = mobile
                    compositeDisposable += HttpService.createService(UserApi::class.java).sendSms(params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError {
                            hideLoading()
                            tv_edit_phone_get_verify_code.isClickable = true
                        }
                        .doOnComplete { hideLoading() }
                        .subscribe({
                            // The first tick comes after 200 ms, then one per second. take(61)
                            // emits 0..60, so the label reads 60 down to 0. Completion then
                            // restores the label and clickability.
                            compositeDisposable += Observable.interval(
                                200,
                                1000,
                                TimeUnit.MILLISECONDS
                            )
                                .take(countdownSeconds + 1)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    tv_edit_phone_get_verify_code.text = "${countdownSeconds - it}"
                                }, {}, {
                                    tv_edit_phone_get_verify_code.text = "获取验证码"
                                    tv_edit_phone_get_verify_code.isClickable = true
                                })
                            // After a code is sent, focus moves to the code field so the user can
                            // type it straight away.
                            DensityUtils.setEditFocus(et_edit_phone_verify_code, true)
                        }, onError)
                }
                else -> alert("请输入正确的手机号")
            }
        }
    }
}
