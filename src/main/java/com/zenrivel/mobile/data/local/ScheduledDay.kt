/*
 * Room row in schedule holding one type per date, with the date as key.
 */
package com.zenrivel.mobile.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "schedule"
)
data class ScheduledDay(
    @PrimaryKey
    val date: String,
    val type: String
)
