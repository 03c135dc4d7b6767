/*
 * Connects to PIMediaService and sends playback commands for one descriptor through the bound
 * MediaBinder. Every command goes through whenConnected: it runs at once when connected, is queued
 * while connecting, and is dropped in any other state. connect starts and binds the service. The
 * inner connection object holds the state, the binder and the queue. When binding completes it
 * replays the queue and then calls the registered listeners, so commands sent before connect is
 * called are lost.
 */
package com.zenrivel.mobile.media

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zenrivel.mobile.util.Logging
import java.util.LinkedList

class PIMediaServiceClient(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val descriptor: PIMediaDescriptor,
) {

    private val connection = MediaServiceConnection()
    private val service: PIMediaService.MediaBinder? get() = connection.service
    private val listeners = ArrayList<() -> Unit>()

    private fun whenConnected(action: () -> Unit) {
        when (connection.state) {
            ConnectionState.CONNECTED -> action()
            // The queued action calls whenConnected again rather than the bare action, so it runs
            // only if the state is CONNECTED when the queue is drained.
            ConnectionState.CONNECTING -> connection.enqueue { whenConnected(action) }
            else -> {}
        }
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    /**
     * Binds only from INIT or DISCONNECTED and returns bindService's result. In any other state it
     * returns false, so repeated calls never bind twice.
     */
    fun connect(): Boolean =
        when (connection.state) {
            ConnectionState.INIT, ConnectionState.DISCONNECTED -> {
                connection.state = ConnectionState.CONNECTING
                PIMediaService.start(context)
                context.bindService(
                    Intent(context, PIMediaService::class.java).setAction("start"),
                    connection,
                    Context.BIND_IMPORTANT
                )
            }
            else -> false
        }

    /**
     * If this is called while still connecting, it is queued and unbinds right after the
     * connection completes.
     */
    fun disconnect() = whenConnected {
        connection.state = ConnectionState.DISCONNECTING
        context.unbindService(connection)
        connection.service = null
        connection.state = ConnectionState.DISCONNECTED
    }

    fun forward() = whenConnected { service?.forward(descriptor) }

    fun isConnected(): Boolean = connection.state == ConnectionState.CONNECTED

    fun observe(observer: Observer<in PlaybackData>) = whenConnected {
        service?.observePlayback(descriptor, lifecycleOwner, observer)
    }

    fun pause() = whenConnected { service?.pause(descriptor) }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun rewind() = whenConnected { service?.rewind(descriptor) }

    fun seekTo(position: Long) = whenConnected { service?.seekTo(descriptor, position) }

    fun play() = whenConnected { service?.play(descriptor) }

    fun release() = whenConnected { service?.stop(descriptor) }

    private fun notifyListeners() = listeners.forEach { it() }

    private inner class MediaServiceConnection : ServiceConnection {
        var state = ConnectionState.INIT
        var service: PIMediaService.MediaBinder? = null
        private val pendingActions = LinkedList<() -> Unit>()

        fun enqueue(action: () -> Unit) {
            pendingActions.add(action)
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A null binder, or one that is not a MediaBinder, makes this cast throw.
            this.service = binder as PIMediaService.MediaBinder
            state = ConnectionState.CONNECTED
            // The queue is drained after the state becomes CONNECTED, so each replayed
            // whenConnected call runs instead of queueing itself again.
            while (pendingActions.isNotEmpty()) pendingActions.poll()?.invoke()
            notifyListeners()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Unbinds only while a binder is held, so a disconnect already handled by disconnect()
            // does not unbind a second time.
            if (service != null) {
                service = null
                context.unbindService(this)
            }
            state = ConnectionState.DISCONNECTED
            service = null
            onDisconnected()
            Logging.debug(TAG, "on service disconnected")
        }
    }

    // Called after the service connection is lost; does nothing.
    fun onDisconnected() {

    }

    companion object {
        private val TAG = PIMediaServiceClient::class.java.simpleName
    }

    enum class ConnectionState {
        INIT, CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED
    }
}
