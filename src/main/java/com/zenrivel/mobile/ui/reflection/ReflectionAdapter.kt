/*
 * Feeds a RecyclerView from three pieces of state: a loading flag, an error and a JSON array of
 * days. Loading takes priority over an error, and an error over the data; either of the first two
 * replaces the list with a single row. Each setter calls notifyDataSetChanged, so the whole list
 * rebinds. Because loading starts true, a new adapter shows one loading row until
 * setLoading(false) is called.
 */
package com.zenrivel.mobile.ui.reflection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.zenrivel.mobile.R

/** Adapter for list of daily reflections.*/
class ReflectionAdapter(private val onRetry: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: JsonArray? = null
    private var loading: Boolean = true
    private var error: Throwable? = null

    fun setItems(items: JsonArray?) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setError(error: Throwable?) {
        this.error = error
        notifyDataSetChanged()
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
        notifyDataSetChanged()
    }

    /**
     * For example, when not loading, with no error and 4 items, the list has 4 day rows; a null
     * array gives 0.
     */
    override fun getItemCount() = if (loading || error != null) 1 else items?.size() ?: 0

    /**
     * These numbers must match the cases in onCreateViewHolder, where 1 is loading, 2 is error and
     * anything else is a day row.
     */
    override fun getItemViewType(position: Int) = when {
        loading -> 1
        error != null -> 2
        else -> 3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 ->  EmptyViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_loading, parent, false))
            2 ->  ErrorViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_error, parent, false), onRetry)
            else -> DailyReflectionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_daily_reflection, parent, false))
        }
    }

    /**
     * The loading row is not bound here. The error row got its retry callback when it was created,
     * so only the stored throwable is bound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is DailyReflectionViewHolder -> {
                items?.get(position)?.asJsonObject?.let { holder.bind(it) }
            }
            holder is ErrorViewHolder -> {
                error?.also {
                    holder.bindError(it)
                }
            }
        }
    }
}
