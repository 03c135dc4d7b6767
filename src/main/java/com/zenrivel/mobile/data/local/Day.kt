package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(
    tableName = "days",
    indices = [Index(name = "R_date", value = ["date"])]
)
/**
 * Keyed by id. The date index is not unique, so many days may share a date.
 */
data class Day(
    @PrimaryKey
    var id: String = "",
    var date: String = "",
    var value: JsonObject? = null
)
