package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import c.b.c.o

/**
 * The id is stored in column "type" and defaults to "1", so rows built with the default share one
 * key.
 */
@Entity(tableName = "dbinfo")
data class SyncData (

    @ColumnInfo(name = "type") @PrimaryKey val id: String = "1",
    var value: o = o()

)
