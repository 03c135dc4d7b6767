/*
 * Observes JSON messages and posts a LevelUpState carrying its key whenever a message's level
 * exceeds the level of the previous message.
 */
package com.zenrivel.mobile.ui.social.levelup

import androidx.lifecycle.Observer
import com.google.gson.JsonObject
import com.zenrivel.mobile.repository.PostUtils

class LevelUpTracker(private val key: String) : LevelUpLiveData(), Observer<JsonObject> {

    private var lastLevel: Int? = null

    override fun onChanged(chatMessage: JsonObject?) {
        val oldLevel = lastLevel
        val newLevel = PostUtils.getLevel(chatMessage)
        // Only a rise over an already known level counts as a level-up
        if (oldLevel != null && newLevel != null) {
            if (newLevel > oldLevel) {
                postValue(LevelUpState(key, newLevel))
            }
        }
        // Stored even when null, so a message without a level resets tracking. For example, the
        // levels 3, null, 5 post nothing.
        lastLevel = newLevel
    }
}
