package com.zenrivel.mobile.repository

import com.google.gson.JsonObject as o
import kotlin.reflect.KProperty

// Reads the boolean stored under [key]; false when the object or the entry is missing.
fun getBoolean(key: String?, message: o?, property: KProperty<*>): Boolean {
    return message?.get(key)?.asBoolean ?: false
}

/**
 * Does nothing when there is no object; property is unused.
 */
fun setBoolean(key: String?, message: o?, property: KProperty<*>, value: Boolean) {
    message?.addProperty(key, value)
}
