/*
 * Base RecyclerView adapter that observes PageableResponse updates and turns the current state
 * into rows. It shows either one full-screen loading or error row, or the content rows plus an
 * optional trailing next-page row (loading, retry or placeholder), or an empty row. getItemCount
 * and getItemViewType must describe the same layout, and every onChanged replaces the state and
 * redraws the whole list. Subclasses create the content holders. Next-page requests go out through
 * textListener with state.nextPage when a loading row binds or a retry row is tapped.
 */
package com.zenrivel.mobile.ui.social_network

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.itemTypeOf
import com.zenrivel.mobile.ui.community2.PageableResponse
import com.zenrivel.mobile.ui.widget.PIErrorView

abstract class FeedAdapter(private val isPaged: Boolean) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Observer<PageableResponse> {

    private companion object {
        const val LOADING = 1
        const val ERROR = 2
        const val NEXT_LOADING = 3
        const val NEXT_ERROR = 4
        const val CONTENT = 7
        const val PLACEHOLDER = 6
        const val EMPTY = 5
    }

    var textListener: ((String) -> Unit)? = null
    var retryListener: (() -> Unit)? = null

    /**
     * Only onChanged can replace this, so subclasses read it but never change it.
     */
    protected var state = PageableResponse()
        private set

    override fun onChanged(t: PageableResponse?) {
        // A null update resets the adapter to a fresh default response instead of keeping the old
        // data.
        this.state = t ?: PageableResponse()
        notifyDataSetChanged()
    }

    /**
     * The first matching branch wins. Example: count 10 with a next page gives CONTENT for
     * positions 0 to 9 and a trailing row at position 10. Example: a single item of type "header"
     * gives CONTENT at position 0 and EMPTY at position 1.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            state.isLoading && state.data == null && state.error == null -> LOADING
            state.hasError() && !state.hasData() -> ERROR
            state.hasNextError() && state.hasData() && position == state.count -> NEXT_ERROR
            // Non-paged feeds show a placeholder instead of a spinner until a next-page load is
            // actually running.
            state.hasNextPage() && state.hasData() && position == state.count -> if (!isPaged && !state.isNextLoading) PLACEHOLDER else NEXT_LOADING
            state.hasData() && state.count == 1 && getItemAt(0).itemTypeOf() == "header" && position == 1 -> EMPTY
            state.hasData() && state.count == 0 -> EMPTY
            else -> CONTENT
        }
    }

    /**
     * This must match getItemViewType row for row. Example: 10 items with a next-page error give
     * 11 rows, the last being NEXT_ERROR.
     */
    override fun getItemCount(): Int {
        return when {
            state.isLoading && state.data == null -> 1
            state.hasError() && !state.hasData() -> 1
            state.hasNextError() && state.hasData() -> state.count + 1
            else -> when {
                state.hasNextPage() && state.hasData() -> state.count + 1
                // A header with no posts still gets a second row so the EMPTY view appears under
                // it.
                state.hasData() && state.count == 1 && getItemAt(0).itemTypeOf() == "header" -> 2
                // Empty data still produces one row, which getItemViewType marks EMPTY.
                state.hasData() && state.count == 0 -> 1
                state.hasData() -> state.count
                else -> 0
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            LOADING -> createLoadingHolder(parent)
            ERROR -> createErrorHolder(parent)
            NEXT_LOADING -> createNextLoadingHolder(parent)
            NEXT_ERROR -> createRetryHolder(parent)
            // EMPTY rows use the subclass's content holder, and PLACEHOLDER rows reuse the retry
            // layout through createNextErrorHolder.
            EMPTY -> createContentHolder(parent)
            PLACEHOLDER -> createNextErrorHolder(parent)
            // Content rows are created by subclasses
            else -> throw IllegalArgumentException()
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding the trailing loading row is what requests the next page, so scrolling to the end
        // of the list loads more.
        if (holder is NextLoadingViewHolder) state.nextPage?.let { textListener?.invoke(it) }
        if (holder is ErrorViewHolder) state.error?.let { holder.showError(it) }
    }

    protected abstract fun createContentHolder(parent: ViewGroup): RecyclerView.ViewHolder

    protected open fun createErrorHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateView(parent, R.layout.list_item_community_error)
        return ErrorViewHolder(view)
    }

    protected open fun createNextErrorHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateView(parent, R.layout.list_item_next_error)
        return RetryViewHolder(view)
    }

    protected open fun createLoadingHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateView(parent, R.layout.list_item_loading)
        return LoadingViewHolder(view)
    }

    protected open fun createRetryHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateView(parent, R.layout.list_item_next_error)
        return RetryViewHolder(view)
    }

    protected open fun createNextLoadingHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflateView(parent, R.layout.list_item_next_loading)
        return NextLoadingViewHolder(view)
    }

    protected fun inflateView(parent: ViewGroup, layoutId: Int): View {
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }

    protected class NextLoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Returns null when there is no data, and treats the element at that position as a JSON
     * object.
     */
    protected fun getItemAt(position: Int): JsonObject? {
        return state.data?.get(position)?.asJsonObject
    }

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * A tap repeats the next-page request through textListener, the same route used when the
     * loading row binds.
     */
    inner class RetryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener {
                state.nextPage?.let { textListener?.invoke(it) }
            }
        }
    }

    inner class ErrorViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The root of the error layout must be a PIErrorView, or creating this holder fails with a
         * cast error.
         */
        private val errorView = view as PIErrorView

        fun showError(error: Throwable) {
            errorView.setError(error)
            // A full-screen error retries through retryListener, which is separate from
            // textListener and its next-page requests.
            errorView.setRetryCallback { retryListener?.invoke() }
        }
    }

    class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
