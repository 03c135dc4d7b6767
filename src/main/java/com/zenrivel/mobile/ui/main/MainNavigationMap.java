/*
 * Holds three tables that turn enum ordinals into case numbers for int switches: main tabs as 1 to
 * 4, lock states as 1 and 2, and dialog actions as 1 and 2. All three are filled once in the
 * static block, and unlisted constants read 0.
 */
package com.zenrivel.mobile.ui.main;

import com.zenrivel.mobile.ui.viewmodel.RegistrationAction;
import com.zenrivel.mobile.ui.viewmodel.MainState;
import com.zenrivel.mobile.ui.viewmodel.ScreenState;

/**
 * Ordinal lookup tables for switches over the main tab, the module lock state and the dialog action.
 */
public final class MainNavigationMap {
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$MainState$Tab = new int[MainState.MainTab.values().length];
    /**
     * Declared without a value; the static block creates it, so it holds an array once class
     * initialization finishes.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$ModuleState$LockState;
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction;

    static {
        // Tab numbers follow this order: DAILY_FOCUS 1, GYM 2, COMMUNITY 3, MODULES 4.
        $SwitchMap$com$zenrivel$mobile$ui$state$MainState$Tab[MainState.MainTab.DAILY_FOCUS.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$MainState$Tab[MainState.MainTab.GYM.ordinal()] = 2;
        $SwitchMap$com$zenrivel$mobile$ui$state$MainState$Tab[MainState.MainTab.COMMUNITY.ordinal()] = 3;
        $SwitchMap$com$zenrivel$mobile$ui$state$MainState$Tab[MainState.MainTab.MODULES.ordinal()] = 4;
        // Sized by the LockState constant count, so both the LOCKED and UNLOCKED ordinals are in
        // range.
        $SwitchMap$com$zenrivel$mobile$ui$state$ModuleState$LockState = new int[ScreenState.LockState.values().length];
        $SwitchMap$com$zenrivel$mobile$ui$state$ModuleState$LockState[ScreenState.LockState.LOCKED.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$ModuleState$LockState[ScreenState.LockState.UNLOCKED.ordinal()] = 2;
        // Uses the same LOGIN 1 and CLOSE 2 numbering as the other dialog action tables.
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction = new int[RegistrationAction.values().length];
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[RegistrationAction.LOGIN.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[RegistrationAction.CLOSE.ordinal()] = 2;
    }
}
