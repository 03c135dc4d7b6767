/*
 * Shows a list of community groups with a toolbar search whose results appear in a second list on
 * top of it. Both view models are looked up from the activity's scope, so their state is shared
 * with anything else in the same activity. Both adapters are built lazily the first time
 * onViewCreated touches them, and at that moment each one subscribes itself to its view model's
 * live data. Typing only sends the query to the explore model once it is submitted, while
 * collapsing the search action hides the results and clears them.
 */
package com.zenrivel.mobile.ui.social_network.group

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.base.UIFragment.ViewHolder
import com.zenrivel.mobile.ui.community2.CommunityFeedViewModel
import com.zenrivel.mobile.ui.community2.ExploreViewModel
import com.zenrivel.mobile.ui.onScroll
import com.zenrivel.mobile.ui.social_network.feed.BaseFeedFragment
import com.zenrivel.mobile.ui.social_network.search.SearchResultsAdapter

class CommunityGroupsFragment : BaseFeedFragment(), MenuItem.OnActionExpandListener, SearchView.OnQueryTextListener {

    private val groupsView: RecyclerView? by ViewHolder(R.id.groups)
    private val searchResultView: RecyclerView? by ViewHolder(R.id.search_result)

    /**
     * Built once, on first access. If the activity is null at that moment, the adapter never
     * observes the groups live data, because a lazy block does not run again.
     */
    private val groupsAdapter: GroupListAdapter by lazy {
        GroupListAdapter().apply {
            textListener = { groupsViewModel?.onQueryChanged(it) }
            shareListener = { groupId, groupName -> onOpenCommunityGroup(groupId, groupName) }
            groupsViewModel?.liveData?.observe(this@CommunityGroupsFragment, this)
        }
    }
    /**
     * Uses the same lazy pattern as groupsAdapter, with the fragment as lifecycle owner. It also
     * routes user taps to onShowUser.
     */
    private val searchResultsAdapter: SearchResultsAdapter by lazy {
        SearchResultsAdapter().apply {
            textListener = { searchViewModel?.onQueryChanged(it) }
            shareListener = { groupId, groupName -> onOpenCommunityGroup(groupId, groupName) }
            userActionListener = { userId, userName -> onShowUser(userId, userName) }
            searchViewModel?.getResults()?.observe(this@CommunityGroupsFragment, this)
        }
    }

    /**
     * A new provider is made on each access, but an activity-scoped provider hands back the same
     * instance for that activity. The value is null while the fragment has no activity.
     */
    private val searchViewModel: ExploreViewModel?
        get() {
            return activity?.let {
                ViewModelProvider(it).get(ExploreViewModel::class.java)
            }
        }

    private val groupsViewModel: CommunityFeedViewModel?
        get() {
            return activity?.let {
                ViewModelProvider(it).get(CommunityFeedViewModel::class.java)
            }
        }
    private val toolbar : Toolbar? by ViewHolder(R.id.toolbar)

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        groupsView?.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        groupsView?.adapter = groupsAdapter
        searchResultView?.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        searchResultView?.adapter = searchResultsAdapter

        toolbar?.inflateMenu(R.menu.community_search)
        toolbar?.menu?.findItem(R.id.search)?.let { searchAction ->
            searchAction.actionView?.let { actionView ->
                if(actionView is SearchView) { // search view
                    // Removes the default width cap so the expanded search view can fill the
                    // toolbar.
                    actionView.maxWidth = Int.MAX_VALUE
                    actionView.setOnQueryTextListener(this)
                    actionView.queryHint = activity?.getString(R.string.community_search_hint)
                    // hide the keyboard when the search results are scrolled
                    searchResultView?.onScroll {
                        val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                        inputMethodManager?.hideSoftInputFromWindow(actionView.windowToken, 0)
                        actionView.clearFocus()
                    }
                }
            }
            // Expanding the search action shows the results list and collapsing it hides the list.
            searchAction.setOnActionExpandListener(this)
        }
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Clearing the text resets the results, but a non-blank partial query starts no search
        // until it is submitted.
        if (newText.isNullOrBlank()) {
            searchViewModel?.clearSearch()
        }
        return true
    }
    override fun onQueryTextSubmit(query: String?): Boolean {
        // Old results are cleared before the new query is set and reloaded.
        with(searchViewModel) {
            this?.clearSearch()
            this?.updateText(query)
            this?.reload()
        }
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        searchResultView?.visibility = View.GONE
        // Clearing the search means reopening it starts with no stale results.
        searchViewModel?.clearSearch()
        return true
    }
    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        searchResultView?.visibility = View.VISIBLE
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_community_groups, container, false)
    }
}
