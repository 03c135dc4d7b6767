/*
 * Runs the repository's default sync when the user is logged in. An API error turns into a failed
 * result whose output carries the code under error_code.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.Data
import androidx.work.WorkerParameters
import com.zenrivel.mobile.api.ApiException

/**
 * Synchronizes user data and reports the API error code on failure.
 */
class SyncUserDataWorker(context: Context, workerParams: WorkerParameters) : PIWorker(context, workerParams) {

    override fun doWork(): Result {
        var errorCode: String? = null
        if (prefs.hasAuthSession()) {
            // Only an ApiException sets errorCode. Other errors leave it null, so the worker
            // returns success. If onError fires more than once, the last code wins.
            repository.runWithDefaults(
                onError = { e ->
                    if (e is ApiException) {
                        errorCode = e.code
                    }
                },
                force = true)
        }
        return errorCode?.let {
            val output = Data.Builder().putString("error_code", it).build()
            return Result.failure(output)
        } ?: Result.success()
    }

}
