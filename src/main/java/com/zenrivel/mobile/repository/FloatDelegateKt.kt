package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Reads the float stored under [key]; null when there is no object.
fun getFloat(key: String?, message: JsonObject?, property: KProperty<*>): Float? {
    return message?.run { key?.let { jFlt(it) } }
}

/**
 * A null value is passed through; nothing happens without an object.
 */
fun setFloat(key: String?, message: JsonObject?, property: KProperty<*>, value: Float?) {
    message?.addProperty(key, value)
}
