package com.zenrivel.mobile.repository

import c.b.c.o
import kotlin.reflect.KProperty

// Reads the boolean stored under [key]; false when the object or the entry is missing.
fun getBoolean(key: String?, message: o?, property: KProperty<*>): Boolean {
    return message?.B(key)?.d() ?: false
}

/**
 * Does nothing when there is no object; property is unused.
 */
fun setBoolean(key: String?, message: o?, property: KProperty<*>, value: Boolean) {
    message?.w(key, value)
}
