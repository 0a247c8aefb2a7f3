/*
 * Runs the login screen. It pre-fills the account field from the user cached under "currentUser",
 * checks both fields, and submits the credentials through LoginViewModel. On success it stores the
 * current class and the "needInit" flag, then opens MainActivity or InitActivity. Each Rx
 * subscription is added to compositeDisposable. The password field is driven by a custom key pad
 * instead of the system keyboard.
 */
package com.selrifen.www.selflearning.module.login

import android.content.Intent
import android.graphics.Color
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.module.main.MainActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.KeyBoardHelper
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.viewmodel.LoginViewModel
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory
import com.selrifen.www.selflearning.viewmodel.factory.LoginViewModelFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*
import java.util.concurrent.TimeUnit

class LoginActivity : TransparentStatusBarActivity() {
    /**
     * Created at the end of init; it is nullable, so the focus and click callbacks reach it
     * through safe calls.
     */
    private var keyboardHelper: KeyBoardHelper? = null
    override fun init() {
        hideTitleBar()
        hideStatusBar()
        //状态栏文字深色显示，黑色
        setStatusBarTextDark(true)
        // Marks the class data for refresh each time the screen is set up; a successful login then
        // writes the current class through updateCurrentClass.
        UserClassRepository.getInstance().needRefresh()
        // The login subscriber below captures this view model, so each accepted click reuses the
        // same instance.
        val loginUserViewModel = ViewModelProvider(this, LoginViewModelFactory(UserRepository.getInstance(this))).get(LoginViewModel::class.java)

        val userAccount = PreferenceStore.getInstance().getStringOrNull("currentUser")

        // TextUtils.isEmpty treats both null and "" as empty, so the lookup runs only for a stored
        // non-empty account; the !! below depends on this check.
        if (!TextUtils.isEmpty(userAccount)) {
            val userCardViewModel = ViewModelProvider(this, UserViewModelFactory(
                    UserRepository.getInstance(this)
            )).get(UserViewModel::class.java)

            // Prefill the login name from the last signed-in user if the field is still empty
            val userDisposable = userCardViewModel.getCachedUser(userAccount!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe( Consumer<User> { user ->
                        if (et_login_name.text.isEmpty()) {
                            // A non-empty mobile number wins over loginName; with mobile "" the
                            // login name is used. setSelection puts the cursor at the end of the
                            // text, and lookup errors are swallowed by the empty consumer.
                            if (!TextUtils.isEmpty(user.mobile)) {
                                et_login_name.setText(user.mobile)
                                et_login_name.setSelection(user.mobile.length)
                            } else {
                                et_login_name.setText(user.loginName)
                                et_login_name.setSelection(user.loginName.length)
                            }
                        }
                    }, Consumer<Throwable> {})
            compositeDisposable += userDisposable
        }

        // Both input containers get the same translucent ripple with a 25dp radius converted to
        // pixels; the button below uses 23dp.
        UiHelper.setRippleBackground(constraint_layout_login_name,
                Color.parseColor("#33CCCCCC"), DensityUtils.dpToPxFloat(this, 25f), false)

        UiHelper.setRippleBackground(constraint_layout_login_password,
                Color.parseColor("#33CCCCCC"), DensityUtils.dpToPxFloat(this, 25f), false)

        UiHelper.setRoundedColorBackground(tv_login_button,
                resources.getColor(R.color.button_green), DensityUtils.dpToPxFloat(this, 23f))

        // throttleLast emits only the last tap of each 500ms window, so a burst of taps gives one
        // login attempt when the window closes. It emits off the main thread, which is why
        // observeOn comes before the filter reads views and shows alerts.
        val loginButtonClickDisposable = RxView.clicks(tv_login_button)
                .throttleLast( 500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter( Predicate<Any> {
                    // The name is checked first, so when both fields are empty only the "username
                    // cannot be empty" message appears. A false result drops the click before any
                    // loading indicator is shown.
                    if (TextUtils.isEmpty(et_login_name.text)) {
                        alert("用户名不能为空")
                        return@Predicate false
                    } else if (TextUtils.isEmpty(et_login_password.text)) {
                        alert("密码不能为空")
                        return@Predicate false
                    }
                    return@Predicate true
                })
                .doOnNext( Consumer<Any> { showLoading(false) })
                .subscribe( Consumer<Any> {
                    // Loading was shown in doOnNext, and it is hidden on either completion or
                    // error. Each accepted click starts a separate request whose disposable is
                    // also tracked.
                    val loginDisposable = loginUserViewModel.login(et_login_name.text.toString(),
                            et_login_password.text.toString()).observeOn(AndroidSchedulers.mainThread())
                            .doOnError( Consumer<Throwable> { hideLoading() })
                            .doOnComplete( Action {
                                hideLoading()
                            })
                            .subscribe( { response ->
                                if (response.status == 1 && response.data != null) {
                                    // A response counts as success only with status 1 and non-null
                                    // data. A missing alUser, classId or className is stored as
                                    // "".
                                    UserClassRepository.getInstance().updateCurrentClass(
                                            response.data.alUser?.classId ?: "",
                                            response.data.alUser?.className ?: ""
                                    )

                                    // isIni true clears needInit, opens MainActivity and finishes
                                    // this screen. Otherwise needInit is set to true and
                                    // InitActivity opens, while this activity stays on the back
                                    // stack.
                                    if (response.data.isIni) {
                                        PreferenceStore.getInstance().putBoolean("needInit", false)
                                        startActivity(Intent(this, MainActivity::class.java))
                                        finish()
                                    } else {
                                        PreferenceStore.getInstance().putBoolean("needInit", true)
                                        startActivity(Intent(this, InitActivity::class.java))
                                    }
                                } else {
                                    // Any other status, or missing data, shows the server's
                                    // message and leaves the user on this screen.
                                    alert(response.message)
                                }
                            }, onError)
                    compositeDisposable += loginDisposable

                }, Consumer<Throwable> {})
        compositeDisposable += loginButtonClickDisposable

        // Opens ForgetPasswordActivity at most once per 500ms window, using the last tap in that
        // window.
        val forgetDisposable = RxView.clicks(tv_login_forget_password)
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .subscribe( Consumer<Any> {
                    startActivity(Intent(this, ForgetPasswordActivity::class.java))
                })
        compositeDisposable += forgetDisposable

        // A local flag captured by the toggle lambda; false means the password is masked, which is
        // the starting state.
        var isShowPassword = false

        // throttleFirst acts on the first tap at once and ignores further taps for 500ms, so a
        // double tap cannot toggle twice.
        val showDisposable = RxView.clicks(iv_login_show_password)
                .throttleFirst( 500, TimeUnit.MILLISECONDS)
                .subscribe(Consumer<Any> {
                    if (isShowPassword) {
                        isShowPassword = false
                        iv_login_show_password.setImageResource(R.mipmap.ic_hide_password)
                        // PasswordTransformationMethod masks the characters, while
                        // HideReturnsTransformationMethod below shows them as plain text.
                        et_login_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    } else {
                        isShowPassword = true
                        iv_login_show_password.setImageResource(R.mipmap.ic_show_password)
                        et_login_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    }
                })
        compositeDisposable += showDisposable

        // Shows the clear icon while the field has text and hides it when the field is empty.
        // INVISIBLE keeps the icon's layout space, so the field does not shift. For example,
        // typing "a" gives length 1 and VISIBLE, and deleting back to "" gives INVISIBLE.
        et_login_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // A null Editable fails this check; the next check counts it as length 0, so the
                // icon is left as it is.
                if (s?.toString()?.length == 0) {
                    if (iv_login_delete_text.visibility == View.VISIBLE) {
                        iv_login_delete_text.visibility = View.INVISIBLE
                        return
                    }
                }

                if ((s?.toString()?.length ?: 0) > 0) {
                    if (iv_login_delete_text.visibility != View.VISIBLE) {
                        iv_login_delete_text.visibility = View.VISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // Mirrors the name watcher for the password field and its own clear icon.
        et_login_password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s?.toString()?.length == 0) {
                    if (iv_login_delete_password.visibility == View.VISIBLE) {
                        iv_login_delete_password.visibility = View.INVISIBLE
                        return
                    }
                }

                if ((s?.toString()?.length ?: 0) > 0) {
                    if (iv_login_delete_password.visibility != View.VISIBLE) {
                        iv_login_delete_password.visibility = View.VISIBLE
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Clearing with setText("") triggers the matching watcher, which then hides this icon.
        iv_login_delete_text.setOnClickListener {
            et_login_name.setText("")
        }
        iv_login_delete_password.setOnClickListener {
            et_login_password.setText("")
        }

        // The password is typed on the app's own key pad, shown while the password field has focus.
        keyboardHelper = KeyBoardHelper(null, keyboard_view_login, et_login_password)
        // Gaining focus shows the custom key pad and losing focus hides it.
        et_login_password.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) keyboardHelper?.showKeyboard() else keyboardHelper?.hideKeyboard() }
        // Tapping a field that already has focus fires no focus change, so a click also shows the
        // key pad.
        et_login_password.setOnClickListener { keyboardHelper?.showKeyboard() }
    }

    /**
     * Supplies activity_login as the content layout; the synthetic view references used in init
     * resolve against this layout.
     */
    override fun setContentResId(): Int {
        return  R.layout.activity_login
    }
}
