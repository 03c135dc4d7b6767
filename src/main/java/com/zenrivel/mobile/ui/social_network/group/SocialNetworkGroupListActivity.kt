/*
 * Lists groups in a vertical RecyclerView, sending search text to CommunityFeedViewModel and
 * opening a group when its row is tapped.
 */
package com.zenrivel.mobile.ui.social_network.group

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrivel.mobile.R
import com.zenrivel.mobile.ui.community2.CommunityFeedViewModel
import com.zenrivel.mobile.ui.social_network.BaseSocialActivity

class SocialNetworkGroupListActivity : BaseSocialActivity<CommunityFeedViewModel>() {
    private val toolbar: Toolbar? by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val groupsView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.groups) }
    /**
     * Built on first access in onCreate, after viewModel.initialize, so the adapter starts
     * observing liveData only once the view model is set up. It observes for as long as this
     * activity's lifecycle allows.
     */
    private val groupAdapter: GroupListAdapter by lazy { GroupListAdapter().also {
            it.textListener = { text ->
                viewModel.onQueryChanged(text)
            }
            it.shareListener = { groupId, name ->
                onOpenCommunityGroup(groupId, name)
            }
            viewModel.liveData.observe(this, it)
    } }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_community_groups)
        viewModel.initialize(this)

        groupsView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        groupsView.adapter = groupAdapter

        toolbar?.run {
            setNavigationOnClickListener {
                finish()
            }
        }
    }

    /**
     * ViewModelProvider returns the same activity-scoped instance on each access, so the listeners
     * and the observer all reach one view model.
     */
    override val viewModel: CommunityFeedViewModel get() {
        return ViewModelProvider(this).get(CommunityFeedViewModel::class.java)
    }

    override fun onDeleteItem(tag: String, itemId: String) {

    }
}
