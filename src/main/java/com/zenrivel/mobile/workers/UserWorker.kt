/*
 * Reloads the current user profile from the repository when an auth session exists; otherwise it
 * skips the load and still reports success.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.WorkerParameters

/**
 * Refreshes current user profile.
 */
class UserWorker(context: Context, workerParams: WorkerParameters) : PIWorker(context, workerParams) {

    override fun doWork(): Result {
        if (prefs.hasAuthSession()) {
            repository.loadCurrentUser(force = true)
        }
        return Result.success()
    }

}
