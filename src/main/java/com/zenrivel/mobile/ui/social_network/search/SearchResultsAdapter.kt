/*
 * Shows community search results as rows for groups and users, with its own empty, error and
 * loading rows. Result rows bind straight from the item at their position. The empty row reads the
 * search query from the state's meta to word its message. Taps on a group go to shareListener and
 * taps on a user go to userActionListener, each with the item's id and title.
 */
package com.zenrivel.mobile.ui.social_network.search

import com.zenrivel.mobile.repository.getTitle
import com.zenrivel.mobile.repository.id
import com.zenrivel.mobile.repository.type
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.avatarUrlOf
import com.zenrivel.mobile.repository.countOf
import com.zenrivel.mobile.repository.searchQueryOf
import com.zenrivel.mobile.ui.binding.setAvatar
import com.zenrivel.mobile.ui.social_network.CallbackFeedAdapter
import com.zenrivel.mobile.ui.social_network.FeedAdapter

class SearchResultsAdapter : CallbackFeedAdapter(true) {

    override fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            FeedAdapter.PlaceholderViewHolder(inflateView(parent, R.layout.list_item_search_empty))

    override fun createErrorHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            ErrorViewHolder(inflateView(parent, R.layout.list_item_search_error))

    override fun createLoadingHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            FeedAdapter.LoadingViewHolder(inflateView(parent, R.layout.list_item_loading_row))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is SearchResultViewHolder) {
            getItemAt(position)?.let(holder::bind)
        }
        if (holder is FeedAdapter.PlaceholderViewHolder) {
            // The empty-row layout must have a text view as its root, or this cast throws.
            val view = holder.itemView as AppCompatTextView
            val query = state.meta?.searchQueryOf()
            if (query != null) {
                // The query is HTML-escaped before it goes into a string that is then parsed as
                // HTML, so characters such as < or & in it show as typed instead of acting as
                // markup.
                val text = holder.itemView.context.getString(R.string.community_search_no_results_query, TextUtils.htmlEncode(query))
                view.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT))
            } else {
                view.setText(holder.itemView.context.getString(R.string.community_search_no_results))
            }
        }
    }

    // View type 7 is a search result row
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        7 -> SearchResultViewHolder(inflateView(parent, R.layout.list_item_search_result))
        else -> super.onCreateViewHolder(parent, viewType)
    }

    private inner class SearchResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val iconView: AppCompatImageView? = view.findViewById(R.id.icon)
        private val titleView: AppCompatTextView? = view.findViewById(R.id.title)
        private val descriptionView: AppCompatTextView? = view.findViewById(R.id.description)

        fun bind(item: JsonObject) {
            titleView?.text = item.getTitle()
            // A missing count becomes 0. The count is passed twice, once to pick the plural form
            // and once as the number shown, so 1 gives the singular form with 1.
            val count = item.countOf() ?: 0
            // Items of any other type get only their title set.
            when (item.type) {
                "community_group" -> {
                    iconView?.setImageResource(R.drawable.ic_group_round)
                    descriptionView?.text = itemView.resources.getQuantityString(R.plurals.participants, count, count)
                    itemView.setOnClickListener {
                        // The id and title are read at tap time, and the tap does nothing if the
                        // item has no id.
                        item.id?.let { id -> shareListener?.invoke(id, item.getTitle()) }
                    }
                }
                "user" -> {
                    // Users get an avatar loaded from the item's URL through setAvatar, instead of
                    // the fixed group icon.
                    iconView?.setAvatar(item.avatarUrlOf(), R.drawable.ic_profile_community_placeholder)
                    descriptionView?.text = itemView.resources.getQuantityString(R.plurals.followers, count, count)
                    itemView.setOnClickListener {
                        item.id?.let { id -> userActionListener?.invoke(id, item.getTitle()) }
                    }
                }
            }
        }
    }
}
