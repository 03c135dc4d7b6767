/*
 * Playback phases; their order matters because PlaybackData parcels the ordinal.
 */
package com.zenrivel.mobile.media

enum class PlaybackState {
    INIT,
    LOADING,
    PLAYING,
    PLAYING_BUFFERING,
    PAUSE,
    PAUSE_BUFFERING,
    ENDED,
}
