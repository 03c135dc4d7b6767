package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.google.gson.JsonObject

@Entity(
    tableName = "day",
    primaryKeys = ["_id", "date"]
)
/**
 * Keyed by id and date, so many days may share a date.
 */
data class Day(
    @ColumnInfo(name = "_id") var id: String = "",
    var date: String = "",
    var value: JsonObject? = null
)
