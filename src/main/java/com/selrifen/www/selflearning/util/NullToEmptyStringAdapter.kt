/*
 * Gson adapter that maps JSON null to "" in both directions, so string fields never come back
 * null. read also returns "" when the reader is null or parsing throws.
 */
package com.selrifen.www.selflearning.util

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class NullToEmptyStringAdapter : TypeAdapter<String>() {
    override fun write(out: JsonWriter?, value: String?) {
        try {
            if (value == null) {
                out?.value("")
                return
            }
            out?.value(value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun read(reader: JsonReader?): String {
        try {
            Gson().getAdapter(String::class.java)
            if (reader != null) {
                // A null token must be consumed with nextNull, or the reader would stay on it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull()
                    return ""
                }
                return reader.nextString()
            }
        } catch (e: Exception) {
        }
        return ""
    }

}
