package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Reads the boolean stored under [key]; false when the object or the entry is missing.
fun getBoolean(key: String?, message: JsonObject?, property: KProperty<*>): Boolean {
    return message?.get(key)?.asBoolean ?: false
}

/**
 * Does nothing when there is no object; property is unused.
 */
fun setBoolean(key: String?, message: JsonObject?, property: KProperty<*>, value: Boolean) {
    message?.addProperty(key, value)
}
