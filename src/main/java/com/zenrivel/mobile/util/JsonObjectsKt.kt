/*
 * Gson JsonArray helpers that treat each element as an object, so any element that is not an
 * object makes asJsonObject throw. A null array gives an empty list.
 */
package com.zenrivel.mobile.util

import com.google.gson.JsonArray
import com.google.gson.JsonObject

val JsonArray.firstObject: JsonObject?
    get() = firstOrNull()?.asJsonObject

fun JsonArray.removeFirstObject(filter: (JsonObject) -> Boolean) {
    indexOfFirst { filter(it.asJsonObject) }.let {
        if (it >= 0) {
            remove(it)
        }
    }
}

fun JsonArray?.toJsonObjects(): List<JsonObject> = this?.map {
    it.asJsonObject
} ?: emptyList()
