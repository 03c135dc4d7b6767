/*
 * Stores one pause_day row for each date, with an optional next day.
 */
package com.zenrivel.mobile.data.local

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * date is the key, so each date holds at most one row.
 */
@Entity(tableName = "pause_day")
data class PauseDay (

    @PrimaryKey @NonNull val date: String,
    @ColumnInfo(name = "next_day") val nextDay: String?

)
