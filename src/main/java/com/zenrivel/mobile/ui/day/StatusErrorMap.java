package com.zenrivel.mobile.ui.day;

/**
 * Ordinal lookup table for switches over the day screen status.
 */
public final class StatusErrorMap {
    /**
     * Only ERROR is mapped, to 1. Every other status reads 0 and falls through.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status = new int[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.ERROR.ordinal()] = 1;
    }
}
