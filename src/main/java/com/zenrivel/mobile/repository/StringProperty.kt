package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Delegate that reads and writes a text value of the receiver under the given key
private inline class StringProperty(val inlineProperty: String) {
    /**
     * A null receiver reads as null; setValue skips it entirely, so nothing is written.
     */
    operator fun getValue(thisRef: JsonObject?, property: KProperty<*>): String? {
        return thisRef?.let { PostUtils.getText(it, inlineProperty) }
    }

    operator fun setValue(thisRef: JsonObject?, property: KProperty<*>, value: String?) {
        thisRef?.let { PostUtils.setText(it, inlineProperty, value) }
    }
}
