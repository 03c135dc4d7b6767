/*
 * A card for an audio tool that inflates its own layout and exposes title, description, locked and
 * new states as properties. Locking swaps the action image and background and disables both the
 * action and the card. Because the listener from setOnClickListener sits on the card view, a
 * locked card no longer fires it, since disabled views do not deliver clicks.
 */
package com.zenrivel.mobile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.binding.TextViewProperty

class AudioToolCard: FrameLayout {

    private val titleView by lazy {
        findViewById<TextView>(R.id.title)
    }

    private val descriptionView by lazy {
        findViewById<TextView>(R.id.description)
    }

    private val actionView by lazy {
        findViewById<ImageView>(R.id.action_image)
    }

    private val newIndicatorView by lazy {
        findViewById<View>(R.id.new_text_view)
    }

    private val cardView by lazy {
        findViewById<View>(R.id.card_view)
    }

    init {
        // Runs before the property initializers below, since init blocks and initializers execute
        // in declaration order.
        View.inflate(getContext(), R.layout.list_item_tools_card, this)
    }

    // Created after inflation so the lazy views resolve against the inflated layout
    private val titleDelegate = TextViewProperty(titleView)
    private val descriptionDelegate = TextViewProperty(descriptionView)

    private var newFlag: Boolean = false
    /**
     * Setting false restores the play image and background and re-enables both views. The setter
     * runs only on assignment, so the layout's defaults apply until the property is first set.
     */
    var isLocked: Boolean = false
        set(value) {
            field = value
            if (value) {
                actionView?.setImageResource(R.drawable.ic_tool_locked)
                actionView?.setBackgroundColor(context.resources.getColor(R.color.tool_locked_color))
                actionView?.isEnabled = false
                cardView?.isEnabled = false
            } else {
                actionView?.setImageResource(R.drawable.ic_tool_play)
                actionView?.setBackgroundResource(R.drawable.ic_tool_play_background)
                actionView?.isEnabled = true
                cardView?.isEnabled = true
            }
        }
    /**
     * Backed by newFlag; true shows the indicator, and false removes it from the layout with GONE.
     */
    var isNew: Boolean
        get() = newFlag
        set(value) {
            newFlag = value
            newIndicatorView?.visibility = if (value) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

    /**
     * Takes a plain lambda and attaches it to the inner card view, not to this FrameLayout.
     */
    fun setOnClickListener(listener: () -> Unit) {
        cardView?.setOnClickListener { listener() }
    }

    var title: String? by titleDelegate

    var description: String? by descriptionDelegate

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
