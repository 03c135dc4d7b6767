/*
 * Maps four day-screen actions to case numbers 1 to 4, in the order set below, for an int switch.
 */
package com.zenrivel.mobile.ui.dailyfocus;

import com.zenrivel.mobile.ui.viewmodel.DailyFocusState;

/**
 * Ordinal lookup table for switches over the day screen event.
 */
public final class DailyFocusActionMap {
    /**
     * Holds the same first three entries as the coach challenge table, plus SHOW_DAILY_FOCUS as 4;
     * unlisted actions read 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event = new int[DailyFocusState.Action.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_2ND_COACH_CHALLENGE.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_3RD_COACH_CHALLENGE.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_DAILY_FOCUS.ordinal()] = 4;
    }
}
