/*
 * Publishes the current time in milliseconds every intervalMillis. The runnable posts a value and
 * reschedules itself, starting at construction, until stop removes the pending run. The Handler
 * binds to the Looper of the thread that constructs it.
 */
package com.zenrivel.mobile.util

import android.os.Handler
import androidx.lifecycle.LiveData

class TickerLiveData(private val intervalMillis: Long) : LiveData<Long>() {

    private val handler = Handler()
    private val tickRunnable = TickRunnable()

    init {
        handler.post(tickRunnable)
    }

    fun stop() {
        handler.removeCallbacks(tickRunnable)
    }

    private inner class TickRunnable : Runnable {

        override fun run() {
            postValue(System.currentTimeMillis())
            handler.postDelayed(this, intervalMillis)
        }
    }
}
