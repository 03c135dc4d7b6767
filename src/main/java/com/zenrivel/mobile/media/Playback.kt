package com.zenrivel.mobile.media

import android.os.Handler
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.s
import c.b.a.b.p0.o
import c.b.a.b.y
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * State for one descriptor. It holds a player only from attachPlayer until the listener sees state
 * 1 or 4; without one every command does nothing.
 */
class Playback(private val descriptor: MediaDescriptor) {

  private val liveState = s<PlaybackData>()
  /**
   * The no-argument Handler binds to the calling thread's Looper, so a Playback must be built on a
   * thread that has one.
   */
  private val handler = Handler()
  private val loadingRunnable: Runnable = LoadingRunnable()
  private val playerListener = PlayerListener()

  private var player: c.b.a.b.i? = null
  private var currentState: PlaybackData
  private var progressDisposable: e.b.p.b? = null

  init {
    // descriptor.duration is scaled by 1000, e.g. 300 becomes 300_000, until updatePosition
    // replaces it with h().
    currentState = PlaybackData(
      descriptor = descriptor,
      progress = 0L,
      duration = descriptor.duration * 1000L,
      totalProgress = 0L,
      pqReps = 0,
      uiState = PlaybackState.INIT
    )

    liveState.m(currentState)
  }

  fun observe(owner: LifecycleOwner, observer: Observer<PlaybackData>) =
    liveState.i(owner, observer)

  fun removeStateObserver(observer: Observer<PlaybackData>) = liveState.j(observer)

  fun unregisterObserver(observer: Observer<PlaybackData>) =
    liveState.n(observer)

  fun attachPlayer(player: c.b.a.b.i) {
    this.player = player
    player.k(playerListener)
  }

  fun prepare(mediaSourceFactory: o.b) {
    player?.j(
      mediaSourceFactory.a(descriptor.uri))
  }

  val state: PlaybackData?
    get() = liveState.d()

  fun play() {
    player?.a(true)
  }

  fun pause() {
    player?.a(false)
  }

  fun stop() {
    player?.stop()
  }

  fun seekTo(ms: Long) {
    player?.o(ms)
  }

  fun seekForward() {
    player?.run {
      val newPosition = b() + 10000
      // b() 55_000 gives 65_000, cut to 60_000 when h() is 60_000.
      o(min(newPosition, h()))
    }
  }

  fun rewind() {
    player?.run {
      val newPosition = b() - 10000
      // b() 4_000 gives -6_000, raised to 0.
      o(max(newPosition, 0L))
    }
  }

  fun reset() {
  }

  private fun disposeProgressTimer() {
    progressDisposable?.takeIf { !it.g() }?.run {
      f()
    }

    progressDisposable = null
  }

  private fun startProgressTimer() {
    // At most one timer exists; disposeProgressTimer nulls the field so the next PLAYING starts a
    // fresh one.
    if (progressDisposable == null) {
      progressDisposable = e.b.h.f(1L, TimeUnit.SECONDS, e.b.u.a.a())
          .i(e.b.o.b.a.a())
          .m(object : e.b.r.c<Long> {
            override fun d(t: Long) {
              val newProgress = player?.b() ?: 0L
              val newDuration = player?.h() ?: 0L
              val isPlaying = player?.g() == 3 && player?.e() == true

              updatePosition(newProgress, newDuration, isPlaying)
            }
          })
    }
  }

  private fun updatePosition(newProgress: Long, newDuration: Long, playing: Boolean) {
    // Progress 10_000 to 11_000 while playing adds 1_000; a backward move such as a rewind adds
    // nothing.
    val progressDelta = newProgress - currentState.progress

    // only time actually played counts toward the total
    val totalProgressDelta = if (progressDelta > 0 && playing) progressDelta else 0L
    val totalProgress = currentState.totalProgress + totalProgressDelta

    val pqRepsPerMinute = descriptor.gymDescriptor?.repsPerMinute ?: 0
    // Float division, then rounded: 90_000 ms at 4 reps per minute gives 6; no gymDescriptor gives
    // 0.
    val pqReps = ((totalProgress * pqRepsPerMinute) / 60_000f).roundToInt()

    currentState = currentState.copy(
      duration = newDuration,
      progress = newProgress,
      totalProgress = totalProgress,
      pqReps = pqReps
    )

    liveState.m(currentState)
  }

  private fun applyState(uiState: PlaybackState) {
    currentState = currentState.copy(uiState = uiState)
    liveState.m(currentState)
  }

  private inner class PlayerListener : y.a {
    override fun d(playWhenReady: Boolean, playbackState: Int) {
      when (playbackState) {
        1 -> {
          player?.n(playerListener)
          player = null
          disposeProgressTimer()

          currentState = currentState.copy(uiState = PlaybackState.INIT, progress = 0, totalProgress = 0)
          liveState.m(currentState)
        }
        2 -> {
          // LOADING appears only if no other state arrives within 300 ms, since any state but 2
          // cancels the runnable below.
          handler.postDelayed(loadingRunnable, 300)

          if (playWhenReady) {
            applyState(PlaybackState.PLAYING_BUFFERING)
          } else {
            applyState(PlaybackState.PAUSE_BUFFERING)
          }
        }
        3 -> {
          if (playWhenReady) {
            applyState(PlaybackState.PLAYING)
            startProgressTimer()
          } else {
            applyState(PlaybackState.PAUSE)
            disposeProgressTimer()
          }

          // Passing false moves the progress baseline without adding to totalProgress.
          updatePosition(player?.b() ?: 0L, player?.h() ?: 0L, false)
        }
        4 -> {
          player?.n(playerListener)
          player = null
          disposeProgressTimer()

          currentState = currentState.copy(uiState = PlaybackState.ENDED, progress = 0, totalProgress = 0)
          liveState.m(currentState)
        }
      }

      if (playbackState != 2) {
        handler.removeCallbacks(loadingRunnable)
      }
    }
  }

  private inner class LoadingRunnable : Runnable {
    override fun run() {
      applyState(PlaybackState.LOADING)
    }
  }

}
