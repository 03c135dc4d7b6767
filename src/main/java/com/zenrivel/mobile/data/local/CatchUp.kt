/*
 * Room row in catch_ups, keyed by date plus target, holding a caught-up time and a dirty flag.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(
    tableName = "catch_ups",
    primaryKeys = ["date", "target"]
)
data class CatchUp(
    var date: String,
    var target: String,
    @ColumnInfo(name = "caught_up_at") val caughtUpAt: Long,
    var dirty: Boolean
)
