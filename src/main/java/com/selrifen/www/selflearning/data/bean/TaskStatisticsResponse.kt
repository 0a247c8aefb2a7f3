package com.selrifen.www.selflearning.data.bean

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A task's learning statistics. The shape of studentResult and exercisesList depends on the task
 * type asked for: YUXI and TESTFLOW send studentResult as rows, EXERCISES as one map of counts;
 * exercisesList is a map for TESTFLOW and rows for EXERCISES. Both are kept as read and given out in
 * the shape the caller asks for.
 */
class TaskStatisticsResponse {
    @SerializedName("studentResult")
    private val studentResultJson: JsonElement? = null
    @SerializedName("exercisesList")
    private val exercisesListJson: JsonElement? = null
    var studentContentList: HashMap<String, String> = HashMap()

    /** studentResult as rows (YUXI, TESTFLOW). */
    val studentResult: ArrayList<HashMap<String, String>>
        get() = rows(studentResultJson)

    /** studentResult as counts by mastery path (EXERCISES). */
    val studentResultCounts: HashMap<String, String>
        get() = fields(studentResultJson)

    /** exercisesList as rates (TESTFLOW). */
    val exercisesList: HashMap<String, String>
        get() = fields(exercisesListJson)

    /** exercisesList as rows (EXERCISES). */
    val exercisesRows: ArrayList<HashMap<String, String>>
        get() = rows(exercisesListJson)

    private fun rows(json: JsonElement?): ArrayList<HashMap<String, String>> {
        val result = ArrayList<HashMap<String, String>>()
        if (json != null && json.isJsonArray) {
            json.asJsonArray.forEach { result.add(fields(it)) }
        }
        return result
    }

    private fun fields(json: JsonElement?): HashMap<String, String> {
        val result = HashMap<String, String>()
        if (json != null && json.isJsonObject) {
            for ((key, value) in json.asJsonObject.entrySet()) {
                result[key] = when {
                    value.isJsonNull -> ""
                    value.isJsonPrimitive -> value.asString
                    else -> value.toString()
                }
            }
        }
        return result
    }
}
