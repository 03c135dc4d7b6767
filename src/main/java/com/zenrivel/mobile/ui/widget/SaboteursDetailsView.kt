/*
 * Renders a JSON array of sections as a flat list: a header row with each section's name, then one
 * row per string. The strings come from the primary items when present and otherwise from the
 * secondary items.
 */
package com.zenrivel.mobile.ui.widget

import com.zenrivel.mobile.repository.getName
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonArray
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils

class SaboteursDetailsView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setInfo(info: JsonArray) {
        // Clears earlier rows so repeated calls replace the list rather than append to it.
        removeAllViews()
        // Inflated without attaching, then added explicitly so each row lands at the end of this
        // layout.
        val addItem: (String) -> Unit = { text ->
            LayoutInflater.from(context).inflate(R.layout.list_item_sabouteurs_info_item, this, false)
                .apply {
                    findViewById<TextView>(R.id.text)?.text = text
                    addView(this)
                }
        }
        info.map { it.asJsonObject }.forEach { media ->
            LayoutInflater.from(context).inflate(R.layout.list_item_saboteurs_info_header, this, false)
                .apply {
                    // Unlike the item rows, this requires the header layout to have a view with id
                    // header.
                    findViewById<TextView>(R.id.header).text = media.getName()
                    addView(this)
                }
            if (PostUtils.hasPrimaryItems(media)) {
                PostUtils.getPrimaryItems(media)?.map { it.asString }?.forEach { addItem.invoke(it) }
            } else {
                PostUtils.getSecondaryItems(media)?.map { it.asString }?.forEach { addItem.invoke(it) }
            }
        }
    }
}
