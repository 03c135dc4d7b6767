package com.zenrivel.mobile.repository

import com.google.gson.JsonObject
import kotlin.reflect.KProperty

// Delegates a nullable Int property to the given key of a JsonObject
internal inline class IntPrefDelegate(val inlineProperty: String) {

    /**
     * With no JsonObject the getter yields null and the setter does nothing.
     */
    operator fun getValue(
        thiz: JsonObject?,
        property: KProperty<*>
    ): Int? = thiz?.jInt(inlineProperty)

    operator fun setValue(
        thiz: JsonObject?,
        property: KProperty<*>,
        value: Int?
    ) {
        // Gson stores a null value as JsonNull rather than removing the key.
        thiz?.addProperty(inlineProperty, value)
    }
}
