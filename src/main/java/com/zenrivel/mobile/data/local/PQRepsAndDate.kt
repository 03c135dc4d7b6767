/*
 * Carries one row of getPqRepsAndDates: a date and its summed reps.
 */
package com.zenrivel.mobile.data.local

import androidx.room.ColumnInfo

data class PQRepsAndDate (

    @ColumnInfo(name = "pq_reps_diff") var pqReps: Int = 0,
    var date: String? = null

)
