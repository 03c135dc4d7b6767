/*
 * Runs the given setup on construction. It first cancels all WorkManager jobs whenever the stored
 * version differs from currentVersion, as on first launch when no version is stored.
 */
package com.zenrivel.mobile.workers

import android.content.Context
import com.zenrivel.mobile.util.subscribeCompletableAction

class WorkManagerSetup(context: Context, initialize: () -> Unit) {

    private val prefs = context.getSharedPreferences("pi_work_manager", Context.MODE_PRIVATE)

    init {
        val currentVersion = 1
        val savedVersion = prefs.getInt("version", -1)
        subscribeCompletableAction(false) {
            if (savedVersion != currentVersion) {
                PIWorkManager.cancelAll()
            }
            initialize()
            // The version is saved only after initialize returns, so if initialize throws, the
            // next launch cancels and initializes again.
            prefs.edit().putInt("version", currentVersion).apply()
        }
    }

}
