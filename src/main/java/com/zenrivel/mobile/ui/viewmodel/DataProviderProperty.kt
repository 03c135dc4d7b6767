/*
 * Reads the activity's dataProvider again on every get call, instead of keeping a copy.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.data.DefaultDataProvider

private class DataProviderProperty(private val receiver: LevelUpActivity) {
    fun get(): DefaultDataProvider {
        return receiver.dataProvider
    }
}
