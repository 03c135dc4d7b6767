package com.zenrivel.mobile.ui.community.chat

/**
 * Implemented by the dialog's hosting context, which receives the posting mode to switch to.
 */
interface OnPostAnonymously {
    fun postAnonymously(anonymous: Boolean)
}
