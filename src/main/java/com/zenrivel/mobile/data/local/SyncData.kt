package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

/**
 * The id is stored in column "_id" and defaults to "1", so rows built with the default share one
 * key.
 */
@Entity(tableName = "sync")
data class SyncData (

    @ColumnInfo(name = "_id") @PrimaryKey val id: String = "1",
    var value: JsonObject = JsonObject()

)
