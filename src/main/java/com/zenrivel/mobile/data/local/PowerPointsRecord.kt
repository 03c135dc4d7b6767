/*
 * Stores one power points record as JSON keyed by uuid, with the dirty flag that
 * getDirtyPowerPointsLog reads.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(tableName = "power_points")
data class PowerPointsRecord(
    @PrimaryKey @ColumnInfo(name = "_id") var uuid: String = "",
    var value: JsonObject? = null,
    var dirty: Boolean = false
)
