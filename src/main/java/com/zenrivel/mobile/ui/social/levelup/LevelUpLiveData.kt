/*
 * LiveData of level-up states, which can be cleared by posting null.
 */
package com.zenrivel.mobile.ui.social.levelup

import androidx.lifecycle.LiveData

open class LevelUpLiveData : LiveData<LevelUpState>() {
    fun clearState() {
        postValue(null)
    }
}
