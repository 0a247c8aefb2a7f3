package com.selrifen.www.selflearning.module.mine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.text.TextUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.ViewModelProvider

import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.data.service.MessageApi
import com.selrifen.www.selflearning.module.analysis.RankingActivity
import com.selrifen.www.selflearning.module.exam.ExamListActivity
import com.selrifen.www.selflearning.module.mine.message.MyMessageActivity
import com.selrifen.www.selflearning.module.mine.myClass.ClassMemberListActivity
import com.selrifen.www.selflearning.module.mine.myClass.MyClassListActivity
import com.selrifen.www.selflearning.module.mine.setting.SettingActivity
import com.selrifen.www.selflearning.module.task.all.AllTaskListActivity
import com.selrifen.www.selflearning.module.web.WebNavigator
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.repository.UserClassRepository
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.ImageLoader
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.view.ItemView
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory
import com.selrifen.www.selflearning.widget.GradientBorderDrawable

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MineFragment : BaseFragment() {

    private var user: User? = null

    private var userViewModel: UserViewModel? = null

    override fun provideContentResId(): Int {
        return R.layout.layout_mine
    }

    /**
     * Listens for the local "messageUnRead" broadcast. A missing "unRead" extra counts as read and
     * hides the badge.
     */
    private val messageReadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val unRead = it.getBooleanExtra("unRead", false)
                if (unRead) {
                    requireView().findViewById<ItemView>(R.id.item_view_mine_message).showNotify()
                } else {
                    requireView().findViewById<ItemView>(R.id.item_view_mine_message).hideNotify()
                }
            }
        }
    }

    /**
     * Can only turn the message badge on. Clearing it is left to the "messageUnRead" broadcast.
     */
    private fun getUnReadStatus() {
        val disposable = HttpService.createService(MessageApi::class.java)
            .getMessageReadStatus(HashMap())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                if (it.data != null) {
                    // The badge is shown only when "unRead" is exactly the string "1". A missing
                    // key or any other value leaves the badge as it is.
                    if (it.data.containsKey("unRead") && it.data["unRead"] == "1") {
                        requireView().findViewById<ItemView>(R.id.item_view_mine_message).showNotify()
                    }
                }
            }, onError)
        compositeDisposable += disposable
    }

    override fun init() {
        val gradientBorderDrawable = GradientBorderDrawable()
        gradientBorderDrawable.strokeWidth = DensityUtils.dpToPxFloat(context, 1.5f)
        // The ARGB colours fade the border from partly transparent grey (alpha 0x50) to fully
        // transparent (alpha 0x00).
        gradientBorderDrawable.startColor = Color.parseColor("#50dddddd")
        gradientBorderDrawable.endColor = Color.parseColor("#00dddddd")
        // All four corner radii get the same 6dp value, and all four edges are enabled below.
        gradientBorderDrawable.cornerRadii[0] = DensityUtils.dpToPxInt(context, 6f)
        gradientBorderDrawable.cornerRadii[1] = DensityUtils.dpToPxInt(context, 6f)
        gradientBorderDrawable.cornerRadii[2] = DensityUtils.dpToPxInt(context, 6f)
        gradientBorderDrawable.cornerRadii[3] = DensityUtils.dpToPxInt(context, 6f)
        gradientBorderDrawable.edgeEnabled[0] = true
        gradientBorderDrawable.edgeEnabled[1] = true
        gradientBorderDrawable.edgeEnabled[2] = true
        gradientBorderDrawable.edgeEnabled[3] = true
        requireView().findViewById<FrameLayout>(R.id.fl_mine_title).background = gradientBorderDrawable
        requireView().findViewById<ImageView>(R.id.iv_mine_avatar).setOnClickListener {
            startActivity(Intent(activity, UserInfoActivity::class.java))
        }
        requireView().findViewById<FrameLayout>(R.id.fl_mine_title).setOnClickListener {
            startActivity(Intent(activity, UserInfoActivity::class.java))
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_message).setOnClickListener {
            startActivity(Intent(activity, MyMessageActivity::class.java))
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_class).setOnClickListener {
            val disposable =
                UserClassRepository
                    .getInstance()
                    .getUserClassList()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // More than one class opens the list. Exactly one skips the list and opens
                        // its member list directly. An empty result shows an alert.
                        if (it.size > 1) {
                            startActivity(Intent(activity, MyClassListActivity::class.java))
                        } else if (it.size == 1) {
                            val userClass = it[0]
                            val targetIntent = Intent(context, ClassMemberListActivity::class.java)
                            targetIntent.putExtra("schoolId", userClass.schoolId)
                            targetIntent.putExtra("schoolName", userClass.schoolName)
                            // Only the first classInfo entry is passed on, so this expects
                            // classInfo to hold at least one entry.
                            targetIntent.putExtra("classId", userClass.classInfo[0].classId)
                            targetIntent.putExtra("className", userClass.classInfo[0].className)
                            // A defaultSchool value of "1" becomes true. Any other value becomes
                            // false.
                            targetIntent.putExtra("isDefault", userClass.defaultSchool == "1")
                            startActivity(targetIntent)
                        } else {
                            alert("不在班级中")
                        }
                    }, onError)
            compositeDisposable += disposable
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_setting).setOnClickListener {
            startActivity(Intent(activity, SettingActivity::class.java))
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_class_ranking).setOnClickListener {
            startActivity(Intent(activity, RankingActivity::class.java))
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_exam).setOnClickListener {
            startActivity(Intent(activity, ExamListActivity::class.java))
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_wrong_book).setOnClickListener {
            // Does nothing when the fragment has no context.
            context?.let {
                val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
                val subjectCode = "subject.czsx"
                // The user id and token go into the query string. A null from getStringOrNull
                // appears in the template as the text "null".
                val url = "${HttpService.BASE_HOST}selfLearning/photoHtml/wrongBook.html?userId=${userId}&subjectCode=${subjectCode}&token=${PreferenceStore.getInstance().getStringOrNull("token")}"
                WebNavigator.openPage(
                    it,
                    url,
                    "错题本"
                )
            }
        }
        requireView().findViewById<ItemView>(R.id.item_view_mine_task).setOnClickListener {
            startActivity(Intent(context, AllTaskListActivity::class.java))
        }
        // This registration must stay paired with the unregister in onDestroyView. Both are
        // skipped when there is no activity.
        activity?.let { LocalBroadcastManager.getInstance(it).registerReceiver(messageReadReceiver, IntentFilter("messageUnRead")) }
        getUnReadStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(messageReadReceiver) }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The user card is loaded only once, when the view model is first created
        if (isVisibleToUser && userViewModel == null) {
            // The view model is scoped to this fragment and built with the activity as context. It
            // stays null when the fragment is not attached, and then no user is fetched.
            userViewModel = activity?.let { context ->
                UserViewModelFactory(UserRepository.getInstance(context)).let { factory ->
                    ViewModelProvider(this, factory)[UserViewModel::class.java]
                }
            }
            val uId = PreferenceStore.getInstance().getStringOrNull("currentUser")
            if (!TextUtils.isEmpty(uId)) {
                userViewModel?.let {
                    // TextUtils.isEmpty is true for null, so uId is non-null once the check above
                    // passes.
                    val disposable = it.getUser(uId!!, true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            // The user is kept in the field before the name, school, class and
                            // avatar views are filled from it.
                            user = it
                            user?.let {
                                requireView().findViewById<TextView>(R.id.tv_mine_name).text = it.realname
                                requireView().findViewById<TextView>(R.id.tv_mine_school).text = it.schoolName
                                requireView().findViewById<TextView>(R.id.tv_mine_class).text = it.className
                                ImageLoader.loadTransformed(
                                    this,
                                    DensityUtils.fullImageUrl(it.photoPath),
                                    requireView().findViewById<ImageView>(R.id.iv_mine_avatar),
                                    R.mipmap.ic_avatar_default_student
                                )
                            }
                        }, onError)
                    compositeDisposable += disposable
                }
            }
        }
    }

}
