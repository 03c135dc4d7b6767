/*
 * Callbacks through which PlaybackController reports playback changes and stops.
 */
package com.zenrivel.mobile.media

interface PlaybackNotifier {

  fun onPlaybackChanged(data: PlaybackData?, isPlaying: Boolean)

  fun onPlaybackStopped(data: PlaybackData?)
}
