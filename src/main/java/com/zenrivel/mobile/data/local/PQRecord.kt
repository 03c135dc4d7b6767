/*
 * Stores one PQ log keyed by its uuid. PqLogDao sums pq_reps_diff per date, orders logs by date_ms
 * to find the latest one, and lists the logs whose dirty flag is set.
 */
package com.zenrivel.mobile.data.local

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

@Keep
@Entity(tableName = "pq")
data class PQRecord(
    @PrimaryKey @ColumnInfo(name = "_id") var uuid: String = "",
    var value: JsonObject? = null,
    var date: String? = null,
    @ColumnInfo(name = "pq_reps_diff") var pqRepsDiff: Int = 0,
    @ColumnInfo(name = "date_ms") var dateMs: Long = 0,
    @ColumnInfo(name = "pq_charge") var pqCharge: Float = 0.0f,
    @ColumnInfo(name = "pq_muscle") var pqMuscle: Float = 0.0f,
    @ColumnInfo(name = "dirty") var dirty: Boolean = false)
