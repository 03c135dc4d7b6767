/*
 * Lists reminder strings in a RecyclerView and reports the tapped string to the onClick callback.
 * It runs the base class bind first, then fills view-type-2 rows, whose inflated root is used
 * directly as the text view.
 */
package com.zenrivel.mobile.ui.modules

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R

class ModuleReminderAdapter(private val onClick: (c: String) -> Unit) : BaseModuleAdapter() {

    init {
        // The adapter starts out not loading, before any items are set.
        isLoading = false
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is ReminderViewHolder) {
            val item = items?.get(position)?.asString ?: return
            holder.bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // item row; other view types are handled by the base adapter
            2 -> {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_module_reminder, parent, false)
                ReminderViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    private inner class ReminderViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(c: String) {
            (itemView as AppCompatTextView).text = c
            itemView.setOnClickListener {
                onClick(c)
            }
        }
    }
}
