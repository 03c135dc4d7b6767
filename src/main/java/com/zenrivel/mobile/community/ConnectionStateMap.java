/*
 * Maps each CommunityServiceConnector.ConnectionState ordinal to a small case number so that a
 * switch can branch on a plain int. Each table is sized to the enum's value count, so every
 * ordinal indexes in range, and any state not assigned keeps the default 0.
 */
package com.zenrivel.mobile.community;

// Ordinal lookup tables used by switches over CommunityServiceConnector.ConnectionState.
public final class ConnectionStateMap {
    /**
     * First table: INIT gives 1, DISCONNECTED gives 2, and every other state gives 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State = new int[CommunityServiceConnector.ConnectionState.values().length];
    /**
     * Filled in the static block with CONNECTED as 1 and CONNECTING as 2; the third table repeats
     * the same mapping.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$;
    public static final int[] $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$$;

    static {
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State[CommunityServiceConnector.ConnectionState.INIT.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State[CommunityServiceConnector.ConnectionState.DISCONNECTED.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$ = new int[CommunityServiceConnector.ConnectionState.values().length];
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$[CommunityServiceConnector.ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$[CommunityServiceConnector.ConnectionState.CONNECTING.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$$ = new int[CommunityServiceConnector.ConnectionState.values().length];
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$$[CommunityServiceConnector.ConnectionState.CONNECTED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$community$CommunityConnection$State$$[CommunityServiceConnector.ConnectionState.CONNECTING.ordinal()] = 2;
    }
}
