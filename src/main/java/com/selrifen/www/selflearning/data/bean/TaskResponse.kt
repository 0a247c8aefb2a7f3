package com.selrifen.www.selflearning.data.bean

/**
 * One page of tasks; totalTask is the number of all matching tasks, as text.
 */
class TaskResponse {
    var taskList: ArrayList<Task>? = null
    var totalTask: String = "0"
}
