/*
 * Sends and receives in-app change notices through a LocalBroadcastManager. sendBroadcast puts a
 * data type string and an optional Bundle into an intent with one fixed action. Each
 * DataChangeReceiver registers on construction and passes matching intents to its listener until
 * unregister is called.
 */
package com.zenrivel.mobile.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The listener gets the whole intent, not the extracted type or bundle.
 */
class DataChangeReceiver(context: Context, private val listener: (Intent?) -> Unit) {
    private val broadcastManager: LocalBroadcastManager = LocalBroadcastManager.getInstance(context.applicationContext)
    private val receiver = ChangeReceiver()

    fun unregister() {
        broadcastManager.unregisterReceiver(receiver)
    }

    private inner class ChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            listener(intent)
        }
    }

    /**
     * This block stays below the property initializers because init code runs in declaration
     * order, so broadcastManager and receiver would still be null if it came first.
     */
    init {
        broadcastManager.registerReceiver(receiver, IntentFilter(DATA_CHANGE_ACTION))
    }

    companion object {
        private const val DATA_CHANGE_ACTION = "pi_data_change_action"
        private const val DATA_TYPE_EXTRA = "data_type_extra"
        private const val DATA_BUNDLE_EXTRA = "data_bundle_extra"
        fun sendBroadcast(context: Context, dataType: String,
                          bundle: Bundle? = null) {
            val broadcastManager = LocalBroadcastManager.getInstance(context.applicationContext)
            val intent = Intent(DATA_CHANGE_ACTION)
            intent.putExtra(DATA_TYPE_EXTRA, dataType)
            intent.putExtra(DATA_BUNDLE_EXTRA, bundle)
            broadcastManager.sendBroadcast(intent)
        }
    }

}
