/*
 * Shows the messages of one category, chosen by the Message passed in the "message" extra. init
 * reads that Message, sets the title, and builds an adapter over messageList. getData fills
 * messageList from MessageApi.getMessages; pull-to-refresh and reload run getData again. Tapping a
 * class or school notice opens a web page for it, and tapping an invitation opens InviteActivity.
 * init must read the extra before the first getData, because the request uses its type and
 * objectId.
 */
package com.selrifen.www.selflearning.module.mine.message

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.recyclerview.widget.LinearLayoutManager
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.InviteMessageAdapter
import com.selrifen.www.selflearning.adapter.MessageAdapter
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import com.selrifen.www.selflearning.data.bean.Message
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebX5Activity
import com.selrifen.www.selflearning.net.HttpService
import com.selrifen.www.selflearning.data.service.MessageApi
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.SmartRefreshHeaders
import com.selrifen.www.selflearning.util.plusAssign
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_message_list.*

class MessageListActivity : TransparentStatusBarActivity() {

    // Set once in init from the intent. If the extra is missing, no branch below matches, no
    // adapter is attached, and the request is sent with an empty messageType.
    private var message: Message? = null
    // getData clears and refills this list in place, then notifies whatever adapter is attached;
    // it was handed to that adapter in init.
    private val messageList = ArrayList<Message>()

    override fun setContentResId(): Int {
        return R.layout.activity_message_list
    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

    override fun reload() {
        getData()
    }

    override fun init() {
        title_bar.applyDefaultStyle()
        rv_message.layoutManager = LinearLayoutManager(this)
        refresh_layout_message_list
                .setRefreshHeader(SmartRefreshHeaders.createHeader(this))
        refresh_layout_message_list.setEnableRefresh(true)
        // Only pull-to-refresh is offered; the whole list is reloaded each time.
        refresh_layout_message_list.setEnableLoadMore(false)
        refresh_layout_message_list.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(it: RefreshLayout) {
                getData()
            }
        })

        // Read here, before getData runs at the end of init, because getData builds its parameters
        // from this value.
        message = intent.getParcelableExtra("message")
        // Class and school notices get the same adapter and click behaviour; only the fallback
        // title differs when objectName is null.
        if (message?.messagE_TYPE == "note.class") {
            title_bar.setTitle(message?.objectName ?: "班级通知")
            val adapter = MessageAdapter()
            adapter.setData(messageList)
            adapter.setOnItemClickListener { message ->
                openNotificationDetail(message.messagE_ID)
            }
            rv_message.adapter = adapter
        } else if (message?.messagE_TYPE == "note.school") {
            title_bar.setTitle(message?.objectName ?: "学校通知")
            val adapter = MessageAdapter()
            adapter.setData(messageList)
            adapter.setOnItemClickListener { message ->
                openNotificationDetail(message.messagE_ID)
            }
            rv_message.adapter = adapter
        } else if (message?.messagE_TYPE == "note.homework") {
            title_bar.setTitle("任务通知")
            val adapter = MessageAdapter()
            adapter.setData(messageList)
            rv_message.adapter = adapter
        } else if ((message?.messagE_TYPE ?: "") == "Invitation.school") {
            title_bar.setTitle("邀请加入")
            val adapter = InviteMessageAdapter()
            adapter.setData(messageList)
            // The tapped invitation Message is passed on under the same "message" key this
            // activity reads.
            adapter.setOnItemClickListener {
                var intent = Intent(this, InviteActivity::class.java)
                intent.putExtra("message", it)
                startActivity(intent)
            }
            rv_message.adapter = adapter
        }
        showLoading(false)
        getData()
    }

    private fun getData() {
        val para = HashMap<String, String>()
        para.put("messageType", message?.messagE_TYPE ?: "")
        // A null or empty objectId is sent as "a", so "" becomes "a" while "123" stays "123".
        para.put("objectId", if (TextUtils.isEmpty(message?.objectId)) "a" else message?.objectId
                ?: "a")
        compositeDisposable += HttpService
                .createService(MessageApi::class.java)
                .getMessages(para)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    refresh_layout_message_list.finishLoadMore(false)
                    hideLoading()
                }
                .subscribe({
                    // With null data the old items stay in messageList and the no-data view is
                    // shown over them.
                    if (it.data == null) {
                        showNoData()
                    } else {
                        messageList.clear()
                        messageList.addAll(it.data)
                        rv_message.adapter?.notifyDataSetChanged()
                    }
                    // Stops the pull-to-refresh animation; it is called here on success whether or
                    // not data was null.
                    refresh_layout_message_list.finishRefresh(true)
                    hideLoading()
                }, onError)
    }

    private fun openNotificationDetail(messageId: String) {
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        // Below API 23 (M) the page opens in WebX5Activity; otherwise it opens in WebActivity.
        val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) Intent(this, WebX5Activity::class.java)
        else Intent(this, WebActivity::class.java)
        intent.putExtra("title", "消息详情")
        // The page identifies the notice and the user from the messageId and token query
        // parameters.
        intent.putExtra("url", DensityUtils.buildUrl("selfLearning/photoHtml/showMessage.html") + "?messageId=" + messageId + "&token=" + token)
        startActivity(intent)
    }
}
