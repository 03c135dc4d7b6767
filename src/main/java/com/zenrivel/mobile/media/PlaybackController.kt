/*
 * Drives playback for many media items through one SimpleExoPlayer that reads from a cache-backed
 * progressive source. Each descriptor gets a lazily created Playback kept in pool, and only
 * currentDescriptor's Playback holds the player. play() stops the current item, attaches and
 * prepares the new one, then starts playback once audio focus is granted. The controller also
 * listens to the player itself: it forwards ready and stop events to PlaybackNotifier, and when an
 * item ends it records it in DataRepository and clears the current item.
 */
package com.zenrivel.mobile.media

import android.content.Context
import android.media.AudioManager
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.zenrivel.mobile.media.cache.CacheProvider
import com.zenrivel.mobile.repository.DataRepository
import java.util.HashMap

class PlaybackController(context: Context, private val notifier: PlaybackNotifier) : Observer<PlaybackData>, Player.EventListener {

  /**
   * Entries are keyed by descriptor equality, stay for the controller's lifetime and are not
   * removed by stop.
   */
  private val pool = HashMap<PIMediaDescriptor, Playback>()
  private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(DefaultTrackSelector()).build()
  private val mediaSourceFactory: ProgressiveMediaSource.Factory
  private val mediaStore: DataRepository = DataRepository(context.applicationContext)

  private var audioFocusListener: AudioFocusListener? = null
  private var currentDescriptor: PIMediaDescriptor? = null

  init {
    // The !! throws if CacheProvider returns no cache for this context, so construction fails.
    val cache = CacheProvider[context]!!
    val upstreamFactory = DefaultDataSourceFactory(context, "android")
    val cacheFactory = CacheDataSourceFactory(cache, upstreamFactory)

    mediaSourceFactory = ProgressiveMediaSource.Factory(cacheFactory)
      .apply { setExtractorsFactory(DefaultExtractorsFactory()) }

    player.addListener(this)
  }

  fun fastForward(descriptor: PIMediaDescriptor) {
    // Controls aimed at any descriptor other than the current one return without effect, here and
    // in pause, rewind, seekTo and stop.
    if (descriptor != currentDescriptor) {
      return
    }
    getPlayback(descriptor).seekForward()
  }

  fun observePlayback(descriptor: PIMediaDescriptor, owner: LifecycleOwner, observer: Observer<in PlaybackData>) =
    getPlayback(descriptor).observe(owner, observer)

  fun pause(descriptor: PIMediaDescriptor) {
    if (descriptor != currentDescriptor) {
      return
    }
    getPlayback(descriptor).pause()
  }

  fun rewind(descriptor: PIMediaDescriptor) {
    if (descriptor != currentDescriptor) {
      return
    }
    getPlayback(descriptor).rewind()
  }

  fun seekTo(descriptor: PIMediaDescriptor, ms: Long) {
    if (descriptor != currentDescriptor) {
      return
    }
    getPlayback(descriptor).seekTo(ms)
  }

  fun play(descriptor: PIMediaDescriptor) {
    // Playback is already attached, so this only asks for focus again, which resumes it when
    // granted.
    if (descriptor == currentDescriptor) {
      requestAudioFocus(getPlayback(descriptor))

      return
    }

    // Stopping first also abandons focus and clears the listener, so the new playback gets a fresh
    // AudioFocusListener.
    currentDescriptor?.let {
      stop(it)
    }

    val playback = getPlayback(descriptor)
    // Set before attaching so onPlayerStateChanged finds this Playback in pool for the player's
    // first callbacks.
    this.currentDescriptor = descriptor

    playback.attachPlayer(player)
    playback.prepare(mediaSourceFactory)
    requestAudioFocus(playback)
  }

  fun stop(descriptor: PIMediaDescriptor) {
    if (descriptor != currentDescriptor) {
      return
    }

    getPlayback(descriptor).stop()
    abandonAudioFocus()

    currentDescriptor = null
  }

  override fun onChanged(data: PlaybackData?) = Unit

  /**
   * A new Playback is stored and has the controller registered forever as its observer; onChanged
   * ignores the updates, and release() unregisters it.
   */
  private fun getPlayback(descriptor: PIMediaDescriptor): Playback = pool[descriptor]
    .run {
      if (this == null) {
        Playback(descriptor).also {
          pool[descriptor] = it
          it.removeStateObserver(this@PlaybackController)
        }
      } else {
        this
      }
    }

  private fun abandonAudioFocus() {
    audioFocusListener?.run {
      audioManager.abandonAudioFocus(audioFocusListener)
    }

    this.audioFocusListener = null
  }

  private fun requestAudioFocus(playback: Playback) {
    // The listener stays bound to the first playback it was created for until abandonAudioFocus
    // clears it.
    if (this.audioFocusListener == null) {
      this.audioFocusListener = AudioFocusListener(playback)
    }

    // If focus is not granted, playback is not started.
    if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      playback.play()
    }
  }

  /**
   * After release the shared player cannot be used again, so this controller must not be reused.
   */
  fun release() {
    currentDescriptor?.let {
      getPlayback(it).also {
        it.stop()
        it.reset()
      }
    }

    player.removeListener(this)
    player.release()

    pool.values.forEach {
      it.unregisterObserver(this)
    }
  }

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    // This is null when no item is current, and the notifier then receives null data.
    val playback = currentDescriptor?.let { pool[it] }
    val state = playback?.state

    when (playbackState) {
      1 -> {
        notifier.onPlaybackStopped(state)
      }
      2 -> {
      }
      3 -> {
        notifier.onPlaybackChanged(state, playWhenReady)
      }
      4 -> {
        notifier.onPlaybackStopped(state)
        // record the finished session according to the media type
        when (currentDescriptor?.type) {
          1 -> {
            currentDescriptor?.let {
              mediaStore.saveAsync(it.mediaId, it.date)
            }
          }
          2 -> {
            currentDescriptor?.let {
              mediaStore.syncAsync(it.mediaId, it.date)
            }
          }
        }

        // Cleared so a later play() of the same descriptor attaches and prepares again instead of
        // only requesting focus; the focus and its listener go with it.
        abandonAudioFocus()
        currentDescriptor = null
      }
    }
  }

  private inner class AudioFocusListener(private val playback: Playback) : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
      when (focusChange) {
        // Every kind of focus loss pauses playback, including the one that would allow ducking,
        // and regaining focus resumes it.
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
          playback.pause()
        }
        AudioManager.AUDIOFOCUS_GAIN -> {
          playback.play()
        }
      }
    }
  }

}
