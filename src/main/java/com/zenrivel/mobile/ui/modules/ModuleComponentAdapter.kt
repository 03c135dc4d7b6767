/*
 * Binds JSON component entries into step-component rows of a RecyclerView and leaves every other
 * view type to BaseModuleAdapter. onCreateViewHolder inflates a ComponentViewHolder for view type
 * 2. onBindViewHolder takes the JsonObject at that position from items and hands it to bind. bind
 * reads the title, duration, lock, done and type through PostUtils to choose the text, icon and
 * opacity, and sends taps on unlocked rows to the onItemClick callback given at construction.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getTitle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class ModuleComponentAdapter(private val onItemClick: (item: JsonObject) -> Unit) :
        BaseModuleAdapter() {

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ComponentViewHolder) {
            // If items is null or has no entry at this position, the holder is left unchanged.
            val item = items?.get(position) ?: return
            holder.bind(item.asJsonObject)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // item row; other view types are handled by the base adapter
            2 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_module_step_component, parent, false)
                ComponentViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    private inner class ComponentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val icon: AppCompatImageView? = view.findViewById(R.id.icon)
        private val title: AppCompatTextView? = view.findViewById(R.id.title)
        private val duration: AppCompatTextView? = view.findViewById(R.id.duration)
        private val contentView = view.findViewById<View>(R.id.component_content)

        fun bind(c: JsonObject) {
            title?.text = c.getTitle()
            // A component with no duration is shown as 0 in the module_duration string.
            duration?.text = itemView.context.getString(R.string.module_duration,
                    PostUtils.getDuration(c) ?: 0)
            // Lock is checked before done, so a locked entry shows the lock icon even when it is
            // marked done. Only entries that are neither get an icon for their type, and an
            // unknown type maps to resource 0, which leaves the view with no image.
            icon?.setImageResource(when {
                PostUtils.isLocked(c) -> R.drawable.ic_module_lock
                PostUtils.isDone(c) -> R.drawable.ic_module_done
                else ->
                    when (PostUtils.getType(c)) {
                        "text_input" -> R.drawable.ic_reflection
                        "progress_review" -> R.drawable.ic_progress_review
                        "grouped_multiselect" -> R.drawable.ic_touch
                        "text" -> R.drawable.ic_glasses
                        "audio" -> R.drawable.ic_play
                        else -> 0
                    }
            })
            // Locked rows are dimmed to 40% opacity. Unlocked rows set full opacity again because
            // holders are reused between entries.
            if (PostUtils.isLocked(c)) {
                itemView.isClickable = false
                contentView.alpha = 0.4f
            } else {
                contentView.alpha = 1f
                itemView.setOnClickListener {
                    onItemClick(c)
                }
            }
        }
    }
}
