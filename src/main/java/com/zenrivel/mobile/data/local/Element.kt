package com.zenrivel.mobile.data.local

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import c.b.c.o

/**
 * element_id alone is the primary key, so the four-column unique index cannot admit any row the
 * key would not; the same id on another date conflicts.
 */
@Entity(
    tableName = "steps", indices = [Index(
        name = "steps_index",
        unique = true, value = ["date","day_id", "step_id","element_id"]
    )]
)

data class Element(
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "element_id")
    var id: String = "",
    var date: String = "",
    @ColumnInfo(name = "day_id")var dayId: String = "",
    @ColumnInfo(name = "step_id")var stepId: String = "",
    var value: o? = null,
    @ColumnInfo(name = "user_value") var userValue: String? = null,
    @ColumnInfo(name = "type") var type: String = "text_input",
    var dirty: Boolean = false,

    @ColumnInfo(name = "survey") var survey: Boolean
)
