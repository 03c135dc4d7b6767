/*
 * Maps connection state ordinals to small case numbers so a switch can branch on an int. Two
 * separate tables each cover two states, and any state not listed in a table keeps the array
 * default of 0.
 */
package com.zenrivel.mobile.media;

/**
 * Ordinal lookup tables for switches over the media connection state.
 */
public final class ConnectionSwitchMap {
    /**
     * Sized by the enum's constant count, so every ordinal is a valid index; INIT reads 1 and
     * DISCONNECTED reads 2.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState = new int[PIMediaServiceClient.ConnectionState.values().length];
    public static final int[] $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState$;

    static {
        $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState[PIMediaServiceClient.ConnectionState.INIT.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState[PIMediaServiceClient.ConnectionState.DISCONNECTED.ordinal()] = 2;
        // Being static final without an initializer, this table must be assigned exactly once
        // here; CONNECTED reads 1 and CONNECTING reads 2.
        $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState$ = new int[PIMediaServiceClient.ConnectionState.values().length];
        $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState$[PIMediaServiceClient.ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$media$MediaConnection$ConnectionState$[PIMediaServiceClient.ConnectionState.CONNECTING.ordinal()] = 2;
    }
}
