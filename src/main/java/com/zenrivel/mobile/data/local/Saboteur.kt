package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(
    tableName = "saboteurs",
    indices = [Index(name = "R_name", value = ["name"])]
)
/**
 * name is the primary key, so one row per saboteur name.
 */
data class Saboteur (
    @PrimaryKey
    var name: String = "",
    var value: JsonObject? = null
)
