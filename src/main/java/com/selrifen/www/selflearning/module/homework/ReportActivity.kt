/*
 * Loads the current user and then opens the report screen that matches the task type carried in
 * the launching intent. The user id comes from preferences under "currentUser". When it is empty,
 * nothing is loaded and no report is shown. The user is fetched through UserViewModel on the io
 * scheduler. Back on the main thread, one of three report fragments is chosen and given the intent
 * extras, with the user and task added, as its arguments.
 */
package com.selrifen.www.selflearning.module.homework

import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.data.entity.User
import com.selrifen.www.selflearning.repository.UserRepository
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import com.selrifen.www.selflearning.viewmodel.UserViewModel
import com.selrifen.www.selflearning.viewmodel.factory.UserViewModelFactory
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ReportActivity : TransparentStatusBarActivity() {

    override fun setContentResId() = R.layout.activity_report

    override fun init() {
        hideTitleBar()
        val userViewModel = ViewModelProvider(
            this, UserViewModelFactory(
                UserRepository
                    .getInstance(this)
            )
        ).get(UserViewModel::class.java)
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        // TextUtils.isEmpty is true for null as well as for "", so the later userId!! only runs
        // with a non-empty id.
        if (!TextUtils.isEmpty(userId) && userViewModel != null) {
            compositeDisposable += userViewModel.getUser(userId!!, true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    Consumer<User> { user ->
                        val task: Task = intent.extras.getParcelable("task")
                        // A taskType outside the three handled values leaves this null, and the
                        // fragment?.apply below then shows nothing.
                        var fragment: Fragment? = null
                        when (task.taskType) {
                            "EXERCISES" -> {
                                //练习
                                fragment = PracticeReportFragment()
                            }
                            "YUXI" -> {
                                //预习
                                fragment = PrepReportFragment()
                            }
                            "TESTFLOW" -> {
                                //测试
                                fragment = TestReportFragment()
                            }
                        }
                        // The user and task are written into this bundle, which becomes the
                        // fragment's arguments. The report fragments read them back under these
                        // same keys, as PrepReportChartFragment does.
                        val extras = intent.extras
                        extras?.apply {
                            putParcelable("user", user)
                            putParcelable("task", task)
                        }
                        fragment?.apply {
                            arguments = extras
                            showFragment(
                                this, R.id.fl_report, false
                            )
                        }
                    },
                    Consumer<Throwable> { }
                )
        }
    }
}
