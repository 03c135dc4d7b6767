package com.zenrivel.mobile.data.local

import androidx.room.TypeConverter
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

/**
 * Room uses these pairs to write JsonArray and JsonObject columns as JSON text and to parse them
 * back on read; null stays null.
 */
class JsonConverter {
    @TypeConverter
    fun parseArray(json: String?): JsonArray? {
        return PostUtils.gson.fromJson(json, JsonArray::class.java)
    }

    @TypeConverter
    fun arrayToJson(obj: JsonArray?): String? {
        return obj?.let { PostUtils.gson.toJson(it) }
    }

    @TypeConverter
    fun parseObject(json: String?): JsonObject? {
        return PostUtils.gson.fromJson(json, JsonObject::class.java)
    }

    @TypeConverter
    fun objectToJson(obj: JsonObject?): String? {
        return obj?.let { PostUtils.gson.toJson(it) }
    }
}
