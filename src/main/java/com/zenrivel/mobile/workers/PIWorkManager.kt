/*
 * Builds and enqueues the app's WorkManager jobs. One-time syncs are unique work with REPLACE, so
 * calling one again drops any pending copy and starts a fresh one. The two periodic jobs run every
 * 3 hours, and the ensure methods create them only when no unfinished instance exists. Every
 * request is built by oneTimeRequest or periodicRequest, which add the shared "PI" tag. All jobs
 * except the PQ log require a connected network. cancelAll and the ensure methods block on futures
 * until WorkManager answers.
 */
package com.zenrivel.mobile.workers

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.Operation
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrivel.mobile.util.Logging
import java.util.concurrent.TimeUnit

object PIWorkManager {

    fun cancelAll(): Operation.State.SUCCESS {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "cancelAllWorks")
        // result.get() blocks until the cancellation is recorded and throws if the operation
        // failed, so a normal return is the SUCCESS state. cancelAllWork cancels every job in
        // WorkManager, not only the ones tagged PI.
        return workManager.cancelAllWork().result.get()
    }

    fun enqueueOneShotSyncSaboteursWork(): Operation {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "enqueueOneShotSyncSaboteursWork")
        val worker = oneTimeRequest(SaboteursWorker::class.java)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .addTag("sync_saboteurs_one_shot")
        // REPLACE cancels any queued or running saboteurs sync under this name before adding the
        // new one, so at most one copy exists.
        return workManager.enqueueUniqueWork("sync_saboteurs_one_shot", ExistingWorkPolicy.REPLACE, worker.build())
    }

    fun enqueueOneShotSyncUserProfileWork(): Operation {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "enqueueOneShotSyncUserProfileWork")
        val worker = oneTimeRequest(UserWorker::class.java)
            .addTag("sync_user_profile_one_shot")
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
        // Follows the same unique-name REPLACE rule as the saboteurs sync; the builder's order of
        // tag and constraints does not change the request.
        return workManager.enqueueUniqueWork("sync_user_profile_one_shot", ExistingWorkPolicy.REPLACE, worker.build())
    }

    /** What was stored here and not yet sent (a day's answers and points) goes up with a one-time user sync. */
    fun scheduleUpload(): Operation {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "scheduleUpload")
        val worker = oneTimeRequest(SyncUserDataWorker::class.java)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .addTag("upload_one_shot")
        // Repeated calls collapse into one upload: a still-pending upload is cancelled and
        // replaced by this request.
        return workManager.enqueueUniqueWork("upload_one_shot", ExistingWorkPolicy.REPLACE, worker.build())
    }

    /** After the startup sync: the saboteurs and the profile once more. */
    fun enqueueStartupWork() {
        // These are separate unique works with no chaining, so they may run in either order or at
        // the same time.
        enqueueOneShotSyncSaboteursWork()
        enqueueOneShotSyncUserProfileWork()
    }

    /** Keeps the periodic user sync and media caching that are already scheduled. */
    fun enqueuePeriodicWork() {
        ensurePeriodicSyncUserDataWork()
        ensurePeriodicMediaContentCachingWork()
    }

    fun enqueuePeriodicSyncUserDataWork(): Operation {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "enqueuePeriodicSyncUserDataWork")
        // Runs once per 3-hour interval while the network is connected.
        val worker = periodicRequest(SyncUserDataWorker::class.java, 3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .addTag("startup_sync")
            .addTag("sync_user_data_periodic")
        // REPLACE discards the current schedule and its timing; ensurePeriodicSyncUserDataWork
        // avoids that by enqueueing only when no active schedule exists.
        return workManager.enqueueUniquePeriodicWork("sync_user_data_periodic", ExistingPeriodicWorkPolicy.REPLACE, worker.build())
    }

    fun enqueuePeriodicMediaContentCachingWork(): Operation {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "enqueuePeriodicMediaContentCachingWork")
        // Uses the same 3-hour, connected-network schedule as the user data sync, but runs
        // OfflineMediaContentWorker.
        val worker = periodicRequest(OfflineMediaContentWorker::class.java, 3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
            .addTag("sync_offline_content")
            .addTag("media_content_caching_periodic")
        return workManager.enqueueUniquePeriodicWork("media_content_caching_periodic", ExistingPeriodicWorkPolicy.REPLACE, worker.build())
    }

    fun ensurePeriodicSyncUserDataWork(): WorkInfo? {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "ensurePeriodicSyncUserDataWork")
        // get() blocks until WorkManager returns the infos for this name. find keeps the first one
        // that is not finished (enqueued, running or blocked), so a cancelled, failed or succeeded
        // entry counts as absent.
        val existing = workManager.getWorkInfosForUniqueWork("sync_user_data_periodic").get()?.find { !it.state.isFinished }
        if (existing == null){
            enqueuePeriodicSyncUserDataWork()
        } else {
            Logging.debug("PIWorkManager", existing.toString())
        }
        // Returns the live WorkInfo when one was kept, or null when a new schedule was just
        // enqueued; the enqueue Operation is not awaited.
        return existing
    }

    fun ensurePeriodicMediaContentCachingWork(): WorkInfo? {
        val workManager = WorkManager.getInstance()
        Logging.debug("PIWorkManager", "ensurePeriodicMediaContentCachingWork")
        // Same check as ensurePeriodicSyncUserDataWork, against the media caching unique name.
        val existing = workManager.getWorkInfosForUniqueWork("media_content_caching_periodic").get()?.find { !it.state.isFinished }
        if (existing == null){
            enqueuePeriodicMediaContentCachingWork()
        } else {
            Logging.debug("PIWorkManager", existing.toString())
        }
        return existing
    }

    fun enqueuePQLogWork(reps: Int, type: String, from: String?, date: String): Unit {
        val workManager = WorkManager.getInstance()
        val worker = oneTimeRequest(PQLogWorker::class.java)
            .setInputData(PQLogInputData.build(reps, type, from, date))
        // Plain enqueue with no unique name and no network constraint: each call adds its own job,
        // so two calls log two entries.
        workManager.enqueue(worker.build())
    }

    fun enqueueAvatarUpload(path: String, type: String) {
        val workManager = WorkManager.getInstance()
        val worker = oneTimeRequest(UploadAvatarWorker::class.java)
            .setInputData(UploadAvatarInputData.build(path, type))
            .setConstraints(Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build())
        // Also not unique: each call queues a separate upload, which waits for a connected
        // network.
        workManager.enqueue(worker.build())
    }

    private fun oneTimeRequest(workerClass: Class<out PIWorker>): OneTimeWorkRequest.Builder {
        // Each one-time request carries the "PI" tag in addition to its own tags.
        return OneTimeWorkRequest.Builder(workerClass)
            .addTag("PI")
    }

    private fun periodicRequest(workerClass: Class<out PIWorker>, interval: Long, unit: TimeUnit): PeriodicWorkRequest.Builder {
        return PeriodicWorkRequest.Builder(workerClass, interval, unit)
            .addTag("PI")
    }

}
