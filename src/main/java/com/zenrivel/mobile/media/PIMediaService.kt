/*
 * Android Service that owns a PlaybackController and mirrors its state in a media-style
 * notification. onCreate builds the controller with this service as its PlaybackNotifier, so the
 * controller's onPlaybackChanged and onPlaybackStopped callbacks drive the notification. While
 * media plays, the service runs in the foreground. When paused, the notification stays but can be
 * dismissed. Notification buttons send PendingIntents back to this service, and onStartCommand
 * routes each one by action and descriptor extra to the controller. Bound clients reach the same
 * controller through MediaBinder.
 */
package com.zenrivel.mobile.media

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.media.app.NotificationCompat.MediaStyle

import com.zenrivel.mobile.R
import com.zenrivel.mobile.util.Logging

class PIMediaService : Service(), PlaybackNotifier {

    /**
     * This is set in onCreate, and any earlier access throws UninitializedPropertyAccessException.
     */
    private lateinit var mediaManager: PlaybackController

    private fun createForwardIntent(mediaDescriptor: PIMediaDescriptor): PendingIntent {
        val forwardIntent = Intent(this, PIMediaService::class.java)
            .apply {
                action = ACTION_MEDIA_FORWARD
                putExtra(EXTRA_DESCRIPTOR, mediaDescriptor)
            }
        // All five action PendingIntents share REQ_PLAYBACK_INTENT, yet they stay distinct because
        // PendingIntent matching compares the Intent action and not its extras.
        // FLAG_UPDATE_CURRENT therefore only swaps in the new descriptor for the intent with the
        // same action. FLAG_IMMUTABLE keeps the notification from altering the intent.
        return PendingIntent.getService(this, REQ_PLAYBACK_INTENT, forwardIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createPauseIntent(mediaDescriptor: PIMediaDescriptor): PendingIntent {
        val pauseIntent = Intent(this, PIMediaService::class.java)
            .apply {
                action = ACTION_MEDIA_PAUSE
                putExtra(EXTRA_DESCRIPTOR, mediaDescriptor)
            }
        return PendingIntent.getService(this, REQ_PLAYBACK_INTENT, pauseIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun createPlayIntent(mediaDescriptor: PIMediaDescriptor): PendingIntent {
        val playIntent = Intent(this, PIMediaService::class.java)
            .apply {
                action = ACTION_MEDIA_PLAY
                putExtra(EXTRA_DESCRIPTOR, mediaDescriptor)
            }
        return PendingIntent.getService(this, REQ_PLAYBACK_INTENT, playIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun buildNotification(
        mediaDescriptor: PIMediaDescriptor,
        isPlaying: Boolean
    ): Notification {
        // Posts on the channel with id "default", which must exist on Android 8 and later for the
        // notification to appear.
        val builder = NotificationCompat.Builder(this, "default")
            .apply {
                setSmallIcon(R.drawable.ic_notification_icon)
                setContentTitle(mediaDescriptor.header)
                setColor(ContextCompat.getColor(this@PIMediaService, R.color.colorPrimary))
                setContentText(mediaDescriptor.title)
                setCategory(Notification.CATEGORY_SERVICE)
                // Tapping the notification opens the descriptor's own intent. Request code 1 plus
                // FLAG_UPDATE_CURRENT means each rebuild replaces the previous content intent's
                // extras.
                setContentIntent(
                    PendingIntent
                        .getActivity(this@PIMediaService, 1, mediaDescriptor.intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                // Indices 0, 1 and 2 refer to the three actions added below, in order: rewind,
                // play or pause, and forward.
                setStyle(MediaStyle().setShowActionsInCompactView(0, 1, 2))
                addAction(
                    NotificationCompat.Action(R.drawable.ic_rewind, getString(R.string.media_rewind),
                        createRewindIntent(mediaDescriptor)))
                // The middle button is the reverse of the current state: pause while playing, play
                // while paused.
                addAction(if (isPlaying) {
                    NotificationCompat.Action(R.drawable.ic_pause, getString(R.string.media_pause),
                        createPauseIntent(mediaDescriptor))
                } else {
                    NotificationCompat.Action(R.drawable.ic_play, getString(R.string.media_play),
                        createPlayIntent(mediaDescriptor))
                })
                addAction(
                    NotificationCompat.Action(R.drawable.ic_forward, getString(R.string.media_forward),
                        createForwardIntent(mediaDescriptor)))
                // Only a paused notification is marked not ongoing and given a delete intent, so
                // swiping it away sends ACTION_MEDIA_STOP.
                if (!isPlaying) {
                    setOngoing(false)
                    setDeleteIntent(createStopIntent(mediaDescriptor))
                }
            }
        return builder.build()
    }

    private fun createRewindIntent(mediaDescriptor: PIMediaDescriptor): PendingIntent {
        val rewindIntent = Intent(this, PIMediaService::class.java)
            .apply {
                action = ACTION_MEDIA_REWIND
                putExtra(EXTRA_DESCRIPTOR, mediaDescriptor)
            }
        return PendingIntent.getService(this, REQ_PLAYBACK_INTENT, rewindIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * This is built like the other action builders, but it is used only as the delete intent of a
     * paused notification.
     */
    private fun createStopIntent(mediaDescriptor: PIMediaDescriptor): PendingIntent {
        val rewindIntent = Intent(this, PIMediaService::class.java)
            .apply {
                action = ACTION_MEDIA_STOP
                putExtra(EXTRA_DESCRIPTOR, mediaDescriptor)
            }
        return PendingIntent.getService(this, REQ_PLAYBACK_INTENT, rewindIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    override fun onPlaybackChanged(
        playbackData: PlaybackData?,
        isPlaying: Boolean
    ) {
        Logging.debug("PIMediaService", "showPlaybackNotification $playbackData")
        // A null playbackData is ignored entirely, so the notification keeps its last state.
        playbackData?.let {
            if (isPlaying) {
                // startForeground both posts the notification under NOTIFICATION_PLAYBACK_ID and
                // makes the service foreground.
                startForeground(NOTIFICATION_PLAYBACK_ID,
                    buildNotification(playbackData.descriptor, isPlaying))
            } else {
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(NOTIFICATION_PLAYBACK_ID,
                        buildNotification(playbackData.descriptor, isPlaying))
                // notify first replaces the notification under the same id with the paused
                // version. stopForeground(false) then drops foreground status but leaves that
                // notification showing.
                stopForeground(false)
            }
        }
    }

    override fun onPlaybackStopped(playbackData: PlaybackData?) {
        Logging.debug("PIMediaService", "hidePlaybackNotification $playbackData")
        // Passing true removes the notification as well. The service itself keeps running until it
        // is stopped or destroyed.
        stopForeground(true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind returns a new MediaBinder, and all of them delegate to the one controller.
        return MediaBinder()
    }

    override fun onCreate() {
        Logging.debug("PIMediaService", "onCreate")
        super.onCreate()
        mediaManager = PlaybackController(this, this)
    }

    override fun onDestroy() {
        Logging.debug("PIMediaService", "onDestroy")
        super.onDestroy()
        mediaManager.release()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {

        // A null intent, as happens on a START_STICKY restart, does nothing. So does an unknown
        // action such as the "start" sent by start(). The only effect is that the service stays
        // alive.
        when (intent?.action) {
            ACTION_MEDIA_PAUSE -> {
                mediaManager.pause(intent.getParcelableExtra(EXTRA_DESCRIPTOR))
            }
            ACTION_MEDIA_FORWARD -> {
                mediaManager.fastForward(intent.getParcelableExtra(EXTRA_DESCRIPTOR))
            }
            ACTION_MEDIA_PLAY -> {
                mediaManager.play(intent.getParcelableExtra(EXTRA_DESCRIPTOR))
            }
            ACTION_MEDIA_STOP -> {
                mediaManager.stop(intent.getParcelableExtra(EXTRA_DESCRIPTOR))
            }
            ACTION_MEDIA_REWIND -> {
                mediaManager.rewind(intent.getParcelableExtra(EXTRA_DESCRIPTOR))
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // onStartCommand gets a null intent.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Logging.debug("PIMediaService", "onTaskRemoved")
        super.onTaskRemoved(rootIntent)
        // When the user removes the app's task, playback resources are released and the service
        // stops itself.
        mediaManager.release()
        stopSelf()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Logging.debug("PIMediaService", "onUnbind $intent")
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again later.
        return true
    }

    /**
     * It is an inner class so it can reach mediaManager. forward maps to fastForward, and the
     * other calls keep their names.
     */
    inner class MediaBinder : Binder() {
        fun observePlayback(
            descriptor: PIMediaDescriptor,
            lifecycleOwner: LifecycleOwner,
            observer: Observer<in PlaybackData>
        ) {
            mediaManager.observePlayback(descriptor, lifecycleOwner, observer)
        }

        fun stop(descriptor: PIMediaDescriptor) = mediaManager.stop(descriptor)

        fun seekTo(descriptor: PIMediaDescriptor, ms: Long) = mediaManager.seekTo(descriptor, ms)

        fun play(descriptor: PIMediaDescriptor) = mediaManager.play(descriptor)

        fun rewind(descriptor: PIMediaDescriptor) = mediaManager.rewind(descriptor)

        fun pause(descriptor: PIMediaDescriptor) = mediaManager.pause(descriptor)

        fun forward(descriptor: PIMediaDescriptor) = mediaManager.fastForward(descriptor)
    }

    companion object {
        private const val REQ_PLAYBACK_INTENT = 1
        private const val ACTION_MEDIA_PAUSE = "pi_media_action_pause"
        private const val ACTION_MEDIA_PLAY = "pi_media_action_play"
        private const val ACTION_MEDIA_FORWARD = "pi_media_action_forward"
        private const val ACTION_MEDIA_STOP = "pi_media_action_stop"
        private const val ACTION_MEDIA_REWIND = "pi_media_action_rewind"
        private const val EXTRA_DESCRIPTOR = "pi_media_descriptor"
        private const val NOTIFICATION_PLAYBACK_ID = 345

        /**
         * startService can throw, for example IllegalStateException when the app is in the
         * background on Android 8 and later. The exception is swallowed, so a failed start does
         * nothing silently.
         */
        fun start(context: Context) {
            try {
                context.startService(Intent(context, PIMediaService::class.java).apply {
                    action = "start"
                })
            } catch (ignore: Exception) {
            }
        }

        /**
         * As with start, any exception from stopService is swallowed.
         */
        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, PIMediaService::class.java))
            } catch (ignore: Exception) {
            }
        }
    }
}
