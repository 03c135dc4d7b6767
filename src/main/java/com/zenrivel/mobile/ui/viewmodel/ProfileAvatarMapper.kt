package com.zenrivel.mobile.ui.viewmodel

import androidx.arch.core.util.Function
import com.google.gson.JsonObject as o
import com.zenrivel.mobile.repository.avatarOf

/**
 * A null module yields a null avatar without calling `avatarOf`.
 */
object ProfileAvatarMapper : Function<o?, String?> {
    override fun apply(o: o?): String? = o?.let { avatarOf(it) }
}
