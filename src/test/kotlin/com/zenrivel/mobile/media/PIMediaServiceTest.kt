/*
 * Runs PIMediaService under Robolectric against a MediaFixture that serves a 20-second silent MP3.
 * The service is created and started with a start intent, and init registers its binder, so a
 * PIMediaServiceClient's bind reaches this very instance. Each test collects every PlaybackData
 * the client emits and steps the fixture's clocks until a state is reached. It then checks the
 * progress and reps, the audio focus, or the foreground notification's buttons. tearDown destroys
 * the service and closes the fixture, which also resets the Rx scheduler hooks.
 */
package com.zenrivel.mobile.media

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.lifecycle.Observer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PIMediaServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = MediaFixture(seconds = 20)
    private val controller = Robolectric.buildService(PIMediaService::class.java, Intent().setAction("start"))
    private val service = controller.create().startCommand(0, 1).get()
    /**
     * The shadow records focus requests and abandoned listeners, which the focus test compares.
     */
    private val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    init {
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PIMediaService::class.java), service.onBind(null))
    }

    @After
    fun tearDown() {
        controller.destroy()
        media.close()
    }

    /**
     * Only the id differs between the descriptors a test builds.
     */
    private fun descriptor(id: String) =
        PIMediaDescriptor(id, "2026-12-16", 4, media.uri, "Gym", "Sitting", 20, Intent(), PIGymDescriptor(60))

    /** A connected client and what it sees. */
    private fun client(descriptor: PIMediaDescriptor, seen: MutableList<PlaybackData>) =
        PIMediaServiceClient(app, media.owner, descriptor).apply {
            connect()
            observe(Observer { seen += it })
            // One fixture step of 10 ms lets the bind complete and the first state arrive before
            // the test issues commands.
            media.run(10)
        }

    @Test
    fun aClientPlaysPausesSeeksAndStopsAGym() {
        val seen = ArrayList<PlaybackData>()
        val client = client(descriptor("gym1"), seen)

        client.play()
        media.runUntil { seen.last().uiState == PlaybackState.PLAYING }
        media.run(5000)
        // Five seconds played give a totalProgress near 5000 ms and 5 reps.
        assertEquals(5000.0, seen.last().totalProgress.toDouble(), 50.0)
        assertEquals(5, seen.last().pqReps)

        client.pause()
        media.run(2000)
        assertEquals(PlaybackState.PAUSE, seen.last().uiState)

        // A seek while paused stays paused and adds no reps.
        client.seekTo(15_000)
        media.runUntil { seen.last().uiState == PlaybackState.PAUSE && seen.last().progress == 15_000L }
        assertEquals(5, seen.last().pqReps)

        // Release puts the state back to INIT with progress 0.
        client.release()
        media.run(10)
        assertEquals(PlaybackState.INIT, seen.last().uiState)
        assertEquals(0L, seen.last().progress)
    }

    @Test
    fun focusIsGivenBackAtTheEndAndTheNextPlayAsksAfresh() {
        val first = ArrayList<PlaybackData>()
        client(descriptor("gym1"), first).play()
        media.runUntil { first.last().uiState == PlaybackState.PLAYING }
        // The listener from the first play is kept. At ENDED that same listener is the one given
        // up.
        val firstListener = audio.lastAudioFocusRequest.listener
        media.runUntil { first.last().uiState == PlaybackState.ENDED }
        assertSame(firstListener, audio.lastAbandonedAudioFocusListener)

        val second = ArrayList<PlaybackData>()
        client(descriptor("gym2"), second).play()
        media.runUntil { second.last().uiState == PlaybackState.PLAYING }
        val secondListener = audio.lastAudioFocusRequest.listener
        // The second play sends a new focus request with its own listener.
        assertNotSame(firstListener, secondListener)

        // a loss of focus pauses what plays now
        secondListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        media.run(10)
        assertEquals(PlaybackState.PAUSE, second.last().uiState)
    }

    @Test
    fun theNotificationsButtonsDriveThePlayback() {
        val seen = ArrayList<PlaybackData>()
        client(descriptor("gym1"), seen).play()
        media.runUntil { seen.last().uiState == PlaybackState.PLAYING }

        val playing = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Rewind", "Pause", "Forward"), playing.actions.map { it.title })
        // Each button's PendingIntent is built immutable.
        assertTrue(playing.actions.all { shadowOf(it.actionIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0 })

        // the pause button's intent comes back to the service
        controller.withIntent(shadowOf(playing.actions[1].actionIntent).savedIntent).startCommand(0, 2)
        media.run(10)
        assertEquals(PlaybackState.PAUSE, seen.last().uiState)
        assertTrue(shadowOf(service).isForegroundStopped)

        // paused, the notification can be swiped away, which stops the playback
        val paused = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
            .allNotifications.single()
        assertEquals("Play", paused.actions[1].title)
        // The notification's delete intent, sent as start 3, ends playback back at INIT.
        controller.withIntent(shadowOf(paused.deleteIntent).savedIntent).startCommand(0, 3)
        media.run(10)
        assertEquals(PlaybackState.INIT, seen.last().uiState)
    }
}
