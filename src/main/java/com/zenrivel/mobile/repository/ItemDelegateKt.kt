package com.zenrivel.mobile.repository

import com.google.gson.JsonArray as i_2
import com.google.gson.JsonObject as o
import kotlin.reflect.KProperty

// Reads the array stored under [key]; null when there is no object.
fun getItem(key: String?, message: o?, property: KProperty<*>): i_2? {
    return message?.run { key?.let { jArr(it) } }
}

/**
 * Does nothing when there is no object; the property argument is unused.
 */
fun setItem(key: String?, message: o?, property: KProperty<*>, value: i_2?) {
    message?.run { add(key, value) }
}
