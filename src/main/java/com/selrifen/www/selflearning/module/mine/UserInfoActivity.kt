/*
 * Shows the signed-in user's profile and lets them edit the avatar, birthday, sex, phone and
 * email. On start it reads the user id from preferences and loads that User through the view model
 * on an io thread, then fills the rows on the main thread. Each edit changes the cached `user` in
 * place and sends the whole object to `updateUser`, so edits made before the load finishes, or
 * when no id is stored, are not sent. Phone and avatar edits return through `onActivityResult`,
 * and every subscription is added to the same `compositeDisposable`.
 */
package com.selrifen.www.selflearning.module.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.ViewModelProvider
import com.jakewharton.rxbinding2.view.RxView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.module.fragment.EditDialogFragment
import com.selrifen.www.selflearning.module.fragment.ListDialogFragment
import com.selrifen.www.selflearning.module.fragment.YearMonthPickerFragment
import com.selrifen.www.selflearning.module.login.EditPhoneActivity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.util.showCustomToast
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_user_info.*
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * 个人信息
 */
class UserInfoActivity : TransparentStatusBarActivity() {

    /**
     * Set in init; the edit handlers and onActivityResult use `!!` on it, so they rely on init
     * having run first.
     */
    private var userViewModel: UserViewModel? = null
    /**
     * The most recently loaded User. Each edit changes it in place and sends it whole; it stays
     * null until the load succeeds.
     */
    private var user: User? = null
    /**
     * Used both to parse the shown birthday and to format the picked one, so a birthday is kept
     * only to the month, e.g. "2001-09".
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM")

    /**
     * Declared inner so it can call the activity's onError; one instance serves as the error
     * consumer for every `updateUser` call.
     */
    inner class OnErrorCallback : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            onError(t)
        }
    }

    /**
     * Success consumer for `updateUser` results; it is a nested class, so it holds no reference to
     * the activity.
     */
    class OnNextCallback : Consumer<BaseResponse<Any?>> {
        override fun accept(t: BaseResponse<Any?>?) {

        }
    }

    /**
     * Each update subscription reuses this one instance, and the error callback below.
     */
    private val onNextCallback = OnNextCallback()
    private val onErrorCallback = OnErrorCallback()

    override fun init() {
        title_bar.setTitle("个人信息")
        title_bar.setLeftBack { finish() }
        // The factory receives the repository singleton for this context.
        userViewModel = ViewModelProvider(this, UserViewModelFactory(UserRepository.getInstance(this))).get(UserViewModel::class.java)

        // If no id is stored under "currentUser", or it is empty, no load starts and `user` stays
        // null.
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        if (!TextUtils.isEmpty(userId) && userViewModel != null) {
            // Loads on an io thread and delivers on the main thread, because the result is written
            // straight into views.
            val d = userViewModel!!.getUser(userId!!, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        user = result
                        // Copied into a local val so it can be smart-cast; `user` is a mutable
                        // var.
                        val t = user

                        if (t != null) {
                            ImageLoader.loadTransformed(
                                    this,
                                    DensityUtils.getImageUrl(DensityUtils.getImageUrl(t.photoPath)),
                                    iv_user_info_avatar,
                                    R.mipmap.ic_avatar_default_student
                            )
                            item_view_user_info_account.content = t.loginName
                            item_view_user_info_name.content = t.realname
                            // Any value other than "male", including null, is shown as "女".
                            item_view_user_info_sex.content = if (TextUtils.equals(t.sex, "male")) "男" else "女"
                            item_view_user_info_phone.content = t.mobile
                            item_view_user_info_email.content = t.email
                            item_view_user_info_school.content = t.schoolName
                            item_view_user_info_class.content = t.className
                            item_view_user_info_birthday.content = t.birthday
                            item_view_user_info_code.content = t.studentNo
                        }
                    }, {

                    })
            compositeDisposable += d
        }

        // Unlike the rows below, this click is not throttled.
        iv_user_info_avatar.setOnClickListener { UiHelper.showPhotoSourceChoice(this) }

        // throttleFirst passes the first tap and drops any others in the next 500 ms, so a quick
        // double tap opens one dialog, not two.
        compositeDisposable += RxView.clicks(item_view_user_info_birthday)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe({
                    // The picker starts at the current time when the row is empty. Otherwise
                    // "2001-09" parses to 1 September 2001 at 00:00 local time.
                    val currentTime = if (TextUtils.isEmpty(item_view_user_info_birthday.content)) {
                        System.currentTimeMillis()
                    } else {
                        dateFormat.parse(item_view_user_info_birthday.content.toString()).time
                    }
                    val bundle = Bundle()
                    bundle.putLong("currentTime", currentTime)
                    val fragment = YearMonthPickerFragment()
                    fragment.arguments = bundle
                    // The picker returns milliseconds, which are turned back into "yyyy-MM" before
                    // being stored on the user.
                    fragment.setSelectListener { timeInMillion ->
                        val t = user
                        if (t != null) {
                            val birthday = dateFormat.format(Date(timeInMillion))
                            t.birthday = birthday
                            compositeDisposable += userViewModel!!.updateUser(t)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(onNextCallback, onErrorCallback)
                        }
                    }
                    // All dialogs on this screen use the same tag, "dialog".
                    fragment.show(supportFragmentManager, "dialog")
                }, {

                })

        compositeDisposable += RxView.clicks(item_view_user_info_sex)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe({
                    val fragment = ListDialogFragment()
                    // The selected index is looked up in this list, so the order of the entries
                    // decides which value is sent.
                    val list = arrayListOf(
                            "男",
                            "女"
                    )
                    val bundle = Bundle()
                    bundle.putString("title", "性别")
                    // The shown value is passed as the current choice in the dialog.
                    bundle.putString("select", item_view_user_info_sex.content.toString())
                    bundle.putStringArrayList("list", list)
                    fragment.arguments = bundle
                    fragment.setOnSelectedListener {
                        val t = user
                        if (t != null) {
                            // Index 0 gives "男" and is stored as "male". Any other index is stored
                            // as "female".
                            val sex = if (TextUtils.equals(list[it], "男")) "male" else "female"
                            t.sex = sex
                            compositeDisposable += userViewModel!!.updateUser(t)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(onNextCallback, onErrorCallback)
                        }
                    }
                    fragment.show(supportFragmentManager, "dialog")
                }, {

                })

        compositeDisposable += RxView.clicks(item_view_user_info_phone)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe({
                    val intent = Intent(this@UserInfoActivity, EditPhoneActivity::class.java)
                    intent.putExtra("phone", user?.mobile ?: "")
                    // Request code 3 must match the check in onActivityResult. If there is no
                    // user, an empty string is sent as the current phone.
                    startActivityForResult(intent, 3)
                }, {

                })

        compositeDisposable += RxView.clicks(item_view_user_info_email)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe({
                    val fragment = EditDialogFragment()
                    val bundle = Bundle()
                    bundle.putString("title", "电子邮箱")
                    bundle.putString("content", item_view_user_info_email.content.toString())
                    fragment.arguments = bundle
                    fragment.show(supportFragmentManager, "dialog")
                    // After an invalid address the listener shows a toast and returns false
                    // without saving. In every other case it returns true, including when `user`
                    // is null and nothing is sent.
                    fragment.setClickListener {
                        val t = user
                        if (t != null) {
                            if (!DensityUtils.isValidEmail(it)) {
                                showCustomToast(this@UserInfoActivity, "请填写正确的邮箱")
                                return@setClickListener false
                            }
                            t.email = it
                            compositeDisposable += userViewModel!!.updateUser(t)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(onNextCallback, onErrorCallback)
                        }

                        return@setClickListener true
                    }
                }, {

                })

    }

    /**
     * Layout whose views are reached through the synthetic imports above.
     */
    override fun setContentResId() = R.layout.activity_user_info

    /**
     * Only RESULT_OK is handled, so a cancelled phone edit or image pick changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3 && data != null) {
                // The row shows the new number even when `user` is null. In that case the early
                // return below skips the server update.
                val newPhone = data.getStringExtra("phoneNumber")
                item_view_user_info_phone.content = newPhone
                user?.mobile = newPhone
                val t = user ?: return
                // The loading state starts here and is hidden by doOnNext on success or by
                // doOnError on failure.
                showLoading(false)
                compositeDisposable += userViewModel!!.updateUser(t)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { hideLoading() }
                        .doOnError { hideLoading() }
                        .subscribe(onNextCallback, onErrorCallback)
            }

            // Handles the image picked for the avatar. Only the first selected item is used.
            if(requestCode == PictureConfig.CHOOSE_REQUEST && data != null){
                val selectList = PictureSelector.obtainMultipleResult(data)
                if(selectList.isNotEmpty()){
                    val media = selectList[0]
                    // Picks the file in this order: the compressed copy if there is one, otherwise
                    // the cropped copy, otherwise the original path.
                    var path = ""
                    // 是否压缩
                    if (media.isCompressed){
                        path = media.compressPath
                    }else{
                        // 是否裁剪
                        if (media.isCut){
                            path = media.cutPath
                        }else{
                            path = media.path
                        }
                    }
                    // The upload's callbacks hand their work to runOnUiThread, so the `user`
                    // changes, the loading UI and the alert all run on the main thread.
                    DensityUtils.uploadFile(File(path), media.mimeType, onComplete = {
                        runOnUiThread {
                            // The string the upload returns becomes the user's photoPath before
                            // the user is sent.
                            user?.photoPath = it
                            val t = user ?: return@runOnUiThread
                            showLoading(false)
                            // The safe call skips the update if the view model is null. Loading is
                            // hidden by the consumer on success and by doOnError on failure.
                            userViewModel?.updateUser(t)?.let {
                                compositeDisposable += it
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .doOnError { hideLoading() }
                                        .subscribe( Consumer{hideLoading()}, onError)
                            }

                        }
                    }, onError = {
                        runOnUiThread {
                            // On upload failure only an alert is shown; the user object and the
                            // avatar stay as they were.
                            alert("上传失败")
                        }
                    })
                }
            }
        }
    }
}
