package com.zenrivel.mobile.repository

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Reads the array stored under [key]; null when there is no object.
fun getItem(key: String?, message: JsonObject?, property: KProperty<*>): JsonArray? {
    return message?.run { key?.let { jArr(it) } }
}

/**
 * Does nothing when there is no object; the property argument is unused.
 */
fun setItem(key: String?, message: JsonObject?, property: KProperty<*>, value: JsonArray?) {
    message?.run { add(key, value) }
}
