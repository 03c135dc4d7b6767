/*
 * Starts the user connections activity from any Context using an explicit intent.
 */
package com.zenrivel.mobile.ui.social_network.connections

import android.content.Context
import android.content.Intent

fun Context.showUserConnections() {
    startActivity(Intent(this, UserConnectionsActivity::class.java))
}
