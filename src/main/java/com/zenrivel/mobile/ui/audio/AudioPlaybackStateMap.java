/*
 * Maps six playback states to case numbers 1 to 6 for an int switch, filled once by the static
 * block when the class is initialized.
 */
package com.zenrivel.mobile.ui.audio;

import com.zenrivel.mobile.media.PlaybackState;

/**
 * Ordinal lookup table for switches over the playback state.
 */
public final class AudioPlaybackStateMap {
    /**
     * Its length equals the state count, so each ordinal is in range; LOADING, for example, yields
     * 3, and any state not listed keeps 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$media$PlaybackState = new int[PlaybackState.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.ENDED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PLAYING.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.LOADING.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PAUSE.ordinal()] = 4;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PAUSE_BUFFERING.ordinal()] = 5;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PLAYING_BUFFERING.ordinal()] = 6;
    }
}
