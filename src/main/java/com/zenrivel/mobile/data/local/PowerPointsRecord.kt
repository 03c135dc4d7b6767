package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import c.b.c.o

/**
 * uuid is the key, so both DAOs' inserts overwrite a record with the same uuid.
 */
@Entity(tableName = "power_points")
data class PowerPointsRecord(
    @PrimaryKey @ColumnInfo(name = "uuid") var uuid: String = "",
    var value: o? = null,
    var dirty: Boolean = false
)
