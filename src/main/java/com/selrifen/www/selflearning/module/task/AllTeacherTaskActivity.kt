/*
 * Hosts a TeacherTaskFragment in fl_all_task under the default-styled title bar. The fragment gets
 * a "showAllTerm" argument of true before it is shown.
 */
package com.selrifen.www.selflearning.module.task

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.base.TransparentStatusBarActivity
import kotlinx.android.synthetic.main.activity_all_teacher_task.*

/**
 * 老师下达的历史作业
 */
class AllTeacherTaskActivity :  TransparentStatusBarActivity(){

    override fun setContentResId(): Int = R.layout.activity_all_teacher_task


    override fun init() {
        title_bar.setTitle("学习任务")
        title_bar.applyDefaultStyle()

        val taskFragment: Fragment = TeacherTaskFragment()
        val bundle = Bundle()
        // Arguments are attached before showFragment so the fragment has them when it is created.
        bundle.putBoolean("showAllTerm", true)
        taskFragment.arguments = bundle
        showFragment(taskFragment, R.id.fl_all_task, false)
    }

}
