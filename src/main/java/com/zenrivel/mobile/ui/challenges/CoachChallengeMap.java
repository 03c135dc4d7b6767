/*
 * Maps the three coach challenge actions to case numbers 1, 2 and 3 for an int switch, filled once
 * at class initialization.
 */
package com.zenrivel.mobile.ui.challenges;

import com.zenrivel.mobile.ui.viewmodel.DailyFocusState;

/**
 * Ordinal lookup table for switches over the day screen event.
 */
public final class CoachChallengeMap {
    /**
     * Indexed by action ordinal; an action not listed below, such as SHOW_DAILY_FOCUS, reads 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event = new int[DailyFocusState.Action.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_1ST_COACH_CHALLENGE.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_2ND_COACH_CHALLENGE.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Event[DailyFocusState.Action.SHOW_3RD_COACH_CHALLENGE.ordinal()] = 3;
    }
}
