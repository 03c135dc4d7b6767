/*
 * Runs once at process start to set up background work, notification channels and crash reporting
 * before other components run. WorkManager is initialised by hand with a default configuration. On
 * Android 8.0 and later three low-importance channels are registered. Crashlytics is then started
 * through Fabric, and a Sentry client is initialised and tagged with the prod environment.
 */
package com.zenrivel.mobile

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration
import androidx.work.WorkManager
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory

class PIApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        WorkManager.initialize(this, Configuration.Builder().build())

        // Notification channels exist only from API 26. Notifications posted with the IDs
        // "default", "daily_focus" or "community" rely on these registrations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    "default",
                    "Default",
                    NotificationManager.IMPORTANCE_LOW
                )
            )

            manager.createNotificationChannel(
                NotificationChannel(
                    "daily_focus",
                    "Daily Focus",
                    NotificationManager.IMPORTANCE_LOW
                )
            )

            manager.createNotificationChannel(
                NotificationChannel(
                    "community",
                    "Community",
                    NotificationManager.IMPORTANCE_LOW
                )
            )
        }

        Fabric.with(this, Crashlytics())
        Sentry.init(
            "https://SENTRY_PUBLIC_KEY@sentry.example/2",
            AndroidSentryClientFactory(this)
        )
        // getStoredClient returns the client that init just created, and that client is the one
        // whose environment is set.
        val client = Sentry.getStoredClient()
        client.setEnvironment("prod")
    }
}
