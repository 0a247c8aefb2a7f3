/*
 * Integer codes passed as the taskListType argument to each teacher task list page.
 */
package com.selrifen.www.selflearning.module.task

object TaskListType {
    const val COMPLETED = 1
    const val UNFINISHED = 2
    const val EXPIRED = 3

}
