package com.zenrivel.mobile.data.local

import androidx.room.Entity

/**
 * One row per date and target pair. insertCatchUp replaces an existing pair.
 */
@Entity(
    tableName = "catch_up",
    primaryKeys = ["date", "target"]
)
data class CatchUp(
    var date: String,
    var target: String,
    val caughtUpAt: Long,
    var dirty: Boolean
)
