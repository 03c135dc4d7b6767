/*
 * Defines the Room row for one element of a day on a date. The index on day_id and date serves
 * lookups of all elements of a day on a date, such as SyncDao.getElements.
 */
package com.zenrivel.mobile.data.local

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import com.google.gson.JsonObject

/**
 * Keyed by id and date; the same id may be stored again on another date.
 */
@Entity(
    tableName = "element", primaryKeys = ["_id", "date"], indices = [Index(
        name = "index_element_day_id_date", value = ["day_id", "date"]
    )]
)

/**
 * survey has no default, so every construction must pass it; type defaults to "text_input" and
 * dirty to false.
 */
data class Element(
    @NonNull
    @ColumnInfo(name = "_id")
    var id: String = "",
    var date: String = "",
    @ColumnInfo(name = "day_id")var dayId: String = "",
    @ColumnInfo(name = "step_id")var stepId: String = "",
    var value: JsonObject? = null,
    @ColumnInfo(name = "user_value") var userValue: String? = null,
    @ColumnInfo(name = "type") var type: String = "text_input",
    var dirty: Boolean = false,

    @ColumnInfo(name = "survey") var survey: Boolean
)
