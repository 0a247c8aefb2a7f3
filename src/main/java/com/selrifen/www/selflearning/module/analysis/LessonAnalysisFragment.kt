/*
 * Shows a list of lessons, held as mutable maps, that the user can tick and then turn into a new
 * practice or preview task opened in a web activity. The host pushes data in through setData,
 * which keeps the textbook, version and domain values for later and hands the list to the adapter.
 * The adapter and the select-all control both write the "selected" flag on the shared maps. The
 * practice button reads that flag back to collect objectIds. The empty state is recorded in noData
 * so onResume can apply it if data arrived while the fragment was not resumed.
 */
package com.selrifen.www.selflearning.module.analysis

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.adapter.AnalysisLessonAdapter
import com.selrifen.www.selflearning.base.BaseFragment
import com.selrifen.www.selflearning.data.bean.request.CreateTaskParam
import com.selrifen.www.selflearning.module.web.DoTaskWebActivity
import com.selrifen.www.selflearning.module.web.DoTaskWebX5Activity
import com.selrifen.www.selflearning.util.DensityUtils
import com.selrifen.www.selflearning.util.PreferenceStore
import com.selrifen.www.selflearning.util.UiHelper
import kotlinx.android.synthetic.main.layout_lesson_analysis.*

class LessonAnalysisFragment : BaseFragment() {


    // Type codes a caller can put in the "type" argument. Of these, only TYPE_DEFAULT turns on
    // selection in init.
    companion object {
        private val TYPE_DEFAULT: Int = 0
        private var TYPE_MASTERED: Int = 1
        private var TYPE_NOT_MASTERED: Int = 2
        private var TYPE_UNKNOWN: Int = 3

        fun getTypeDefault() = TYPE_DEFAULT

        fun getTypeMastered() = TYPE_MASTERED

        fun getTypeNotMastered() = TYPE_NOT_MASTERED

        fun getTypeUnknown() = TYPE_UNKNOWN

    }


    // Stays null until setData runs, so onResume leaves the empty state untouched before any data
    // is known.
    private var noData: Boolean? = null
    private var taskType: Int = 0
    private val adapter = AnalysisLessonAdapter()
    private var list: List<MutableMap<String, Any>> = ArrayList()
    private var versionId: String = ""
    private var domainPassword: String = ""
    private var domainId: String = ""
    private var textBookCode: String = ""
    private var userId: String = ""
    override fun init() {
        userId = PreferenceStore.getInstance().getStringOrNull("currentUser") ?: ""
        // This is nullable. With no arguments bundle it is null and so unequal to TYPE_DEFAULT,
        // which hides the selection UI.
        val type = arguments?.getInt("type", TYPE_DEFAULT)
        taskType = arguments?.getInt("taskType", 0) ?: 0
        // A taskType of 2 labels the button "start preview". Any other value, including a missing
        // argument read as 0, labels it "start practice".
        if (taskType == 2) {
            tv_lesson_analysis_practice.text = "开始预习"
        } else {
            tv_lesson_analysis_practice.text = "开始练习"
        }
        UiHelper.setRippleBackground(
            tv_lesson_analysis_practice,
            resources.getColor(R.color.button_green),
            DensityUtils.dpToPx(activity, 22f).toFloat(),
            true
        )

        // Selection header and legend only show for the default type
        if (type == TYPE_DEFAULT) {
            fl_lesson_select_title.visibility = View.VISIBLE
            adapter.setSelectable(true)
            ll_lesson_analysis_legend.visibility = View.VISIBLE
        } else {
            fl_lesson_select_title.visibility = View.GONE
            adapter.setSelectable(false)
            ll_lesson_analysis_legend.visibility = View.GONE
        }

        rv_lesson_analysis.layoutManager = LinearLayoutManager(activity)
        val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)
        val drawable = GradientDrawable()
        drawable.setColor(resources.getColor(R.color.line))
        // The width of -1 leaves the width unset. The height sets the divider thickness the
        // vertical decoration draws, 0.5dp converted to pixels.
        drawable.setSize(-1, DensityUtils.dpToPxSize(activity, 0.5f))
        divider.setDrawable(drawable)
        rv_lesson_analysis.addItemDecoration(divider)
        rv_lesson_analysis.adapter = adapter

        tv_lesson_analysis_practice.setOnClickListener {
            createTaskFromSelection()
        }

        // Every item is set to the opposite of the icon's current state, and then the icon is
        // flipped. So from an unselected icon one tap marks all items true and shows the icon
        // selected, and the next tap clears them all.
        tv_lesson_select_all.setOnClickListener {
            for (map in list) {
                map["selected"] = !iv_lesson_select_all.isSelected
            }
            iv_lesson_select_all.setSelected(!iv_lesson_select_all.isSelected)
            adapter.notifyDataSetChanged()
        }

    }

    override fun onResume() {
        super.onResume()
        if (noData == true) {
            showNoData()
        } else if (noData == false) {
            hideNoData()
        }
    }

    // This reads the layout views directly, so it assumes the fragment's view already exists.
    fun setData(
        textBookCode: String,
        versionId: String,
        domainPassword: String,
        domainId: String,
        list: List<MutableMap<String, Any>>
    ) {
        this.textBookCode = textBookCode
        // Resets the icon so the first select-all tap on the new list selects everything.
        iv_lesson_select_all.setSelected(false)
        this.versionId = versionId
        this.domainPassword = domainPassword
        this.domainId = domainId
        this.list = list
        adapter.setData(list)
        adapter.notifyDataSetChanged()
        // When not resumed, only noData is recorded below, and onResume shows or hides the empty
        // state later.
        if (isResumed) {
            if (list.isEmpty()) {
                showNoData()
            } else {
                hideNoData()
            }
        }
        noData = list.isEmpty()
    }


    override fun provideContentResId(): Int {
        return R.layout.layout_lesson_analysis
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun createTaskFromSelection() {
        val selectedList = ArrayList<Map<String, Any>>()
        for (item in list) {
            // A map with no "selected" key casts to null and counts as not selected.
            if ((item["selected"] as Boolean?) == true) {
                selectedList.add(item)
            }
        }
        if (selectedList.isEmpty()) {
            alert("请选择目标")
            return
        }
        val contentIdList = ArrayList<String>()
        for (item in selectedList) {
            contentIdList.add(item["objectId"].toString())
        }
        val param = CreateTaskParam()
        param.setDomainPassWord(domainPassword)
        param.setDomainId(domainId)
        param.setUserId(userId)
        param.setVersionId(versionId)
        param.setContentIds(contentIdList)
        param.setBcCode(textBookCode)
        // With no base activity nothing is launched. The activity, not this fragment, starts the
        // screen, so the result with request code 6 goes to the activity.
        baseActivity?.let {
            // Below API 23 the X5 web activity is used
            val intent = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Intent(it, DoTaskWebX5Activity::class.java)
            } else {
                Intent(it, DoTaskWebActivity::class.java)
            }
            intent.putExtra("isTask", false)
            intent.putExtra("url", "")
            intent.putExtra("createTaskParam", param)
            intent.putExtra("newTaskType", taskType)
            it.startActivityForResult(intent, 6)
        }
    }
}
