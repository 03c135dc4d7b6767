package com.zenrivel.mobile

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric makes a new application for each test in the same process, and PIApplication
 * initialises WorkManager, which allows that once: the last test's instance is dropped first, and
 * with it the constraint trackers, which hold the application that they were made for; so is the
 * local broadcast manager, whose receivers would otherwise hear a late broadcast of an earlier test
 * (a "data_removed" sends MainActivity to the welcome screen).
 */
class WorkManagerReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", Trackers::class.java to "sInstance",
                LocalBroadcastManager::class.java to "mInstance")) {
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
