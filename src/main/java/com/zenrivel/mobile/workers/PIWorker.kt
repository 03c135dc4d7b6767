/*
 * Base class for the workers in this package. Each instance gets its own UserPreferences and
 * DataRepository, built from the application context, which subclasses use as prefs and
 * repository.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.DataRepository

abstract class PIWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {

    protected val prefs = UserPreferences(context.applicationContext)
    protected val repository = DataRepository(context.applicationContext)

}
