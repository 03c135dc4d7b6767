package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Delegates a nullable Long property to the given key of a JsonObject
internal inline class LongPrefDelegate(val inlineProperty: String) {

    /**
     * With no JsonObject the getter yields null and the setter does nothing.
     */
    operator fun getValue(
        thiz: JsonObject?,
        property: KProperty<*>
    ): Long? = thiz?.jLng(inlineProperty)

    operator fun setValue(
        thiz: JsonObject?,
        property: KProperty<*>,
        value: Long?
    ) {
        // Gson stores a null value as JsonNull rather than removing the key.
        thiz?.addProperty(inlineProperty, value)
    }
}
