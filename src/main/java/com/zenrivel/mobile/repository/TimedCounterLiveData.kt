/*
 * Posts the repository's counter for the current day, with the day formatted from the current
 * clock time.
 */
package com.zenrivel.mobile.repository

import com.zenrivel.mobile.util.formatDay

class TimedCounterLiveData(dataProvider: () -> DataRepository?) :
    ProviderLiveData<Int>(dataProvider) {

    fun observeTimedCount() {
        provider()?.loadDayCounter(System.currentTimeMillis().formatDay(), ::postValue)
    }
}
