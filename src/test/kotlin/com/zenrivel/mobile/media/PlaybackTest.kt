/*
 * Tests Playback on its own, attached to a SimpleExoPlayer built here and fed the MediaFixture's
 * 20-second MP3, to show how played time becomes totalProgress and pqReps. start() observes,
 * attaches the player, prepares a progressive source over HTTP, plays, and steps until PLAYING.
 * tearDown releases the player and closes the fixture.
 */
package com.zenrivel.mobile.media

import android.content.Intent
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val media = MediaFixture(seconds = 20)
    private val player = SimpleExoPlayer.Builder(app).build()
    private val playback = Playback(
        PIMediaDescriptor("gym1", "2026-12-16", 4, media.uri, "Gym", "Sitting", 20, Intent(), PIGymDescriptor(60)))
    private val seen = ArrayList<PlaybackData>()

    @After
    fun tearDown() {
        player.release()
        media.close()
    }

    private fun start() {
        playback.observe(media.owner, Observer { seen += it })
        playback.attachPlayer(player)
        playback.prepare(ProgressiveMediaSource.Factory(DefaultDataSourceFactory(app, "android")))
        playback.play()
        media.runUntil { seen.last().uiState == PlaybackState.PLAYING }
    }

    @Test
    fun onlyTimePlayedCountsTowardTheReps() {
        start()
        media.run(3000)
        assertEquals(3000.0, seen.last().totalProgress.toDouble(), 50.0)
        assertEquals(3, seen.last().pqReps)

        // jumps forward and back, and time spent paused, add nothing
        playback.seekTo(12_000)
        media.run(2000)
        playback.rewind()
        media.run(2000)
        playback.pause()
        media.run(3000)
        val last = seen.last()
        assertEquals(PlaybackState.PAUSE, last.uiState)
        assertEquals(7000.0, last.totalProgress.toDouble(), 100.0)
        // 7000 ms played give 7 reps.
        assertEquals(7, last.pqReps)
        assertEquals(6000.0, last.progress.toDouble(), 100.0)
    }

    @Test
    fun theEndKeepsTheRepsAndLetsThePlayerGo() {
        start()
        // The forward jump skips part of the track, so the reps at the end stay under what the
        // full 20 s would give.
        playback.seekForward()
        media.runUntil { seen.last().uiState == PlaybackState.ENDED }
        val end = seen.last()
        assertEquals(0L, end.progress)
        assertEquals(0L, end.totalProgress)
        assertTrue(end.pqReps in 9..10)

        // detached: commands reach the shared player no more
        playback.pause()
        playback.seekTo(3000)
        assertTrue(player.playWhenReady)
        assertEquals(19_980L, player.currentPosition)
    }
}
