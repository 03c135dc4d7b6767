/*
 * Lists users from a JsonArray as rows and tracks one selected position. It writes the isSelected
 * flag back into the JSON objects and reports the selected object, or null after a deselection, to
 * the listener. The starting selection is the first object already flagged as selected.
 */
package com.zenrivel.mobile.ui.community.chat

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.isSelectable
import com.zenrivel.mobile.repository.isSelected

class UserAdapter(private val users: JsonArray?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * indexOfFirst returns -1 when nothing matches, and takeIf turns that into null, as a null
     * array also does.
     */
    private var selectedPosition = users?.indexOfFirst { it.asJsonObject.isSelected }?.takeIf { it >= 0 }
    private var selectionListener: ((JsonObject?) -> Unit)? = null

    fun setSelectionListener(listener: ((JsonObject?) -> Unit)?) {
        selectionListener = listener
    }

    override fun getItemCount() = users?.size() ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val media = users ?: return
        val vh = holder as? SelectableUserViewHolder ?: return

        val message = media[position].asJsonObject
        vh.bind(message)

        if (message.isSelectable) {
            holder.itemView.setOnClickListener {
                // Tapping the selected row again clears it, and the listener then receives null.
                if (selectedPosition == position) {
                    message.isSelected = false
                    notifyItemChanged(position)
                    selectedPosition = null
                } else {
                    // Only one user can be selected at a time
                    selectedPosition?.let {
                        media[it].asJsonObject.isSelected = false
                        notifyItemChanged(it)
                    }
                    selectedPosition = position
                    message.isSelected = true
                    notifyItemChanged(position)
                }
                // Whenever selectedPosition is non-null at this point it equals position, so the
                // listener gets the tapped user or null.
                selectionListener?.invoke(selectedPosition?.let { media[position].asJsonObject })
            }
        } else {
            holder.itemView.isClickable = false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        SelectableUserViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_community_user, parent, false)
        )
}
