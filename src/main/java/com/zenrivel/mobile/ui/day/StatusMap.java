/*
 * Maps seven day-screen UI states to case numbers 1 to 7 for an int switch. The static block fills
 * the table once when the class is initialized, and any state not listed keeps the array default
 * 0.
 */
package com.zenrivel.mobile.ui.day;

/**
 * Ordinal lookup table for switches over the day screen status.
 */
public final class StatusMap {
    /**
     * Sized from values().length at run time, so each UiState ordinal is a valid index; the stored
     * number follows the order of the lines below, not the ordinal.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status = new int[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.values().length];

    static {
        // For example, DAY reads 1 and ERROR reads 7, whatever their ordinals are.
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.DAY.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.LOADING.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.LOCKED.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.SABOTEURS_SELECTION_REQUIRED.ordinal()] = 4;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.PROGRAM_NOT_STARTED.ordinal()] = 5;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.SUBSCRIPTION_REQUIRED.ordinal()] = 6;
        $SwitchMap$com$zenrivel$mobile$ui$state$DayState$Status[com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState.ERROR.ordinal()] = 7;
    }
}
