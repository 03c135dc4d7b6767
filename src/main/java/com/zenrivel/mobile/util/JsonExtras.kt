package com.zenrivel.mobile.util

import android.os.Bundle
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils
import kotlin.reflect.KProperty

// Property delegate that stores a JsonObject as its JSON text under the given key of a Bundle.
internal inline class JsonExtras(private val inlineProperty: String) {

    operator fun getValue(thisRef: Bundle?, property: KProperty<*>): JsonObject? {
        return thisRef?.getString(inlineProperty)?.let {
            // Each read parses the stored text anew, so edits to the returned object are not
            // written back.
            PostUtils.gson.fromJson(it, JsonObject::class.java)
        }
    }

    operator fun setValue(thisRef: Bundle?, property: KProperty<*>, value: JsonObject?) {
        // A null value stores a null string, which reads back as null.
        thisRef?.putString(inlineProperty, value?.toString())
    }
}
