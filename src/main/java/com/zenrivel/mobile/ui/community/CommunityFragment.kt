/*
 * Builds the community tab's strip of five tabs and swaps one child page into a container, keeping
 * the chosen section in an activity-scoped view model rather than in the view. A tap on a section
 * tab goes to the view model, and its observed state selects the matching tab and shows the page;
 * the messages tab bypasses the view model and shows its page directly. Post actions from child
 * pages arrive here and become screens on the host activity, or delete dialogs whose tags come
 * back through onDeleteItem.
 */
package com.zenrivel.mobile.ui.community

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.community2.CommunityActionController
import com.zenrivel.mobile.ui.community2.CommunityFeedViewModel
import com.zenrivel.mobile.ui.community2.CommunityTabViewModel
import com.zenrivel.mobile.ui.community2.CommunityTabViewModel.CommunityState.Tab
import com.zenrivel.mobile.ui.community2.CommunityTabViewModel2
import com.zenrivel.mobile.ui.community2.CommunityViewModel
import com.zenrivel.mobile.ui.community2.ExploreViewModel
import com.zenrivel.mobile.ui.community2.GroupFeedFragment
import com.zenrivel.mobile.ui.community2.SubscriptionViewModel
import com.zenrivel.mobile.ui.community2.UserFollowFragment
import com.zenrivel.mobile.ui.community2.UserPostsFragment
import com.zenrivel.mobile.ui.settings.startSettings
import com.zenrivel.mobile.ui.social_network.activity.NotificationsFragment
import com.zenrivel.mobile.ui.social_network.feed.PostActionListener
import com.zenrivel.mobile.ui.social_network.feed2.CommunityHomeFragment
import com.zenrivel.mobile.ui.social_network.group.CommunityGroupsFragment
import com.zenrivel.mobile.ui.social_network.group.showCommunityGroup
import com.zenrivel.mobile.ui.social_network.image.showImageGallery
import com.zenrivel.mobile.ui.social_network.post.DeleteItemListener
import com.zenrivel.mobile.ui.social_network.post.createNewCommunityPost
import com.zenrivel.mobile.ui.social_network.post.editCommunityPost
import com.zenrivel.mobile.ui.social_network.post.showDeleteItemDialog
import com.zenrivel.mobile.ui.social_network.post.showSinglePost
import com.zenrivel.mobile.ui.social_network.user.SocialNetworkUserFragment
import com.zenrivel.mobile.ui.social_network.user.showCommunityUser

/**
 * The community tab of MainActivity: the sections of CommunityTabViewModel (home, explore,
 * activity, profile) and the direct messages. It starts the activity-scoped view models its pages
 * fetch, and takes the pages' post actions (they find it as their parent fragment) as
 * BaseSocialActivity does on the community's own screens.
 */
class CommunityFragment : Fragment(), TabLayout.OnTabSelectedListener, PostActionListener,
        DeleteItemListener {

    private companion object {
        const val MESSAGES_TAG = "messages"
    }

    /**
     * Throws if the fragment is detached or the activity is not an AppCompatActivity; every view
     * model lookup here uses this activity as owner, so the instances are shared with anything
     * else scoped to it.
     */
    private val host: AppCompatActivity
        get() = requireActivity() as AppCompatActivity

    /**
     * A getter, not a cached field: each read asks the provider again, which returns the same
     * instance while the activity's view model store lives.
     */
    private val tabViewModel: CommunityTabViewModel
        get() = ViewModelProvider(host).get(CommunityTabViewModel::class.java)

    /** The feeds that hold posts and their comments, for deleting a comment. */
    private val feedViewModels: List<CommunityActionController>
        get() = ViewModelProvider(host).let { provider ->
            listOf(UserFollowFragment::class.java, UserPostsFragment::class.java,
                    CommunityTabViewModel2::class.java, SubscriptionViewModel::class.java).map { provider.get(it) }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_community_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so when the view is rebuilt, initialize is called again on
        // the same activity-scoped instances.
        val provider = ViewModelProvider(host)
        listOf(GroupFeedFragment::class.java, UserFollowFragment::class.java, UserPostsFragment::class.java,
                CommunityTabViewModel2::class.java, CommunityFeedViewModel::class.java,
                ExploreViewModel::class.java, CommunityViewModel::class.java)
                .forEach { provider.get(it).initialize(host) }
        // Subscriptions need a user id; with no id stored, SubscriptionViewModel is not
        // initialized here.
        UserPreferences(host).userId?.let { provider.get(SubscriptionViewModel::class.java).init(host, it) }

        val tabs = view.findViewById<TabLayout>(R.id.tabs)
        // Tags mix Tab enum values with the MESSAGES_TAG string, and onTabSelected and the
        // observer match on these exact objects. Passing false adds each tab unselected, leaving
        // the first selection to the view model's state.
        listOf(R.string.community_home to Tab.HOME, R.string.community_explore to Tab.EXPLORE,
                R.string.community_activity to Tab.ACTIVITY, R.string.profile to Tab.PROFILE,
                R.string.community_messages to MESSAGES_TAG).forEach { (title, tag) ->
            tabs.addTab(tabs.newTab().setText(title).setTag(tag), false)
        }
        // Attached after the tabs are added, so adding them fires no selection callbacks.
        tabs.addOnTabSelectedListener(this)
        // Bound to viewLifecycleOwner, so a rebuilt view receives the current state again and
        // shows that section.
        tabViewModel.tabState.observe(viewLifecycleOwner, Observer { state ->
            val tab = state.tabUIState
            (0 until tabs.tabCount).map { tabs.getTabAt(it) }.firstOrNull { it?.tag == tab }
                    ?.takeIf { !it.isSelected }?.select()
            // The enum name is the fragment tag; for example, Tab.EXPLORE becomes "EXPLORE", which
            // never clashes with "messages".
            showPage(tab.name) {
                when (tab) {
                    Tab.HOME -> CommunityHomeFragment()
                    Tab.EXPLORE -> CommunityGroupsFragment()
                    Tab.ACTIVITY -> NotificationsFragment()
                    Tab.PROFILE -> SocialNetworkUserFragment()
                }
            }
        })
    }

    /** Puts the page under [tag] in the container, made by [create] when it isn't there yet. */
    private fun showPage(tag: String, create: () -> Fragment) {
        // For example, with "HOME" already in the container, a repeated HOME state changes
        // nothing, so the page keeps its state.
        if (childFragmentManager.findFragmentById(R.id.community_page_container)?.tag == tag) return
        // An existing fragment under the tag is reused before create runs. The commit is
        // asynchronous, and no back stack entry is added, so the back key does not step through
        // pages.
        childFragmentManager.beginTransaction()
                .replace(R.id.community_page_container, childFragmentManager.findFragmentByTag(tag) ?: create(), tag)
                .commit()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        // Tags are compared by equality against the enums and the string; a null tab or an unknown
        // tag does nothing. Section tabs only notify the view model, and their page appears when
        // the observer runs.
        when (tab?.tag) {
            Tab.HOME -> tabViewModel.selectHome()
            Tab.EXPLORE -> tabViewModel.selectExplore()
            Tab.ACTIVITY -> tabViewModel.selectActivity()
            Tab.PROFILE -> tabViewModel.selectProfile()
            // The view model is not told about messages, so its state still names the last
            // section, and a later state delivery replaces this page.
            MESSAGES_TAG -> showPage(MESSAGES_TAG) { MessagesFragment() }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /** Tapping the section in view again takes its feed back to the top. */
    override fun onTabReselected(tab: TabLayout.Tab?) {
        (childFragmentManager.findFragmentById(R.id.community_page_container) as? CommunityHomeFragment)
                ?.resetCurrentFeed()
    }

    /**
     * Groups, posts, users, the editors and settings open on the host activity, not inside this
     * fragment's container.
     */
    override fun onOpenCommunityGroup(groupId: String, tag: String?) {
        host.showCommunityGroup(3, groupId, tag)
    }

    override fun onShowPost(postId: String) {
        host.showSinglePost(5, postId)
    }

    override fun onCommentLongPress(commentId: String) {
        // Opens a contextual action bar on the activity for this one comment.
        host.startSupportActionMode(object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                mode?.menuInflater?.inflate(R.menu.community_comment, menu)
                mode?.title = getString(R.string.comment)
                return true
            }

            // Returns false because the menu is left unchanged after creation.
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                // Only delete is handled; returning false leaves other items unconsumed.
                if (item?.itemId != R.id.delete) return false
                // The "delete_comment" tag is what onDeleteItem matches to remove the comment from
                // the feeds. The action mode closes right away, whether or not the user confirms.
                childFragmentManager.showDeleteItemDialog(commentId, R.string.delete_confirmation_title,
                        R.string.delete_comment_confirmation_description, "delete_comment")
                mode?.finish()
                return true
            }

            override fun onDestroyActionMode(mode: ActionMode?) {}
        })
    }

    override fun onEditPost(post: JsonObject) {
        host.editCommunityPost(8, post)
    }

    override fun onCreateNewPost(item: JsonObject?) {
        host.createNewCommunityPost(4, item)
    }

    override fun onOpenSettings() {
        host.startSettings(7)
    }

    override fun onShowUser(userId: String, message: String?) {
        host.showCommunityUser(6, userId, message)
    }

    override fun onFollowUser(userId: String, isFollowing: Boolean) {}

    override fun onShowImages(images: ArrayList<String>, index: Int) {
        host.showImageGallery(images, index)
    }

    override fun onDeletePost(postId: String) {
        // The "delete_post" tag sends a confirmation to the data provider branch of onDeleteItem.
        childFragmentManager.showDeleteItemDialog(postId, R.string.delete_confirmation_title,
                R.string.delete_post_confirmation_description, "delete_post")
    }

    override fun onFollowGroup(groupId: String, isFollowing: Boolean) {}

    /**
     * A post is deleted through the data provider, whose broadcast takes it out of every feed; a
     * comment through the feeds (each that holds it takes it out and asks the server to delete it).
     */
    override fun onDeleteItem(tag: String, itemId: String) {
        // Any other tag is ignored. The comment id goes to all four feeds, whether or not they
        // hold it. The post deletion passes empty success and failure callbacks, so nothing here
        // reacts to the result.
        when (tag) {
            "delete_post" -> PIDataProvider(host).deletePost(itemId, {}, {})
            "delete_comment" -> feedViewModels.forEach { it.deleteComment(itemId) }
        }
    }
}
