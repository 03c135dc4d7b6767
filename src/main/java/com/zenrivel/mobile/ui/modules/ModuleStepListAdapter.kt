/*
 * Shows a module's steps as a numbered chain in a RecyclerView, optionally followed by one
 * worksheet row for the selected component. getItemCount sets the row count from isLoading, the
 * items array and selectedComponent. onBindViewHolder passes each step JsonObject to
 * StepViewHolder.bind, or null past the last step, and bind chooses the step or worksheet display
 * by comparing position with size. Unlocked steps go to onItemClick, and a done worksheet row
 * opens ModuleWorksheetActivity directly.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getProgressPercent
import com.zenrivel.mobile.repository.getTitle
import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class ModuleStepListAdapter(
    private val onItemClick: (item: JsonObject) -> Unit
) : BaseModuleAdapter() {

    /**
     * While loading, the count is 1. With 3 steps it is 3, or 4 once selectedComponent is set.
     * With no steps it is 0 even when a component is selected, so the worksheet row never appears
     * on its own.
     */
    override fun getItemCount(): Int =
        if (isLoading) {
            1
        } else {
            val size = items?.size() ?: 0
            if (size > 0) {
                // one extra worksheet row after the steps when a component is selected
                size + if (selectedComponent == null) 0 else 1
            } else {
                0
            }
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StepViewHolder) {
            val size = items?.size() ?: 0
            // A position at or beyond the step count can only be the worksheet row, which is bound
            // with null.
            if (position < size) {
                val item = items?.get(position) ?: return
                holder.bind(position, size, item.asJsonObject)
            } else {
                holder.bind(position, size, null)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // item row; other view types are handled by the base adapter
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_module_step, parent, false)
                StepViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Adding or removing the worksheet row changes getItemCount, so the setter redraws every row
     * rather than a single item.
     */
    var selectedComponent: JsonObject? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private inner class StepViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val title: AppCompatTextView? = view.findViewById(R.id.title)
        private val duration: AppCompatTextView? = view.findViewById(R.id.duration)
        private val nextConnection: View? = view.findViewById(R.id.next_connection)
        private val previousConnection: View? = view.findViewById(R.id.previous_connection)
        private val order: AppCompatTextView? = view.findViewById(R.id.order)
        private val lock: View? = view.findViewById(R.id.lock)
        private val done: View? = view.findViewById(R.id.done)

        @SuppressLint("SetTextI18n")
        fun bind(position: Int, size: Int, c: JsonObject?) {
            if (position < size) {
                title?.text = c.getTitle()
                duration?.text =
                    itemView.context.getString(R.string.module_duration, PostUtils.getDuration(c)
                        ?: 0)

                // The connector above a row is hidden only on the first step. The connector below
                // stays visible on every step row and is hidden only on the worksheet row.
                previousConnection?.visibility = if (position > 0) VISIBLE else GONE

                nextConnection?.visibility = VISIBLE

                // Display numbers are 1-based, so position 0 reads 1. The number is hidden when
                // the lock or done marker takes its place.
                order?.text = (position + 1).toString()

                order?.visibility =
                    if (PostUtils.isLocked(c) || PostUtils.isDone(c)) GONE else VISIBLE

                lock?.visibility = if (PostUtils.isLocked(c)) VISIBLE else GONE

                itemView.alpha = if (PostUtils.isLocked(c)) 0.6f else 1f

                done?.visibility = if (PostUtils.isDone(c)) VISIBLE else GONE

                // Clickability is set in both branches because holders are reused between locked
                // and unlocked steps.
                if (!PostUtils.isLocked(c)) {
                    itemView.isClickable = true
                    itemView.setOnClickListener {
                        c?.let {
                            onItemClick(c)
                        }

                    }
                } else {
                    itemView.isClickable = false
                }
            } else {
                // The worksheet row takes its state from selectedComponent. When it is not done,
                // the row is dimmed, shows the lock and cannot be clicked; when it is done, the
                // row is fully opaque and a tap opens the worksheet.
                val isDone = PostUtils.isDone(selectedComponent)
                val moduleId = PostUtils.getModuleId(selectedComponent)
                nextConnection?.visibility = GONE
                title?.text = itemView.context.getString(R.string.worksheet)
                itemView.alpha = if (isDone) 1f else 0.6f
                order?.visibility = GONE
                lock?.visibility = if (isDone) GONE else VISIBLE
                done?.visibility = if (isDone) VISIBLE else GONE
                previousConnection?.visibility = VISIBLE
                duration?.text = itemView.context.getString(R.string.percent_format_string,
                    selectedComponent.getProgressPercent() ?: 0)
                if (isDone) {
                    itemView.setOnClickListener {
                        // The worksheet receives a new JsonObject that carries only the module id,
                        // plus the progress id of the selected component.
                        itemView.context.startModuleWorksheetActivity(JsonObject().apply {
                            PostUtils.setId(this, moduleId)
                        }, PostUtils.getProgressId(selectedComponent))
                    }
                } else {
                    itemView.setOnClickListener(null)
                    itemView.isClickable = false
                }
            }
        }

    }
}
