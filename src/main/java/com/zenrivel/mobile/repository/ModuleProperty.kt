package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Delegate that reads and writes a nested object of the receiver under the given key
private inline class ModuleProperty(val inlineProperty: String) {
    /**
     * A null receiver reads as null, and setValue ignores writes to it.
     */
    operator fun getValue(thisRef: JsonObject?, property: KProperty<*>): JsonObject? {
        return thisRef?.let { PostUtils.getPost(it, inlineProperty) }
    }

    operator fun setValue(thisRef: JsonObject?, property: KProperty<*>, value: JsonObject?) {
        thisRef?.add(inlineProperty, value)
    }
}
