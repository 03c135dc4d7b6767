/*
 * Checks under Robolectric that the manifest starts PIApplication, which registers exactly the
 * community, daily_focus and default notification channels and a Sentry client in the prod
 * environment.
 */
package com.zenrivel.mobile

import android.app.NotificationManager
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PIApplicationTest {
    @Test
    fun startsAsTheManifestDeclaresIt() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(PIApplication::class.java, app.javaClass)

        val manager = app.getSystemService(NotificationManager::class.java)
        // The ids are sorted before comparing, so the order in which channels were registered does
        // not matter.
        assertEquals(
            listOf("community", "daily_focus", "default"),
            manager.notificationChannels.map { it.id }.sorted()
        )
        assertEquals("prod", Sentry.getStoredClient().environment)
    }
}
