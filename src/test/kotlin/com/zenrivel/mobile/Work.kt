package com.zenrivel.mobile

import android.app.Activity
import android.app.Instrumentation
import android.net.ConnectivityManager
import android.os.Bundle
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Makes the network one that WorkManager counts as connected (validated, from API 26). */
fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
}

/** Waits until the app's WorkManager has run all work of [tag] to an end (10 s at most); gives its infos. */
fun ended(tag: String): List<WorkInfo> {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        ShadowLooper.idleMainLooper()
        val infos = WorkManager.getInstance().getWorkInfosByTag(tag).get()
        if (infos.isNotEmpty() && infos.all { it.state.isFinished } || System.currentTimeMillis() > end) return infos
        Thread.sleep(5)
    }
}

/** Runs the main looper until [done] holds (10 s at most). */
fun until(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "not reached in 10 s" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(2)
    }
}

/** [screen] as the system gives it back after its process was gone: a new one with its saved state and new view models. [screen] is left saved, as in the background. */
fun <T : Activity> restored(screen: T): T {
    val state = Bundle().also { Instrumentation().callActivityOnSaveInstanceState(screen, it) }
    return Robolectric.buildActivity(screen.javaClass, screen.intent).setup(state).get()
}
