/*
 * Stores one focus row for each day_id and date, with start and completion times that stay 0 until
 * set.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.google.gson.JsonObject

/**
 * Inserting the same day_id and date again replaces the row, under SyncDao.insertFocus's REPLACE
 * strategy.
 */
@Entity(tableName = "focus", primaryKeys = ["day_id", "date"])
data class Focus (
    @ColumnInfo(name = "day_id") var dayId: String = "",
    var date: String = "",
    @ColumnInfo(name = "started_at") var startedAt: Long = 0,
    @ColumnInfo(name = "completed_at") var completedAt: Long = 0,
    var value: JsonObject? = null,
    var dirty: Boolean = false
)
