/*
 * Maps a profile JsonObject to its avatar string through avatarOf, and a null object to null.
 */
package com.zenrivel.mobile.ui.viewmodel

import androidx.arch.core.util.Function
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.avatarOf

object ProfileAvatarMapper : Function<JsonObject?, String?> {
    override fun apply(o: JsonObject?): String? = o?.let { avatarOf(it) }
}
