/*
 * Lists five fixed sage powers. Each SageItem key looks up its entry in powerPoints. The list is
 * ordered once, at construction, by powerValue from highest to lowest. Binding reads the same
 * entry to set level progress, title and highlight on a SageView row, and a tap opens that power
 * by its key.
 */
package com.zenrivel.mobile.ui.profile

import com.zenrivel.mobile.repository.getLevelProgress
import com.zenrivel.mobile.repository.getLevelTitle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.isHighlighted
import com.zenrivel.mobile.repository.powerValue
import com.zenrivel.mobile.ui.sage.showSagePower
import com.zenrivel.mobile.ui.viewmodel.ProfileViewModel2
import com.zenrivel.mobile.ui.widget.SageView

internal class SagePowerAdapter(
  viewModel: ProfileViewModel2?,
  private val powerPoints: Map<String, JsonObject>
) : RecyclerView.Adapter<SagePowerAdapter.SagePowerViewHolder>() {

  /**
   * This order is also the tie order: sortWith on a MutableList is stable, so powers with equal
   * values keep this sequence.
   */
  private val items = arrayListOf<SageItem>().apply {
    add(
        SageItem(
            "explore",
            R.string.explore,
            R.drawable.ic_explore
        )
    )
    add(
        SageItem(
            "empathize",
            R.string.empathize,
            R.drawable.ic_empathize
        )
    )
    add(
        SageItem(
            "navigate",
            R.string.navigate,
            R.drawable.ic_navigate
        )
    )
    add(
        SageItem(
            "activate",
            R.string.activate,
            R.drawable.ic_activate
        )
    )
    add(
        SageItem(
            "innovate",
            R.string.innovate,
            R.drawable.ic_innovate
        )
    )
  }

  init {
    // Highest power value first
    if (items.size > 1) {
      // Comparing o2 before o1 gives descending order, and a key missing from the map counts as 0.
      // For example, explore at 3 and navigate at 7 puts navigate first; an absent innovate sorts
      // after both.
      items.sortWith(Comparator { o1, o2 ->
        return@Comparator compareValues(
          powerPoints[o2.key]?.powerValue ?: 0,
          powerPoints[o1.key]?.powerValue ?: 0
        )
      })
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SagePowerViewHolder {
    return SagePowerViewHolder(
      LayoutInflater.from(parent.context)
        .inflate(R.layout.list_item_sage_power, parent, false)
    )
  }

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: SagePowerViewHolder, position: Int) {
    holder.bind(items[position])
  }

  /**
   * The holder is an inner class so that bind can read the adapter's powerPoints.
   */
  inner class SagePowerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(item: SageItem) {
      (itemView as? SageView)?.run {
        this.setIcon(item.icon)
        this.setTitle(item.name)
        val point = powerPoints[item.key]
        // A power with no entry shows zero progress, a null title and no highlight.
        this.setLevelProgress(point?.getLevelProgress() ?: 0F)
        this.setLevelTitle(point?.getLevelTitle())
        this.setOnClickListener {
          // The key string, not the list position, identifies the power to open, so sorting does
          // not affect which screen a row opens.
          context.showSagePower(item.key)
        }
        this.setHighlighted(point?.isHighlighted ?: false)
      }
    }

  }

  /**
   * name and icon hold string and drawable resource ids.
   */
  data class SageItem(val key: String, val name: Int, val icon: Int)
}
