/*
 * Room table row holding one reflection, keyed by the pair of day_id and date.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.google.gson.JsonObject

/**
 * A second row with the same day_id and date collides.
 */
@Entity(tableName = "reflection", primaryKeys = ["day_id", "date"])
data class Reflection(

    @ColumnInfo(name = "day_id") val dayId : String = "",

    val date : String = "",

    @ColumnInfo(name = "completed_at") val completedAt : Long = 0,

    val value : JsonObject? = null,

    val dirty : Boolean = false
) {
}
