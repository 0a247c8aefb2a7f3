/*
 * Shows the members of one class and lets the user make that class their default. init reads the
 * class and school ids from the launching intent, loads the cached current user through the view
 * model, sets up the list and calls getData, which is also the reload path after a network error.
 * Making the class the default posts to the server, copies the returned student number and the
 * class details onto the cached user and saves it, then broadcasts "changeDefaultClass". Tapping a
 * teacher or student row opens UserCardActivity with that person's details.
 */
package com.selrifen.www.selflearning.module.mine.myClass

import android.content.Intent
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.ClassMemberAdapter
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.module.UserCardActivity
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.data.service.GradeContactApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.one_recyclerview.*
import java.util.HashMap

class ClassMemberListActivity : TransparentStatusBarActivity() {
    private var userViewModel: UserViewModel? = null
    /**
     * Filled asynchronously by the getUser call in init; if the default is set before it arrives,
     * the flatMap falls back to Observable.just and the local user is not updated.
     */
    private var user: User? = null
    private var adapter: ClassMemberAdapter? = null
    /**
     * Both ids come from the intent in init and must be set before getData sends them.
     */
    private var classId = ""
    private var schoolId = ""

    override fun setContentResId() = R.layout.one_recyclerview

    private fun getData() {
        showLoading(false)

        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val params = HashMap<String, String>()
        params["classId"] = classId
        // With no stored current user, the request still carries the userId key, with an empty
        // value.
        params["userId"] = userId ?: ""
        params["schoolId"] = schoolId
        compositeDisposable += HttpService.createService(GradeContactApi::class.java)
            .getGradeContact(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { hideLoading() }
            .subscribe(
                {
                    // The response list replaces the adapter's data. On failure, doOnError hides
                    // the loading view before onError handles the error.
                    adapter?.setData(it.data)
                    adapter?.notifyDataSetChanged()
                    hideLoading()

                },
                onError
            )
    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

    override fun reload() {
        getData()
    }

    override fun init() {
        userViewModel = ViewModelProvider(
            this,
            UserViewModelFactory(UserRepository.getInstance(this))
        )[UserViewModel::class.java]

        title_bar.applyDefaultStyle()

        // These are read before getData at the end of init, which sends them as request
        // parameters.
        classId = intent.getStringExtra("classId")
        schoolId = intent.getStringExtra("schoolId")
        val schoolName = intent.getStringExtra("schoolName")
        val className = intent.getStringExtra("className")

        val isDefault = intent.getBooleanExtra("isDefault", false)
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")

        if (!TextUtils.isEmpty(userId)) {
            userViewModel?.let {
                // The loaded user is only kept here for the set-default handler, which edits and
                // saves it.
                compositeDisposable += it.getUser(userId, true).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { user -> this.user = user }
            }
        }
        title_bar.setTitle(className)

        // The label and the click check use isDefault as read at init. After a successful change,
        // the label and clickability are updated directly, and isDefault itself is not changed.
        title_bar.setRightText(
            if (isDefault) "默认" else "设为默认",
            View.OnClickListener {
                if (!isDefault) {
                    showLoading(false)

                    val params = HashMap<String, String>()
                    params["classId"] = classId
                    params["schoolId"] = schoolId
                    // The server's data field is read as the user's new student number.
                    compositeDisposable += HttpService.createService(UserApi::class.java).setDefaultClass(params)
                        .subscribeOn(Schedulers.io()).doOnError {
                            hideLoading()
                        }.flatMap {
                            // Store the new default class on the cached user and save it
                            val studentNo = it.data as String?
                            user?.let { user ->
                                user.studentNo = studentNo
                                user.classId = classId
                                user.className = className
                                user.schoolName = schoolName
                                user.schoolId = schoolId

                                // Returning the save chain means the success handler runs only
                                // after the local update finishes. If user or userViewModel is
                                // null, the let yields null and the elvis emits the server
                                // response unchanged.
                                userViewModel?.updateUser(user)?.subscribeOn(Schedulers.io())
                            } ?: Observable.just(it)
                        }.observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            {
                                title_bar.setRightText("默认")
                                title_bar.setRightClickable(false)
                                hideLoading()
                                alert("设置成功")
                                // MyClassListActivity listens for this action and refetches its
                                // class list.
                                LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(Intent("changeDefaultClass"))
                            },
                            onError
                        )
                }
            }
        )

        rv_one.setBackgroundColor(resources.getColor(R.color.main_bg))
        rv_one.layoutManager = LinearLayoutManager(this)
        adapter = ClassMemberAdapter()
        // The first callback handles teacher rows, which send school, and the second handles
        // student rows, which send schoolName and className. Any sex value other than "male",
        // including null, shows the female label.
        adapter?.setOnItemClickListener(
            {
                val intent = Intent(this, UserCardActivity::class.java)
                intent.putExtra("type","teacher")
                intent.putExtra("name",it.realName)
                intent.putExtra("sex",if ("male" == it.sex) "男" else "女")
                intent.putExtra("school",it.school)
                intent.putExtra("avatar",it.photoPath)
                startActivity(intent)
            },
            {
                val intent = Intent(this, UserCardActivity::class.java)
                intent.putExtra("type","student")
                intent.putExtra("name",it.realName)
                intent.putExtra("sex",if ("male" == it.sex) "男" else "女")
                intent.putExtra("school",it.schoolName)
                intent.putExtra("class",it.className)
                intent.putExtra("avatar",it.photoPath)
                startActivity(intent)
            }
        )
        rv_one.adapter = adapter
        // Called last, so the adapter is attached before data arrives.
        getData()
    }
}
