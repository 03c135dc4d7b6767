/*
 * Handles incoming Firebase Cloud Messaging pushes and token refreshes. A push is acted on only
 * when its data map holds a pi_payload string that PostUtils parses to a non-null message. The
 * parsed message's type then picks the action, and only type 3 has any effect, by switching the
 * ModulesActivity component on or off. A new registration token is stored in UserPreferences
 * before a one-shot user profile sync is enqueued.
 */
package com.zenrivel.mobile.fcm

import android.content.ComponentName
import android.content.pm.PackageManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.modules.ModulesActivity
import com.zenrivel.mobile.util.Logging
import com.zenrivel.mobile.workers.PIWorkManager

class PIFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG= PIFirebaseMessagingService::class.java.simpleName
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // A push with no pi_payload entry, or one whose payload parses to null, is dropped without
        // logging.
        message.data["pi_payload"]?.let {payload ->
            PostUtils.parseJson(payload)?.let {
                Logging.debug(TAG, "onMessage Received $it")

                // Type 1 is accepted but does nothing here, while a null type or any type other
                // than 1 and 3 returns early.
                when(PostUtils.getMessageType(it)) {
                    // Type 3 enables or disables the modules screen
                    3 ->
                        packageManager?.setComponentEnabledSetting(
                            ComponentName(packageName, ModulesActivity::class.java.name),
                            if (PostUtils.isMessageEnabled(it)) {
                                // A message that reports enabled makes ModulesActivity launchable,
                                // and any other message disables it; DONT_KILL_APP keeps the
                                // running process alive while the state changes.
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            } else {
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                            },
                            PackageManager.DONT_KILL_APP
                        )
                    1 -> {
                    }
                    null -> {
                        return
                    }
                    else -> {
                        return
                    }
                }



            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The token is written first, so it is already stored when the sync work is enqueued on
        // the next line.
        UserPreferences(this).firebaseToken = token
        PIWorkManager.enqueueOneShotSyncUserProfileWork()
    }
}
