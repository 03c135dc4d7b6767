/*
 * Holds one gym row whose JSON array is the whole stored value.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonArray

/**
 * id defaults to 1, which is the row getGym reads.
 */
@Entity(tableName = "gym")
data class Gym(
    @ColumnInfo(name = "_id") @PrimaryKey val id: Long = 1,
    var value: JsonArray? = null
)
