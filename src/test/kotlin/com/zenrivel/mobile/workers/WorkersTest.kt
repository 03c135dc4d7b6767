/*
 * Robolectric tests that run the app's WorkManager workers against BackendServer and then check
 * what the workers left in UserPreferences, AppSettings, the local store and on the server. Before
 * each test, setUp calls StandIn.fresh and goOnline and clears the local store off the main
 * thread. Each test then signs a user up, enqueues work by tag or unique name, and waits for it
 * with ended(tag) before asserting. The last test drives WorkManagerSetup twice to check which
 * work it replaces and which it keeps.
 */
package com.zenrivel.mobile.workers

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.ended
import com.zenrivel.mobile.goOnline
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.media.cache.CacheProvider
import com.zenrivel.mobile.repository.getMediaUrl
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.zenrivel.mobile.data.local.DataRepository as LocalStore

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Computed once per test from the real clock and used as the day for the daily log, the
     * schedule and the PQ logs.
     */
    private val today = System.currentTimeMillis().formatDay()

    @Before
    fun setUp() {
        StandIn.fresh()
        goOnline()
        // The local store is cleared off the main thread, the same way the tests read it below.
        offMain { LocalStore.obtain(app).clearAll() }
    }

    /** The startup sync as the welcome screen's SyncViewModel enqueues it. */
    private fun startupSync(): WorkInfo {
        // Unique work with REPLACE lets a second call in the same test start a new sync, and the
        // tag lets ended() wait for it.
        val work = OneTimeWorkRequest.Builder(SyncUserDataWorker::class.java).addTag("startup_sync").build()
        // result.get() blocks until WorkManager has recorded the enqueue, so ended() cannot miss
        // the work.
        WorkManager.getInstance().enqueueUniqueWork("startup_sync", ExistingWorkPolicy.REPLACE, work).result.get()
        // single() fails the test unless exactly one ended work carries the tag.
        return ended("startup_sync").single()
    }

    @Test
    fun startupSyncStoresTheUsersDataAndBR025EndsItWithThatCode() {
        StandIn.signUp("ann@example.com")
        assertEquals(WorkInfo.State.SUCCEEDED, startupSync().state)
        assertEquals("ann", UserPreferences(app).chatUsername)
        assertEquals("Practitioner", AppSettings.getInstance(app).getLevelTitle(1))
        // The signed-up user's schedule for today is expected to be day_3.
        assertEquals("day_3", offMain { LocalStore.obtain(app).getScheduledDayId(today) })

        val content = File.createTempFile("content", ".json").apply {
            // The replacement matches only this exact text, with one space after the colon; if the
            // file differs, the content stays unchanged.
            writeText(File("stubs/server/content.json").readText().replace("\"min_app_version\": \"1.4.0\"", "\"min_app_version\": \"9.0\""))
        }
        // BackendServer is restarted on port 0 with the edited content, so the next sync sees a
        // minimum app version of 9.0.
        BackendServer.start(0, content)
        val info = startupSync()
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertEquals("BR025", info.outputData.getString("error_code"))
    }

    @Test
    fun theMediaCachingWorkCachesTheMediaOfTodaysFocus() {
        StandIn.signUp("eve@example.com")
        // !! requires the server to have a daily log for today; the linked message of its day
        // focus gives the media URL to cache.
        val day = offMain { ApiClient(UserPreferences(app)).getDailyLog(today)!! }
        val link = PostUtils.getLinkedMessage(PostUtils.getDayFocus(day)).getMediaUrl()!!
        val cache = CacheProvider[app]!!
        cache.removeResource(link) // the cache outlives a test: another may have played it
        val work = OneTimeWorkRequest.Builder(OfflineMediaContentWorker::class.java).addTag("media_caching").build()
        WorkManager.getInstance().enqueue(work).result.get()
        assertEquals(WorkInfo.State.SUCCEEDED, ended("media_caching").single().state)
        assertTrue(link in cache.keys)
    }

    @Test
    fun aPqLogRecordedOfflineIsUploadedByTheNextPqLogWork() {
        StandIn.signUp("bob@example.com")
        // The server is down while this PQ log work runs, so the log can only be kept in the local
        // store.
        BackendServer.stop()
        PIWorkManager.enqueuePQLogWork(5, "gym_item", "gym_breath", today)
        ended("PI")
        assertEquals(1, offMain { LocalStore.obtain(app).allPowerLogs.size() })

        StandIn.fresh()
        StandIn.signUp("bob@example.com")
        PIWorkManager.enqueuePQLogWork(3, "gym_manual", null, today)
        // Both PQ log works under the PI tag, the offline one and this one, must have succeeded,
        // and the local store must end empty.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), ended("PI").map { it.state })
        assertEquals(0, offMain { LocalStore.obtain(app).allPowerLogs.size() })
        val logs = offMain { PostUtils.toMediaList(ApiClient(UserPreferences(app)).getPQLog(null, null)) }!!
        // Sorted because the server's order of the two logs is not part of the check.
        assertEquals(listOf(3, 5), logs.map { it.asJsonObject["rep_count"].asInt }.sorted())
    }

    @Test
    fun anAvatarUploadSendsTheFileAndKeepsItsUrl() {
        StandIn.signUp("cy@example.com")
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The path and MIME type go to the worker, which is expected to upload bytes 1, 2, 3 and
        // store a URL that serves them back.
        PIWorkManager.enqueueAvatarUpload(file.path, "image/png")
        assertEquals(WorkInfo.State.SUCCEEDED, ended("PI").single().state)
        assertEquals(listOf<Byte>(1, 2, 3), URL(UserPreferences(app).avatar).readBytes().toList())
    }

    @Test
    fun aStartupSyncThatCannotReachTheServerStillSucceedsWithoutACode() {
        StandIn.signUp("dee@example.com")
        BackendServer.stop()
        val info = startupSync()
        StandIn.fresh()
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // Without a reachable server the sync still succeeds and sets no error_code.
        assertEquals(null, info.outputData.getString("error_code"))
    }

    @Test
    fun anAvatarUploadWithoutItsInputFailsAndOneThatCannotBeSentIsRetried() {
        // No input data is given, so the worker is expected to fail outright rather than retry.
        WorkManager.getInstance().enqueue(OneTimeWorkRequest.Builder(UploadAvatarWorker::class.java).addTag("bare").build())
        assertEquals(WorkInfo.State.FAILED, ended("bare").single().state)

        PIWorkManager.enqueueAvatarUpload(File.createTempFile("avatar", ".png").path, "image/png") // no session
        // Polls for up to 10 s until the upload has run at least once and is no longer running,
        // idling the main looper between polls.
        val end = System.currentTimeMillis() + 10_000
        var upload = WorkManager.getInstance().getWorkInfosByTag("PI").get().single()
        while ((upload.runAttemptCount == 0 || upload.state == WorkInfo.State.RUNNING) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
            upload = WorkManager.getInstance().getWorkInfosByTag("PI").get().single()
        }
        // Comparing pairs reports both the state and the attempt count when it fails; ENQUEUED
        // after one attempt means a retry is scheduled.
        assertEquals(WorkInfo.State.ENQUEUED to 1, upload.state to upload.runAttemptCount)
    }

    @Test
    fun aNewWorkVersionCancelsTheOldWorkOnceAndThePeriodicWorkIsKeptAfterwards() {
        // The id of the periodic caching work enqueued before any setup, to compare against the id
        // after setup.
        val old = PIWorkManager.enqueuePeriodicMediaContentCachingWork().let { periodic("media_content_caching_periodic") }
        fun setUpWork() {
            val done = CountDownLatch(1)
            // The latch waits up to 10 s for the setup callback; the loop then waits up to 10 s
            // more for the version 1 recorded in the pi_work_manager preferences.
            WorkManagerSetup(app) { PIWorkManager.enqueueStartupWork(); PIWorkManager.enqueuePeriodicWork(); done.countDown() }
            done.await(10, TimeUnit.SECONDS)
            val end = System.currentTimeMillis() + 10_000
            while (app.getSharedPreferences("pi_work_manager", 0).getInt("version", -1) != 1 && System.currentTimeMillis() < end) Thread.sleep(5)
        }
        setUpWork()
        val caching = periodic("media_content_caching_periodic")
        val sync = periodic("sync_user_data_periodic")
        // A new id means setup cancelled the earlier periodic work and enqueued it again.
        assertNotEquals(old, caching)
        assertEquals(listOf(WorkInfo.State.SUCCEEDED, WorkInfo.State.SUCCEEDED), (ended("sync_saboteurs_one_shot") + ended("sync_user_profile_one_shot")).map { it.state })

        setUpWork()
        // A second setup, with version 1 already recorded, must keep both periodic works under
        // their ids.
        assertEquals(listOf(caching, sync), listOf(periodic("media_content_caching_periodic"), periodic("sync_user_data_periodic")))
    }

    /**
     * The id of the one unfinished work under the unique name; single() throws if there are none
     * or several.
     */
    private fun periodic(name: String) = WorkManager.getInstance().getWorkInfosForUniqueWork(name).get().single { !it.state.isFinished }.id
}
