/*
 * Lists the current user's classes, fetched by getData and shown through MyClassListAdapter.
 * Tapping an entry opens ClassMemberListActivity with that entry's school and its first class, and
 * marks it as default when defaultSchool is "1". A local receiver is registered in init and
 * removed in onDestroy. It refetches the list whenever "changeDefaultClass" is broadcast, so the
 * default marker stays current after a change on the member page.
 */
package com.selrifen.www.selflearning.module.mine.myClass

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.MyClassListAdapter
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.service.UserApi
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.one_recyclerview.*
import java.util.HashMap

class MyClassListActivity : TransparentStatusBarActivity() {

    private var adapter: MyClassListAdapter? = null

    // Reloads the list when the default class is changed
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            getData()
        }
    }

    override fun setContentResId() = R.layout.one_recyclerview

    private fun getData() {
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val params = HashMap<String, String>()
        showLoading(false)
        // With no stored current user, the userId key is still sent, with an empty value.
        params["userId"] = userId ?: ""
        compositeDisposable += HttpService.createService(UserApi::class.java).getUserClasses(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { hideLoading() }
            .subscribe(
                {
                    // A null data field leaves the existing list on screen, but the loading view
                    // is still hidden.
                    it.data?.let {
                        adapter?.setData(it)
                        adapter?.notifyDataSetChanged()
                    }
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
        title_bar.setTitle("班级")
        rv_one.layoutManager = LinearLayoutManager(this)
        adapter = MyClassListAdapter()
        adapter?.setOnItemClickListener {
            val intent = Intent(this, ClassMemberListActivity::class.java)
            intent.putExtra("schoolId", it.schoolId)
            intent.putExtra("schoolName", it.schoolName)
            // Only the first classInfo element is passed, so an entry's other classes cannot be
            // opened from here.
            intent.putExtra("classId", it.classInfo[0].classId)
            intent.putExtra("className", it.classInfo[0].className)
            // Any value other than "1", including null, opens the member page with the set-default
            // action enabled.
            intent.putExtra("isDefault", it.defaultSchool == "1")
            startActivity(intent)
        }
        rv_one.adapter = adapter

        // Registered before the first fetch so a later change triggers a refresh. The matching
        // unregister is in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter("changeDefaultClass"))
        getData()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
