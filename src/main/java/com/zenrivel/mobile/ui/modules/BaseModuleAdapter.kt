/*
 * Base RecyclerView adapter that shows a single loading row while isLoading is true and otherwise
 * one row per element of the items JSON array. Setting either property redraws the whole list.
 * Subclasses supply the holder for ITEM_VIEW_TYPE and fall back to this class for the loading row.
 */
package com.zenrivel.mobile.ui.modules

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.google.gson.JsonArray
import com.zenrivel.mobile.R

abstract class BaseModuleAdapter : RecyclerView.Adapter<ViewHolder>() {

  var items: JsonArray? = null
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  var isLoading = true
    set(value) {
      field = value
      notifyDataSetChanged()
    }

  override fun getItemCount(): Int {
    // While loading, exactly one row is reported whatever items holds; when not loading, a null
    // array gives 0 rows.
    return when (isLoading) {
      true -> 1
      else -> items?.size() ?: 0
    }
  }

  override fun getItemViewType(position: Int): Int {
    return when (isLoading) {
      true -> LOADING_VIEW_TYPE
      else -> ITEM_VIEW_TYPE
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return when (viewType) {
      LOADING_VIEW_TYPE -> LoadingViewHolder(
          LayoutInflater.from(parent.context).inflate(R.layout.list_item_loading, parent, false))
      else -> throw IllegalArgumentException("unknown view type")
    }
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {}

  private class LoadingViewHolder(view: View) : ViewHolder(view)

  companion object {

    const val LOADING_VIEW_TYPE = 1
    const val ITEM_VIEW_TYPE = 2
  }
}
