package com.zenrivel.mobile.repository

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

// Typed reads and writes of one key of a server JSON object; a missing key, JSON null or a value
// of another kind reads as null (false for booleans). The keys are listed in json-keys.md.

fun JsonObject?.jEl(key: String): JsonElement? = this?.get(key)?.takeUnless { it.isJsonNull }

fun JsonObject?.jStr(key: String): String? = jEl(key)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

fun JsonObject?.jNum(key: String): Number? =
    jEl(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let { p -> if (p.isNumber) p.asNumber else p.asString.toDoubleOrNull() }

fun JsonObject?.jInt(key: String): Int? = jNum(key)?.toInt()

fun JsonObject?.jLng(key: String): Long? = jNum(key)?.toLong()

fun JsonObject?.jFlt(key: String): Float? = jNum(key)?.toFloat()

fun JsonObject?.jBool(key: String): Boolean = jEl(key)?.takeIf { it.isJsonPrimitive }?.asString?.toBoolean() ?: false

fun JsonObject?.jObj(key: String): JsonObject? = jEl(key)?.takeIf { it.isJsonObject }?.asJsonObject

fun JsonObject?.jArr(key: String): JsonArray? = jEl(key)?.takeIf { it.isJsonArray }?.asJsonArray

/** Sets [key] to [value]: a JSON element as is, a string, number, boolean or char as a primitive, null as JSON null. */
fun JsonObject?.jPut(key: String, value: Any?) {
    this?.add(key, toJsonElement(value))
}

fun toJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Char -> JsonPrimitive(value)
    is Collection<*> -> JsonArray().apply { value.forEach { add(toJsonElement(it)) } }
    else -> JsonPrimitive(value.toString())
}
