/*
 * Exercises PIFirebaseMessagingService as built by Robolectric. push wraps an optional pi_payload
 * in a RemoteMessage and hands it to onMessageReceived. modulesState reads the enabled setting of
 * the ModulesActivity component, which a message_type 3 payload switches. The other tests check
 * what onNewToken stores and syncs, and where the notification click actions lead.
 */
package com.zenrivel.mobile.fcm

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.work.WorkInfo
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.ended
import com.zenrivel.mobile.goOnline
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PIFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(PIFirebaseMessagingService::class.java).create().get()
    private val modules = ComponentName(app, "com.zenrivel.mobile.ui.modules.ModulesActivity")

    /**
     * With a null payload, the message carries no pi_payload key at all.
     */
    private fun push(payload: String?) = service.onMessageReceived(RemoteMessage.Builder("app@fcm").apply {
        payload?.let { addData("pi_payload", it) }
    }.build())

    private fun modulesState() = app.packageManager.getComponentEnabledSetting(modules)

    @Test
    fun aType3MessageTurnsTheModulesScreenOnAndOff() {
        // The enabled flag maps straight onto the component state: true enables it, false disables
        // it.
        push("""{"message_type": 3, "enabled": true}""")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, modulesState())
        push("""{"message_type": 3, "enabled": false}""")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, modulesState())
    }

    @Test
    fun aNewTokenIsStoredAndSentWithTheProfile() {
        StandIn.fresh()
        // The network comes up before the token arrives, so the one-shot profile sync can finish.
        // single() fails unless exactly one such work ran.
        goOnline()
        StandIn.signUp("ann@example.com")
        service.onNewToken("token-1")
        assertEquals("token-1", UserPreferences(app).firebaseToken)
        assertEquals(WorkInfo.State.SUCCEEDED, ended("sync_user_profile_one_shot").single().state)
        // An empty profile update returns the server's copy, which already holds the new token.
        val profile = offMain { ApiClient(UserPreferences(app)).updateProfile(JsonObject()) }
        assertEquals("token-1", PostUtils.getText(profile, "firebase_token"))
    }

    @Test
    fun messagesOfOtherTypesOrWithoutAPayloadLeaveItAsItIs() {
        // A missing payload, text that is not JSON, another message type and a missing type each
        // leave the component at its default state.
        push(null)
        push("not json")
        push("""{"message_type": 1, "enabled": true}""")
        push("""{"enabled": true}""")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, modulesState())
    }

    @Test
    fun theClickActionsOfNotificationsOpenTheMainScreen() {
        for (action in listOf("OPEN_CHAT", "OPEN_REFLECTION", "OPEN_DAILY_FOCUS", "OPEN_COACH_CHALLENGE")) {
            // Each action is resolved inside the app's own package, with a pi_payload extra as a
            // notification would carry.
            val click = Intent("com.zenrivel.mobile.$action").setPackage(app.packageName).putExtra("pi_payload", "{}")
            assertEquals("com.zenrivel.mobile.ui.main.MainActivity", app.packageManager.resolveActivity(click, 0)?.activityInfo?.name)
        }
    }
}
