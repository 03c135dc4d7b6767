/*
 * Maps four playback states to case numbers 1 to 4 so a switch can branch on an int, filled once
 * when the class is initialized.
 */
package com.zenrivel.mobile.ui.audio;

import com.zenrivel.mobile.media.PlaybackState;

/**
 * Ordinal lookup table for switches over the playback state.
 */
public final class AudioBufferingStateMap {
    /**
     * Indexed by ordinal; for example PLAYING_BUFFERING reads 3, while a state absent below, such
     * as ENDED, reads the default 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$media$PlaybackState = new int[PlaybackState.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PAUSE.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PLAYING.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PLAYING_BUFFERING.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[PlaybackState.PAUSE_BUFFERING.ordinal()] = 4;
    }
}
