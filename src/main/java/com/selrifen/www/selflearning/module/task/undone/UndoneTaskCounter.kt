package com.selrifen.www.selflearning.module.task.undone

import com.selrifen.www.selflearning.util.PreferenceStore

/**
 * Keeps the latest number of unfinished tasks under UndoneTaskListFragment.UNDONE_TASK_COUNT_KEY.
 */
object UndoneTaskCounter {

    fun update(count: Int) {
        PreferenceStore.getInstance().putString(UndoneTaskListFragment.UNDONE_TASK_COUNT_KEY, count.toString())
    }
}
