/*
 * Plays the audio attached to one reflection step. The shared reflection JSON arrives through
 * showReflection. The first time it yields media, the step's first element supplies the reflection
 * id and a media link; from these a PIMediaServiceClient is built, connected and bound to the
 * player view. Every navigation hook releases the client before it reports to the listener.
 * onDetach disconnects the client, unbinds the view and nulls the client, so a later
 * showReflection builds a fresh one.
 */
package com.zenrivel.mobile.ui.reflection

import com.zenrivel.mobile.repository.getChildren
import com.zenrivel.mobile.repository.PostUtils
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIMediaDescriptor
import com.zenrivel.mobile.media.PIMediaServiceClient
import com.zenrivel.mobile.repository.getMediaMessage
import com.zenrivel.mobile.repository.getReflectionId
import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.link
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.ui.widget.MediaPlayerView

class AudioReflectionFragment : ReflectionDetailFragment() {

    private val mediaPlayerView: MediaPlayerView? by ViewHolder(R.id.media_player_wiew)
    private var reflectionId: String? = null
    private var mediaPlayer: PIMediaServiceClient? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_audio_reflection, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The client is still null on the first start, because showReflection creates and connects
        // it later; after that, each start reconnects the existing client.
        mediaPlayer?.connect()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The base onViewCreated disables this button, so enabling it after super lets the user
        // leave this step whether or not the audio was played.
        nextButton?.isEnabled = true
    }

    override fun onClose() {
        mediaPlayer?.release()
        super.onClose()
    }

    override fun onComplete() {
        mediaPlayer?.release()
        // Saves "true" under the id captured in showReflection; the id stays null if no element
        // was shown yet.
        listener?.saveAndNext(reflectionId, "true")
    }

    override fun onNext() {
        mediaPlayer?.release()
        // The non-last step reports through saveAndPrevious as the base class does, but with this
        // step's id and "true" in place of empty strings.
        this.listener?.saveAndPrevious(reflectionId, "true")
    }

    override fun onNavigateBack() {
        mediaPlayer?.release()
      super.onNavigateBack()
    }

    override fun showReflection(reflection: JsonObject) {
        super.showReflection(reflection)
        (if (isSurvey) PostUtils.getSurveyPart(reflection) else reflection).getChildren()?.get(position)?.let { node ->
            node.asJsonObject?.let { message ->

                toolbar?.title = message.getTitle()
                // LiveData can emit the reflection again, and this guard keeps that from creating
                // a second client; only onDetach clears it.
                if (mediaPlayer == null) {
                    PostUtils.getElements(message)?.get(0)?.let { reflectionNode ->
                        reflectionNode.asJsonObject?.let { reflection ->
                            reflectionId = reflection.getReflectionId()
                            reflection.getMediaMessage()?.let { media ->
                                mediaPlayer = PIMediaServiceClient(
                                    activity!!, lifecycleOwner, PIMediaDescriptor(
                                        "", "", 3,
                                        Uri.parse(media.link!!),
                                        "", "",
                                        PostUtils.getDuration(media) ?: 0,
                                        Intent(context, MainActivity::class.java)))
                                mediaPlayer?.connect()
                                // The view receives the same client, and the duration falls back
                                // to 0 when PostUtils.getDuration returns null.
                                mediaPlayerView?.setClient(mediaPlayer!!)
                                mediaPlayerView?.setDuration(PostUtils.getDuration(media) ?: 0)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // super.onDetach has already cleared the listener, so the player is only torn down here
        // and no navigation callback is sent.
        mediaPlayer?.disconnect()
        mediaPlayerView?.clearClient()
        mediaPlayer = null
    }
}
