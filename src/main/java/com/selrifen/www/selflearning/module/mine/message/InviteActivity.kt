/*
 * Shows one school invitation from a message and lets the user accept or refuse it. On start, init
 * reads the message passed in the intent, shows its content as the school, and asks the server for
 * the invitation's status. updateButton turns that status string into the state of the two
 * buttons. Only the pending state wires click handlers, and those call updateStatus, which sends
 * the choice to the server and on success redraws the buttons through updateButton again. All
 * requests and click streams go into compositeDisposable, inherited from the base activity.
 */
package com.selrifen.www.selflearning.module.mine.message

import android.annotation.SuppressLint
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.BaseResponse
import com.selrifen.www.selflearning.data.bean.Message
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.MessageApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.UiHelper
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_invite.*
import java.util.HashMap
import java.util.concurrent.TimeUnit

class InviteActivity : TransparentStatusBarActivity() {

    override fun setContentResId(): Int {
        return R.layout.activity_invite
    }

    /**
     * Set once in init from the "message" intent extra; if the extra is missing it stays null and
     * every request sends empty strings for the ids.
     */
    private var message: Message? = null

    @SuppressLint("CheckResult")
    private fun updateButton(status: String) {
        // Any string other than the four handled codes, including the empty string used when the
        // response has no data, matches no branch and leaves both buttons as the layout defines
        // them.
        when (status) {
            "1" //待处理
            -> {
                tv_invite_agree.visibility = View.VISIBLE
                UiHelper.setRoundedColorBackground(tv_invite_agree, resources.getColor(R.color.button_green), DensityUtils.dp2pxF(this, 22f))
                tv_invite_agree.text = "加入"
                // throttleFirst lets only the first click in each 500 ms window through, so a
                // quick double tap sends one update request rather than two.
                compositeDisposable += RxView.clicks(tv_invite_agree)
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { updateStatus(true) }

                tv_invite_disagree.visibility = View.VISIBLE
                UiHelper.setRoundedColorBackground(tv_invite_disagree, resources.getColor(R.color.font_red), DensityUtils.dp2pxF(this, 22f))
                tv_invite_disagree.text = "拒绝"
                compositeDisposable += RxView.clicks(tv_invite_disagree)
                        .throttleFirst(500, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { updateStatus(false) }
            }
            "-1" //失效
            -> {
                // The "-1", "2" and "3" branches are final states that show a single grey, green
                // or red label. The refuse button is made INVISIBLE rather than GONE, so it keeps
                // its space in the layout.
                UiHelper.setRoundedColorBackground(tv_invite_agree, resources.getColor(R.color.button_gray), DensityUtils.dp2pxF(this, 22f))
                tv_invite_agree.isClickable = false
                tv_invite_agree.text = "无效"
                tv_invite_agree.visibility = View.VISIBLE

                tv_invite_disagree.visibility = View.INVISIBLE
            }
            "2" //加入
            -> {
                UiHelper.setRoundedColorBackground(tv_invite_agree, resources.getColor(R.color.button_green), DensityUtils.dp2pxF(this, 22f))
                tv_invite_agree.isClickable = false
                tv_invite_agree.text = "已加入"
                tv_invite_agree.visibility = View.VISIBLE

                tv_invite_disagree.visibility = View.INVISIBLE
            }
            "3" //拒绝
            -> {
                UiHelper.setRoundedColorBackground(tv_invite_agree, resources.getColor(R.color.font_red), DensityUtils.dp2pxF(this, 22f))
                tv_invite_agree.isClickable = false
                tv_invite_agree.text = "已拒绝"
                tv_invite_agree.visibility = View.VISIBLE

                tv_invite_disagree.visibility = View.INVISIBLE
            }
        }
    }

    override fun init() {
        title_bar.setTitle("邀请加入")
        title_bar.applyDefaultStyle()
        message = intent.getParcelableExtra("message")
        tv_invite_school.text = "学校: ${message?.CONTENT ?: ""}"
        val params = HashMap<String, String>()
        params["messageId"] = message?.MESSAGE_ID ?: ""
        params["schoolId"] = message?.SENDER_ID ?: ""
        // The invitation status is found by the message id together with the sender id, which is
        // sent as schoolId; the returned "invitationStatus" value picks the button state.
        compositeDisposable += HttpService.createService(MessageApi::class.java)
                .getInvitationSchoolStatus(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { t: BaseResponse<Map<String, String>> ->
                            updateButton(t.data?.get("invitationStatus") ?: "")
                        }, onError)
    }

    private fun updateStatus(isAgree: Boolean) {
        val params = java.util.HashMap<String, String>()
        params["messageId"] = message?.MESSAGE_ID ?: ""
        // The codes sent here differ from the display codes: accepting sends "1" and the buttons
        // then show "2", while refusing sends "-1" and the buttons then show "3".
        params["status"] = if (isAgree) "1" else "-1"
        params["schoolId"] = message?.SENDER_ID ?: ""
        compositeDisposable += HttpService.createService(MessageApi::class.java)
                .updateInvitationSchoolStatus(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { t: BaseResponse<Any> ->
                            if (isAgree) {
                                UiHelper.showAlertDialog(supportFragmentManager, "提示", "已成功加入!", true)
                                // The local broadcast is sent only after an accepted invitation,
                                // so that receivers registered in this app for "classListChange"
                                // can react to the new membership.
                                val intent = Intent("classListChange")
                                LocalBroadcastManager.getInstance(this@InviteActivity).sendBroadcast(intent)
                            }
                            // This runs only when the request succeeds. On error, onError handles
                            // it and the pending buttons stay active, so the user can try again.
                            updateButton(if (isAgree) "2" else "3")
                        }, onError)
    }
}
