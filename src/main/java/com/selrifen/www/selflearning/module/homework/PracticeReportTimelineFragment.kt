/*
 * Shows a practice report as a timeline list: the task and tree nodes from the fragment's
 * arguments go to a TaskTimelineAdapter, which reports clicks back here. A question click builds a
 * relative page URL from the stored user id and token plus the task, node and item ids, encodes it
 * and opens it in a web activity. A video click opens the full URL in whichever app handles its
 * MIME type. init must set up the adapter before refreshData fills it; reload reruns refreshData.
 */
package com.selrifen.www.selflearning.module.homework

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.TaskTimelineAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.LearnTreeNode
import com.selrifen.www.selflearning.data.bean.Task
import com.selrifen.www.selflearning.module.web.WebActivity
import com.selrifen.www.selflearning.module.web.WebX5Activity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore

class PracticeReportTimelineFragment : BaseFragment() {
    private var task: Task?=null
    private var adapter: TaskTimelineAdapter? = null
    private var list: ArrayList<LearnTreeNode>?=null


    private fun showVideo(url: String) {
        // The MIME type is guessed from the URL's file extension; if no extension maps, mimeType
        // is null and the intent carries only the URI.
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(Uri.parse(url), mimeType)
        startActivity(intent)
    }

    override fun doOnNetworkError() {
        showNetworkError()
    }

    override fun init() {
        // Read once here and captured by the click handler, so later changes are not seen until
        // init runs again.
        val userId = PreferenceStore.getInstance().getStringOrNull("currentUser")
        val token = PreferenceStore.getInstance().getStringOrNull("token")
        val recyclerView=requireView().findViewById<RecyclerView>(R.id.rv_one)
        recyclerView.layoutManager=LinearLayoutManager(activity)
        adapter= TaskTimelineAdapter()
        task=arguments?.getParcelable("task")
        list=arguments?.getParcelableArrayList("tree")
        adapter?.setOnClickOneQuestion{
            var url="selfLearning/photoHtml/showOneItem.html?userId=${userId}&taskId=${task?.enginTaskId}&nodeId=${it.nodeId}&itemId=${it.nid}&token=${token}"
            url= DensityUtils.encodeUrl(url)
            // Below API 23 the X5 web activity is used, otherwise WebActivity; both get the same
            // "url" extra.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(activity, WebX5Activity::class.java)
            } else {
                Intent(activity, WebActivity::class.java)
            }.apply {
                putExtra("url",url)

                startActivity(this)
            }
        }
        adapter?.setOnClickVideo {
            showVideo(DensityUtils.toFullUrl("alEngin/${it}"))
        }
        recyclerView.adapter=adapter
        refreshData()
    }

    override fun reload() {

        refreshData()
    }

    /**
     * Re-reads the arguments on each call; before init sets the adapter, the safe calls do
     * nothing.
     */
    fun refreshData(){
        task=arguments?.getParcelable("task")
        list=arguments?.getParcelableArrayList("tree")
        adapter?.setTask(task)
        adapter?.setData(list)
        adapter?.notifyDataSetChanged()
    }

    override fun provideContentResId(): Int {
        return R.layout.one_recyclerview
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
