package com.zenrivel.mobile.media

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.sun.net.httpserver.HttpServer
import com.zenrivel.mobile.ui.audio.AudioCongratulationActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

/**
 * A silent MP3 served on 127.0.0.1, and the clocks that playback runs on: Robolectric's system
 * clock (ExoPlayer's) and the Rx computation scheduler (the progress ticks), moved on together.
 * Robolectric has no MP3 decoder, so ExoPlayer plays the file with no audio renderer, on its own
 * clock.
 */
class MediaFixture(seconds: Int, private val step: Long = 10) {
    private val ticks = TestScheduler()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val uri: Uri

    val owner = object : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override fun getLifecycle(): Lifecycle = registry
    }

    init {
        RxJavaPlugins.setComputationSchedulerHandler { ticks }
        // MPEG-1 layer III, 32 kbit/s, 32 kHz, mono: a 4-byte header and 140 zero bytes make 36 ms
        val frame = ByteArray(144).apply { this[0] = -1; this[1] = -5; this[2] = 0x18; this[3] = -64 }
        val body = ByteArrayOutputStream().apply { repeat(seconds * 1000 / 36) { write(frame) } }.toByteArray()
        server.createContext("/gym.mp3") { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        uri = Uri.parse("http://127.0.0.1:${server.address.port}/gym.mp3")
    }

    fun close() {
        server.stop(0)
        RxJavaPlugins.reset()
    }

    fun run(ms: Long) = repeat((ms / step).toInt()) { step() }

    fun runUntil(condition: () -> Boolean) {
        repeat(3000) {
            if (condition()) return
            step()
        }
        throw AssertionError("not reached in ${3 * step} s")
    }

    /** Plays on until [audio] opened the congratulations; their intent. */
    fun congratulations(audio: Activity): Intent {
        var ended: Intent? = null
        runUntil {
            ended = generateSequence { shadowOf(audio).nextStartedActivityForResult?.intent }
                .firstOrNull { it.component?.className == AudioCongratulationActivity::class.java.name }
            ended != null
        }
        return ended!!
    }

    /** One step: main looper, ticks, the player's own loopers, then what they posted back. */
    private fun step() {
        ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
        ticks.advanceTimeBy(step, TimeUnit.MILLISECONDS)
        ShadowLooper.getAllLoopers()
            .filter { it != Looper.getMainLooper() && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        ShadowLooper.idleMainLooper()
        Thread.sleep(1)
    }
}

/**
 * The media service that a screen's player binds (the Daily Focus tab's focus card too), handed for its own bind
 * intent as Android would, beside what other services are handed.
 */
fun handMediaService() {
    val app = RuntimeEnvironment.getApplication()
    val media = Robolectric.buildService(PIMediaService::class.java, Intent().setAction("start")).create().startCommand(0, 1).get()
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, PIMediaService::class.java).setAction("start"),
        ComponentName(app, PIMediaService::class.java), media.onBind(null))
}
