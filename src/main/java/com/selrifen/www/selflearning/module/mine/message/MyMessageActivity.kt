/*
 * Lists the current user's message categories, fetched by receiverId. Tapping a category marks it
 * read on the device, broadcasts whether any unread category remains, and opens
 * MessageListActivity for that category. The list from the last successful fetch is kept in
 * messages, so the unread flag can be computed again after each tap.
 */
package com.selrifen.www.selflearning.module.mine.message

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.MyMessageAdapter
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.MessageApi
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_my_message.*

class MyMessageActivity : TransparentStatusBarActivity() {

    // Nullable only because it is created in init rather than at construction.
    private var adapter: MyMessageAdapter? = null

    override fun setContentResId(): Int {
        return R.layout.activity_my_message
    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

    override fun reload() {
        getData()
    }

    override fun init() {
        title_bar.setTitle("消息")
        title_bar.applyDefaultStyle()
        rv_my_message.layoutManager = LinearLayoutManager(this)
        adapter = MyMessageAdapter()
        adapter?.setOnItemClickListener { position, message ->
            message.reaD_STATUS = "1"
            adapter?.notifyItemChanged(position)
            // Called after the status change, so the broadcast already counts the tapped item as
            // read.
            sendUnReadStatus()
            val intent = Intent(this, MessageListActivity::class.java)
            intent.putExtra("message", message)
            startActivity(intent)
        }
        rv_my_message.adapter = adapter
        getData()
    }

    // Set by getData and read by sendUnReadStatus; it stays null until the first successful fetch.
    private var messages: List<com.selrifen.www.selflearning.data.bean.Message?>? = null

    // Tells the "me" tab (MineFragment) whether any message is still unread, for its badge.
    private fun sendUnReadStatus() {
        // The flag is true only if some item has reaD_STATUS "0": statuses "1","0" give true and
        // "1","1" give false. A null list also gives false.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("messageUnRead").putExtra("unRead", messages?.any { it?.reaD_STATUS == "0" } == true))
    }

    private fun getData() {
        val preferenceStore = PreferenceStore.getInstance()
        val para = HashMap<String, String?>()
        showLoading(false)
        // The user id comes from preferences and may be null, which is why the map's values are
        // nullable.
        para["receiverId"] = preferenceStore.getStringOrNull("currentUser")
        compositeDisposable += HttpService
                .createService(MessageApi::class.java)
                .getInitMessage(para)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    hideLoading()
                }
                .subscribe({
                    // Both data and data.message must be non-null; otherwise the adapter keeps its
                    // earlier items and the no-data view is shown.
                    if (it.data != null && it.data?.message != null) {
                        adapter?.setData(it.data?.message)
                        messages = it.data?.message
                        sendUnReadStatus()
                        adapter?.notifyDataSetChanged()
                    } else showNoData()
                    hideLoading()
                }, onError)
    }
}
