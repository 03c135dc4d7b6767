package com.zenrivel.mobile.data.local

import androidx.annotation.NonNull
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * date is the key, so there is one pause row per date; nextDay may be null.
 */
@Entity(tableName = "weekly_pause")
data class PauseDay (

    @PrimaryKey @NonNull val date: String,
    val nextDay: String?

)
