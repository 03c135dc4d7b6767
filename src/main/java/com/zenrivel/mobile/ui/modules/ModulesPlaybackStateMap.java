/*
 * Maps six playback states to case numbers 1 to 6 for an int switch, using the same numbering as
 * the audio playback table; the static block fills it once at class initialization.
 */
package com.zenrivel.mobile.ui.modules;

/**
 * Ordinal lookup table for switches over the playback state.
 */
public final class ModulesPlaybackStateMap {
    /**
     * Indexed by ordinal and sized by the state count; a state not listed below reads the default
     * 0, which matches none of the numbers 1 to 6.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$media$PlaybackState = new int[com.zenrivel.mobile.media.PlaybackState.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.ENDED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.PLAYING.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.LOADING.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.PAUSE.ordinal()] = 4;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.PAUSE_BUFFERING.ordinal()] = 5;
        $SwitchMap$com$zenrivel$mobile$media$PlaybackState[com.zenrivel.mobile.media.PlaybackState.PLAYING_BUFFERING.ordinal()] = 6;
    }
}
