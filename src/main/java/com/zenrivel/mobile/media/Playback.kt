/*
 * Tracks one media item's playback over a shared ExoPlayer and publishes its state as PlaybackData
 * through LiveData. A caller attaches a player and prepares the item's source, and then play,
 * pause and seek calls go straight to that player. PlayerListener turns player state changes into
 * UI states. It also starts or stops a one-second timer that reads position and duration, and it
 * detaches the player when playback goes idle or ends. Each update copies the immutable
 * currentState and pushes the copy to liveState, so both always hold the latest snapshot.
 */
package com.zenrivel.mobile.media

import android.os.Handler
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class Playback(private val descriptor: PIMediaDescriptor) {

  private val liveState = MutableLiveData<PlaybackData>()
  /**
   * The no-argument Handler binds to the looper of the thread that constructs this Playback, and
   * LoadingRunnable later runs on that thread.
   */
  private val handler = Handler()
  private val loadingRunnable: Runnable = LoadingRunnable()
  private val playerListener = PlayerListener()

  private var player: ExoPlayer? = null
  /**
   * This is the single source for every published snapshot, and each change replaces it with a
   * copy rather than mutating it.
   */
  private var currentState: PlaybackData
  private var progressDisposable: Disposable? = null

  init {
    // descriptor.duration is scaled by 1000, e.g. 300 becomes 300_000, until updatePosition
    // replaces it with the player's duration.
    currentState = PlaybackData(
      descriptor = descriptor,
      progress = 0L,
      duration = descriptor.duration * 1000L,
      totalProgress = 0L,
      pqReps = 0,
      uiState = PlaybackState.INIT
    )

    liveState.setValue(currentState)
  }

  /**
   * This observer is bound to the owner's lifecycle, so it only gets updates while the owner is
   * active.
   */
  fun observe(owner: LifecycleOwner, observer: Observer<in PlaybackData>) =
    liveState.observe(owner, observer)

  /**
   * Despite its name, this registers the observer with observeForever, so it gets every update
   * until unregisterObserver removes it.
   */
  fun removeStateObserver(observer: Observer<PlaybackData>) = liveState.observeForever(observer)

  fun unregisterObserver(observer: Observer<PlaybackData>) =
    liveState.removeObserver(observer)

  fun attachPlayer(player: ExoPlayer) {
    this.player = player
    player.addListener(playerListener)
  }

  fun prepare(mediaSourceFactory: ProgressiveMediaSource.Factory) {
    player?.prepare(
      mediaSourceFactory.createMediaSource(descriptor.uri))
  }

  /**
   * This reads the last value handed to liveState, which is the same snapshot as currentState.
   */
  val state: PlaybackData?
    get() = liveState.value

  fun play() {
    player?.setPlayWhenReady(true)
  }

  fun pause() {
    player?.setPlayWhenReady(false)
  }

  fun stop() {
    player?.stop()
  }

  fun seekTo(ms: Long) {
    player?.seekTo(ms)
  }

  fun seekForward() {
    player?.run {
      val newPosition = currentPosition + 10000
      // currentPosition 55_000 gives 65_000, cut to 60_000 when duration is 60_000.
      seekTo(min(newPosition, duration))
    }
  }

  fun rewind() {
    player?.run {
      val newPosition = currentPosition - 10000
      // currentPosition 4_000 gives -6_000, raised to 0.
      seekTo(max(newPosition, 0L))
    }
  }

  fun reset() {
  }

  private fun disposeProgressTimer() {
    // The subscription is disposed only if it is still live; the field is cleared either way so
    // startProgressTimer can create a new one.
    progressDisposable?.takeIf { !it.isDisposed }?.run {
      dispose()
    }

    progressDisposable = null
  }

  private fun startProgressTimer() {
    // The null check keeps a second timer from starting when the listener reports the
    // playing-ready state more than once.
    if (progressDisposable == null) {
      // The timer ticks on the computation scheduler but is observed on the main thread, because
      // updatePosition calls setValue.
      progressDisposable = Observable.interval(1L, TimeUnit.SECONDS, Schedulers.computation())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(object : Consumer<Long> {
            override fun accept(t: Long) {
              val newProgress = player?.currentPosition ?: 0L
              val newDuration = player?.duration ?: 0L
              // Playback counts as playing only when the player is in the state the listener maps
              // to PLAYING/PAUSE (3) and playWhenReady is set.
              val isPlaying = player?.playbackState == 3 && player?.playWhenReady == true

              updatePosition(newProgress, newDuration, isPlaying)
            }
          })
    }
  }

  private fun updatePosition(newProgress: Long, newDuration: Long, playing: Boolean) {
    // This is negative after a rewind, for example from 30_000 to 20_000, and such a step adds
    // nothing to the total.
    val progressDelta = newProgress - currentState.progress

    // only time actually played counts toward the total
    val totalProgressDelta = if (progressDelta > 0 && playing) progressDelta else 0L
    val totalProgress = currentState.totalProgress + totalProgressDelta

    val pqRepsPerMinute = descriptor.gymDescriptor?.pqRepsPerM ?: 0
    // For example, a totalProgress of 90_000 ms at 20 reps per minute gives 90_000 * 20 / 60_000 =
    // 30 reps; with no gymDescriptor the rate is 0, so the result is 0.
    val pqReps = ((totalProgress * pqRepsPerMinute) / 60_000f).roundToInt()

    currentState = currentState.copy(
      duration = newDuration,
      progress = newProgress,
      totalProgress = totalProgress,
      pqReps = pqReps
    )

    liveState.setValue(currentState)
  }

  private fun applyState(uiState: PlaybackState) {
    currentState = currentState.copy(uiState = uiState)
    liveState.setValue(currentState)
  }

  private inner class PlayerListener : Player.EventListener {
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
      when (playbackState) {
        // The player is detached and the timer stopped, so until attachPlayer runs again every
        // control call does nothing.
        1 -> {
          player?.removeListener(playerListener)
          player = null
          disposeProgressTimer()

          currentState = currentState.copy(uiState = PlaybackState.INIT, progress = 0, totalProgress = 0)
          liveState.setValue(currentState)
        }
        2 -> {
          // If the player is still in state 2 after 300 ms, the state becomes LOADING; any other
          // state cancels the runnable at the end of this method.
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

          // This re-syncs position and duration with playing=false, so the total does not grow
          // from the jump between ticks.
          updatePosition(player?.currentPosition ?: 0L, player?.duration ?: 0L, false)
        }
        4 -> {
          player?.removeListener(playerListener)
          player = null
          disposeProgressTimer()

          currentState = currentState.copy(uiState = PlaybackState.ENDED, progress = 0, totalProgress = 0)
          liveState.setValue(currentState)
        }
      }

      // This stops a pending LOADING update from overwriting the state that was just applied.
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
