/*
 * Maps the dialog actions LOGIN and CLOSE to case numbers 1 and 2 for an int switch.
 */
package com.zenrivel.mobile.ui.base;

import com.zenrivel.mobile.ui.viewmodel.RegistrationAction;

/**
 * Ordinal lookup table for switches over the dialog action.
 */
public final class BaseDialogActionMap {
    /**
     * Indexed by action ordinal; any other action reads the default 0.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction = new int[RegistrationAction.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[RegistrationAction.LOGIN.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[RegistrationAction.CLOSE.ordinal()] = 2;
    }
}
