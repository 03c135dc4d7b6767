package com.zenrivel.mobile.ui.community;

/**
 * Ordinal lookup table for switches over the dialog action.
 */
public final class CommunityDialogActionMap {
    /**
     * Uses the same numbering as the base table, LOGIN 1 and CLOSE 2, but is filled independently,
     * so changing one leaves the other as it is.
     */
    public static final int[] $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction = new int[com.zenrivel.mobile.ui.state.DialogAction.values().length];

    static {
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[com.zenrivel.mobile.ui.state.DialogAction.LOGIN.ordinal()] = 1;
        $SwitchMap$com$zenrivel$mobile$ui$state$DialogAction[com.zenrivel.mobile.ui.state.DialogAction.CLOSE.ordinal()] = 2;
    }
}
