package com.zenrivel.mobile.ui.day;

/**
 * Ordinal lookup table for switches over the day screen status.
 */
public final class LockedStatusMap {
    /**
     * Only LOCKED is mapped, to 1. Any other status reads 0 and matches no case.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status = new int[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.LOCKED.ordinal()] = 1;
    }
}
