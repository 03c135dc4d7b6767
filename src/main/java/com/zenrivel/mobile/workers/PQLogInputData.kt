package com.zenrivel.mobile.workers

import androidx.work.Data

object PQLogInputData {

    /**
     * from may be null and then reads back as null. The worker reads a missing reps as 0.
     */
    fun build(reps: Int, type: String, from: String?, date: String): Data {
        return Data.Builder().apply {
            putInt(REPS, reps)
            putString(TYPE, type)
            putString(FROM, from)
            putString(DATE, date)
        }.build()
    }

    /**
     * PQ reps count.
     */
    const val REPS = "pq_reps"

    /**
     * PQ type.
     */
    const val TYPE = "type"

    /**
     * optional meta data
     */
    const val FROM = "from"

    /**
     * date in day string format
     */
    const val DATE = "date"

}
