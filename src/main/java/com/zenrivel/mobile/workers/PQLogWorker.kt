/*
 * Records one PQ log entry from input built by PQLogInputData by passing it to
 * repository.createSchedule, then reports success.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.WorkerParameters
import com.zenrivel.mobile.util.formatDay

/**
 * Logs PQ from a single gym activity action.
 */
class PQLogWorker(context: Context, workerParams: WorkerParameters) : PIWorker(context, workerParams) {

    override fun doWork(): Result {
        // Missing inputs fall back to defaults: reps becomes 0, type becomes gym_manual, and date
        // becomes today's day string from the current time. from may stay null.
        val reps = inputData.getInt(PQLogInputData.REPS, 0)
        val type = inputData.getString(PQLogInputData.TYPE) ?: "gym_manual"
        val from = inputData.getString(PQLogInputData.FROM)
        val date = inputData.getString(PQLogInputData.DATE) ?: System.currentTimeMillis().formatDay()

        repository.createSchedule(reps, type, from, date, null, true)

        return Result.success()
    }

}
