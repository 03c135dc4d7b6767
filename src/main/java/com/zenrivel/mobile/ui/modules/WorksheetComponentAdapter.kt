/*
 * Renders worksheet components in a RecyclerView on top of the base module adapter.
 * onCreateViewHolder claims view type 2 and builds a ComponentViewHolder, leaving every other type
 * to the base class. On bind, the base class binds first, then a component holder gets the item at
 * that position as a JsonObject. bindItem fills a header and description and rebuilds a nested set
 * of paragraph views, each holding block views, from the item's JSON arrays.
 */
package com.zenrivel.mobile.ui.modules

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.json.getBlocks
import com.zenrivel.mobile.json.getDescription
import com.zenrivel.mobile.json.getParagraphs
import com.zenrivel.mobile.json.getSubtitle
import com.zenrivel.mobile.json.getTitle
import com.zenrivel.mobile.ui.textView
import com.zenrivel.mobile.ui.titleView
import com.google.gson.JsonObject

/**
 * Module adapter with an extra worksheet component view type, showing a header,
 * a description and the component's paragraphs with their blocks.
 */
class WorksheetComponentAdapter : BaseModuleAdapter() {

    /**
     * View references are nullable, so a layout lacking one of these ids just skips that part of
     * the binding.
     */
    private class ComponentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val headerText: AppCompatTextView? = view.findViewById(R.id.header)
        private val descriptionText: AppCompatTextView? = view.findViewById(R.id.description)
        private val paragraphsContainer: LinearLayout? = view.findViewById(R.id.paragraphs_container)

        /**
         * One inflater from the item's context is reused for every paragraph and block view built
         * in bindItem.
         */
        private val inflater = LayoutInflater.from(view.context)

        fun bindItem(item: JsonObject) {
            val title = item.getTitle()
            headerText?.apply {
                // A null or empty title hides the header; the text is still set afterwards, which
                // also clears text left from a recycled item.
                visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            headerText?.text = title

            val description = item.getDescription()
            descriptionText?.apply {
                visibility = if (description.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            descriptionText?.text = description

            // The container is emptied first because holders are recycled; without it, rebinding
            // would append paragraphs below the previous item's.
            paragraphsContainer?.let { container ->
                container.removeAllViews()
                // A null paragraph list leaves the container empty, and asJsonObject throws if an
                // element is not a JSON object.
                item.getParagraphs()?.map { it.asJsonObject }?.forEach { paragraph ->
                    val paragraphItem = inflater.inflate(R.layout.list_item_worksheet_paragraph,
                        container, false)
                    val paragraphTitle = paragraph.getTitle()
                    paragraphItem.titleView?.apply {
                        visibility = if (paragraphTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                    paragraphItem.titleView?.text = paragraphTitle

                    val blocksContainer: LinearLayout? = paragraphItem.findViewById(R.id.blocks_container)
                    // A paragraph layout without a blocks container still shows its title, but
                    // none of its blocks.
                    if (blocksContainer != null) {
                        paragraph.getBlocks()?.map { it.asJsonObject }?.forEach { block ->
                            val blockItem = inflater.inflate(R.layout.list_item_worksheet_block,
                                blocksContainer, false)
                            val blockTitle = block.getTitle()
                            blockItem.titleView?.apply {
                                visibility = if (blockTitle.isNullOrEmpty()) View.GONE else View.VISIBLE
                            }
                            blockItem.titleView?.text = blockTitle

                            // A block's body text comes from its subtitle field.
                            val blockText = block.getSubtitle()
                            blockItem.textView?.apply {
                                visibility = if (blockText.isNullOrEmpty()) View.GONE else View.VISIBLE
                            }
                            blockItem.textView?.text = blockText
                            // Views are inflated unattached, so each block joins the container
                            // only here, after its fields are filled.
                            blocksContainer.addView(blockItem)
                        }
                    }
                    container.addView(paragraphItem)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Base binding runs for every holder before the component-specific binding.
        super.onBindViewHolder(holder, position)
        if (holder is ComponentViewHolder) {
            // A missing item list or a null entry leaves the holder as the base binding left it.
            items?.get(position)?.asJsonObject?.let {
                holder.bindItem(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            // view type of the worksheet component
            2 -> {
                val layoutInflater = LayoutInflater.from(parent.context)
                // attachToRoot is false because RecyclerView attaches item views itself.
                val view: View = layoutInflater.inflate(R.layout.list_item_worksheet_component, parent, false)
                ComponentViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }
}
