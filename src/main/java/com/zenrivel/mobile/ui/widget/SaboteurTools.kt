/*
 * Lists audio tools from a JSON array as AudioToolCard rows under a title. Each populateTools call
 * clears the container and inflates one card per entry. A card click first calls the optional
 * listener set by setOnToolClickListener, then opens the audio screen for that tool with the given
 * action item.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.getTitle
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.audio.startAudioActivity

class SaboteurTools(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    /**
     * Read at click time, so a listener set after populateTools still applies to existing cards.
     */
    private var toolClickListener: ((JsonObject) -> Unit)? = null

    private val titleView: TextView? by lazy { findViewById(R.id.title) }
    private val toolsContainer: LinearLayout? by lazy { findViewById(R.id.tools) }

    init {
        orientation = VERTICAL
        inflate(context, R.layout.widget_sabouteur_tools, this)
    }

    fun setOnToolClickListener(listener: ((JsonObject) -> Unit)?) {
        toolClickListener = listener
    }

    @SuppressLint("ResourceType")
    fun populateTools(list: JsonArray?, actionItem: String?) {
        toolsContainer?.removeAllViews()
        // A null list leaves the container empty; each element must be a JSON object, or
        // asJsonObject throws.
        list?.map { it.asJsonObject }?.forEach { tool ->
            toolsContainer?.let { container ->
                val item = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_audio_tool_card, toolsContainer, false)
                    .apply {
                        (this as AudioToolCard).apply {
                            title = tool.getTitle()
                            description = PostUtils.getToolDescription(tool)
                            isLocked = PostUtils.isLocked(tool)
                            isNew = PostUtils.isNew(tool)
                            setOnClickListener {
                                toolClickListener?.invoke(tool)
                                context?.let {
                                    // Launched after the listener, with a fixed colour, a fixed
                                    // background and a subtitle from the saboteur_buster string.
                                    it.startAudioActivity(
                                        "tool",
                                        R.color.orange_color,
                                        R.drawable.ic_tool_audio_background,
                                        tool,
                                        this.context.getString(R.string.saboteur_buster),
                                        actionItem
                                    )
                                }
                            }
                        }
                    }
                container.addView(item)
            }
        }
    }

    /**
     * Backed only by the title TextView, so it reads null if that view is absent.
     */
    var title: String?
        get() = titleView?.text?.toString()
        set(value) {
            titleView?.text = value
        }
}
