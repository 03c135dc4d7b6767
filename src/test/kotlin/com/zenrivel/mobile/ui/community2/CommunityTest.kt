package com.zenrivel.mobile.ui.community2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getCommentsCount
import com.zenrivel.mobile.repository.isPending
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.social_network.activity.NotificationsFragment
import com.zenrivel.mobile.ui.social_network.feed.BaseSocialFragment
import com.zenrivel.mobile.ui.social_network.feed2.CommunityHomeFragment
import com.zenrivel.mobile.ui.social_network.group.CommunityGroupsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/**
 * The community tab's pages and view models against the backend stand-in. The pages sit in an
 * activity whose view models were started as the tab root (ui.community.CommunityFragment) starts
 * them; that root and MainActivity are not in the build yet.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(2)
        }
        assertTrue(condition())
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The page in an activity whose view models were started as the tab root starts them. */
    private fun show(page: Fragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val provider = ViewModelProvider(activity)
        listOf(GroupFeedFragment::class.java, UserFollowFragment::class.java, UserPostsFragment::class.java,
                CommunityTabViewModel2::class.java, CommunityFeedViewModel::class.java,
                ExploreViewModel::class.java, CommunityViewModel::class.java)
                .forEach { provider.get(it).initialize(activity) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        return activity
    }

    private fun post(provider: PIDataProvider, text: String, groupId: String? = null) = await<JsonObject> { ok, err ->
        if (groupId == null) provider.uploadList(text, null, ok, err) else provider.uploadEntries(groupId, text, null, ok, err)
    }

    @Test
    fun homeShowsTheJoinedGroupsAndTheFollowingFeedWithCounts() {
        StandIn.signUp("ann@example.com")
        val provider = PIDataProvider(app)
        await<JsonObject?> { ok, err -> provider.subscribeGroup("group_general", ok, err) }
        val hello = post(provider, "Hello everyone", "group_general")
        await<JsonObject> { ok, err -> provider.fetchStatusWithDefaults(PostUtils.getId(hello)!!, true, ok, err) }

        val activity = show(CommunityHomeFragment())
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        until { tabs.tabCount >= 2 }
        assertEquals("Following", tabs.getTabAt(0)!!.text)
        until { texts(activity.findViewById(R.id.groups)).contains("Everyone") }

        tabs.getTabAt(0)!!.select()
        val feed = activity.findViewById<View>(R.id.feed_container)
        until { texts(feed).any { it.contains("Hello everyone") } }
        val row = texts(feed)
        assertTrue(row.toString(), row.any { it.startsWith("ann") && it.endsWith("Everyone") } && row.contains("1") && row.any { it.endsWith(" ago") || it == "Just now" })

        // Pull to refresh reloads the feed with a post made meanwhile.
        post(provider, "Second post")
        (activity.supportFragmentManager.fragments.first().childFragmentManager
                .findFragmentById(R.id.feed_container) as BaseSocialFragment<*>).refresh()
        until { texts(feed).any { it.contains("Second post") } }
    }

    @Test
    fun exploreListsTheGroupsAndFindsGroupsAndPeople() {
        StandIn.signUp("bea@example.com")
        val page = CommunityGroupsFragment()
        val activity = show(page)
        until { texts(activity.findViewById(R.id.groups)).containsAll(listOf("Everyone", "Announcements", "Coaching circle")) }

        val search = activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("Every", true)
        val results = activity.findViewById<View>(R.id.search_result)
        until { texts(results).contains("Everyone") }
        assertEquals(listOf("Everyone"), texts(results).filter { it == "Everyone" || it == "Announcements" })
    }

    @Test
    fun activityListsWhatOthersDidToTheUsersPosts() {
        StandIn.signUp("cal@example.com")
        val cal = PIDataProvider(app)
        val postId = PostUtils.getId(post(cal, "My first post"))!!
        val calTokens = UserPreferences(app).token
        StandIn.signUp("dee@example.com")
        val dee = PIDataProvider(app)
        await<JsonObject> { ok, err -> dee.fetchStatusWithDefaults(postId, true, ok, err) }
        await<JsonObject> { ok, err -> dee.updateRecordWithDefaults(postId, "Nice", null, ok, err) }
        UserPreferences(app).token = calTokens

        val activity = show(NotificationsFragment())
        val list = activity.findViewById<View>(R.id.feed)
        until { texts(list).containsAll(listOf("Nice", "My first post")) }
    }

    @Test
    fun theFirstNotificationsPageLoadsOnceTheStoreIsReady() {
        StandIn.signUp("eve@example.com")
        val model = CommunityViewModel()
        model.initialize(app)
        until { model.feed.value?.hasData() == true }
    }

    @Test
    fun aSentCommentShowsPendingUnderItsOwnIdUntilTheServerAnswers() {
        StandIn.signUp("fay@example.com")
        val postId = PostUtils.getId(post(PIDataProvider(app), "Comment me"))!!
        val model = PostViewModel2()
        model.start(app, postId)
        until { model.getResults().value?.hasData() == true }

        model.sendComment("Hi", null)
        val pending = model.getResults().value!!.data!![1].asJsonObject
        assertTrue(pending.isPending())
        UUID.fromString(PostUtils.getId(pending.getAuthor()))
        assertEquals(1, model.getResults().value!!.data!![0].asJsonObject.getCommentsCount())
        until { !model.getResults().value!!.data!![1].asJsonObject.isPending() }
        assertEquals("Hi", PostUtils.getText(model.getResults().value!!.data!![1].asJsonObject))
    }
}
