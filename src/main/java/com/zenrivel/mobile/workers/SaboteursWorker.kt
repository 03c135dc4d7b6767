/*
 * Refreshes the Saboteurs feed through the repository when an auth session exists; without one it
 * does nothing and still reports success.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.WorkerParameters

/**
 * Refreshes Saboteurs feed.
 */
class SaboteursWorker(context: Context, workerParams: WorkerParameters) : PIWorker(context, workerParams) {

    override fun doWork(): Result {
        if (prefs.hasAuthSession()) {
            repository.refreshFeed(true)
        }
        return Result.success()
    }

}
