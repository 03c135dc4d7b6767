package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.google.gson.JsonObject

@Entity(
    tableName = "challenge",
    primaryKeys = ["_id", "date"],
    indices = [Index(name = "index_challenge_day_id_date", value = ["day_id", "date"])],
)
/**
 * Keyed by id and date. The day index is not unique, so a day holds several challenges.
 */
data class Challenge(
    @ColumnInfo(name = "_id") var id: String = "",
    var date: String = "",
    @ColumnInfo(name = "day_id") var dayId: String = "",
    var position: Int = 0,
    @ColumnInfo(name = "started_at") var startedAt: Long = 0,
    @ColumnInfo(name = "completed_at") var completedAt: Long = 0,
    var value: JsonObject? = null,
    var dirty: Boolean = false
)
