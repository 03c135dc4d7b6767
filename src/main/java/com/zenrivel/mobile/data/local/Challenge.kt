package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(
    tableName = "challenges",
    indices = [Index(name = "R_date", value = ["date"])],
)
/**
 * Keyed by id. The R_date index is not unique, so several challenges may share a date.
 */
data class Challenge(
    @PrimaryKey
    var id: String = "",
    var date: String = "",
    var dayId: String = "",
    var position: Int = 0,
    var startedAt: Long = 0,
    var completedAt: Long = 0,
    var value: JsonObject? = null,
    var dirty: Boolean = false
)
