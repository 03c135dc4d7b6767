/*
 * Single-row Room entity in catch_up_data. Its id defaults to "1", the row CatchUpDao reads and
 * replaces.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Entity(
    tableName = "catch_up_data"
)
data class CatchUpData (
    @PrimaryKey @ColumnInfo(name = "_id")
    val id: String = "1",
    val value: JsonObject
)
