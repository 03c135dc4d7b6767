/*
 * Adapter that shows each element of items as a paragraph: a header from its title, then one block
 * row per entry in its blocks, each with a title and text. Loading rows and other view types are
 * passed to BaseModuleAdapter.
 */
package com.zenrivel.mobile.ui.modules

import com.zenrivel.mobile.repository.getTitle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.textView
import com.zenrivel.mobile.ui.titleView

class ParagraphModuleAdapter : BaseModuleAdapter() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return when (viewType) {
      ITEM_VIEW_TYPE -> ParagraphViewHolder(
          LayoutInflater.from(parent.context)
              .inflate(R.layout.list_item_paragraph, parent, false))
      else -> super.onCreateViewHolder(parent, viewType)
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    super.onBindViewHolder(holder, position)
    if (holder is ParagraphViewHolder)
      // Only paragraph rows are bound; the loading holder from the base class needs no data.
      items?.get(position)?.asJsonObject?.run(holder::bindParagraph)
  }

  private class ParagraphViewHolder(view: View) : ViewHolder(view) {

    private val headerView = view.findViewById<AppCompatTextView>(R.id.header)
    private val blocksLayout = view.findViewById<LinearLayout>(R.id.blocks)
    private val inflater = LayoutInflater.from(view.context)

    fun bindParagraph(paragraph: JsonObject) {
      headerView?.text = paragraph.getTitle()
      // Holders are recycled, so without clearing, a reused row would keep the previous
      // paragraph's blocks.
      blocksLayout?.removeAllViews()
      PostUtils.blocks(paragraph)?.map { it.asJsonObject }
          ?.forEach { block ->
            val view = inflater.inflate(R.layout.list_item_block, blocksLayout, false)
            view.titleView?.text = block.getTitle()
            view.textView?.text = PostUtils.getText(block)
            // Each row is inflated without attaching and then added, so blocks appear in array
            // order.
            view?.let { blocksLayout?.addView(it) }
          }
    }
  }
}
