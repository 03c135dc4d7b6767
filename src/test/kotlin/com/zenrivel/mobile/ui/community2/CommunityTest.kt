/*
 * Runs MainActivity's community tab end to end under Robolectric. Accounts are made through
 * StandIn and prepared through PIDataProvider calls wrapped in await, and the screens are then
 * driven by taps on their visible texts. community opens MainActivity with the chat service bound
 * and a chosen section selected. opened builds the next screen from the intent its predecessor
 * started, so each navigation check both asserts the target and hands the test that screen. After
 * a second sign-up, the earlier account's token pair is written back into UserPreferences to act
 * as it again.
 */
package com.zenrivel.mobile.ui.community2

import com.zenrivel.mobile.restored
import com.zenrivel.mobile.until
import android.app.Activity
import android.content.ComponentName
import com.zenrivel.mobile.media.handMediaService
import com.zenrivel.mobile.community.PICommunityService
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.zenrivel.mobile.ui.widget.CommunityCommentView
import java.util.concurrent.TimeUnit
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.getAuthor
import com.zenrivel.mobile.repository.getCommentsCount
import com.zenrivel.mobile.repository.getUsername
import com.zenrivel.mobile.util.youtubeId
import com.zenrivel.mobile.repository.isLiked
import com.zenrivel.mobile.repository.isPending
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.social_network.feed.BaseSocialFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.util.groupId
import com.zenrivel.mobile.util.userId
import com.zenrivel.mobile.util.userName
import com.zenrivel.mobile.repository.isFollowed
import com.zenrivel.mobile.repository.isNotificationsMuted
import com.zenrivel.mobile.ui.social_network.group.SocialNetworkGroupActivity
import com.zenrivel.mobile.ui.social_network.post.CreateUpdatePostActivity
import com.zenrivel.mobile.ui.social_network.post.SinglePostActivity
import java.util.UUID

/**
 * The community tab's jobs against the backend stand-in, each from MainActivity's community tab
 * (ui.community.CommunityFragment) and the screens its clicks start.
 */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The chat service that MainActivity binds. */
    private var chat: ServiceController<PICommunityService>? = null

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    @After
    fun tearDown() {
        // chat is set only by community, so tests that never open the tab leave it null and
        // nothing is destroyed.
        chat?.destroy()
    }

    /**
     * Visibility is not checked, so hidden TextViews count as well.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Signs up and stores the profile as the startup sync does. */
    private fun signIn(email: String) {
        // Creates the account, then runs the user sync so UserPreferences holds the profile the
        // screens read.
        StandIn.signUp(email)
        // syncUser's success callback takes no value, so it is adapted to await's ok with Unit.
        await<Unit> { ok, err -> PIDataProvider(app).syncUser(true, { ok(Unit) }, err) }
    }

    /** MainActivity with its community tab open at [section] (home, explore, activity, profile). */
    private fun community(section: Int): Pair<MainActivity, View> {
        // The service is created by hand and its binder registered for bindService, so
        // MainActivity binds to this instance, which tearDown destroys.
        chat = Robolectric.buildService(PICommunityService::class.java).create()
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PICommunityService::class.java), chat!!.get().onBind(null))
        handMediaService()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.community).performClick()
        // The tab's fragment is found by its tag, and its view holds the section tabs and the page
        // container.
        val root = main.supportFragmentManager.findFragmentByTag("community")!!.requireView()
        root.findViewById<TabLayout>(R.id.tabs).getTabAt(section)!!.select()
        // Lets the selected section attach its page before the caller looks into it.
        ShadowLooper.idleMainLooper()
        // Drains the activities that other tabs start by themselves, so the next started activity
        // a test reads comes from its own click.
        while (Shadows.shadowOf(main).nextStartedActivity != null) Unit // what the other tabs start on their own
        return main to root.findViewById(R.id.community_page_container)
    }

    /** Taps the clickable view that holds the text [text], as a person would. */
    private fun tap(root: View, text: String) {
        // Starts at the exact-text match and climbs to the nearest ancestor with a click listener,
        // where a finger tap would be handled. The !! or the cast fails if there is no match or no
        // such ancestor.
        var view: View = find(root) { it is TextView && it.text.toString() == text }!!
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first search that returns the first match, checking a view before its children.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = if (match(view)) view
        else (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), match) } }

    /** Answers yes to the delete confirmation shown under [tag]. */
    private fun confirm(activity: AppCompatActivity, tag: String) {
        // Idles first so the dialog fragment is showing before it is looked up by tag, then idles
        // again so the positive click's work runs.
        ShadowLooper.idleMainLooper()
        ((activity.supportFragmentManager.findFragmentByTag(tag) as androidx.fragment.app.DialogFragment).dialog as android.app.AlertDialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** The next screen that [from] started, built from the intent it sent. */
    private fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        // Consumes the started intent, asserts that it targets type, then builds and sets up that
        // activity from it.
        val intent = Shadows.shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Without a group, the text goes through uploadList as a plain post. With a group,
     * uploadEntries posts it into that group.
     */
    private fun post(provider: PIDataProvider, text: String, groupId: String? = null) = await<JsonObject> { ok, err ->
        if (groupId == null) provider.uploadList(text, null, ok, err) else provider.uploadEntries(groupId, text, null, ok, err)
    }

    @Test
    fun homeShowsTheJoinedGroupsAndTheFollowingFeedWithCounts() {
        signIn("ann@example.com")
        val provider = PIDataProvider(app)
        // Joins group_general so home lists it among the joined groups and its posts reach the
        // feed.
        await<JsonObject?> { ok, err -> provider.subscribeGroup("group_general", ok, err) }
        val hello = post(provider, "Hello everyone", "group_general")
        // A second call on the new post with true. The row check below expects a count of 1 from
        // it.
        await<JsonObject> { ok, err -> provider.fetchStatusWithDefaults(PostUtils.getId(hello)!!, true, ok, err) }

        val (main, page) = community(0)
        val tabs = page.findViewById<TabLayout>(R.id.tabs)
        // The feed tabs arrive asynchronously, and at least two are needed before any is selected.
        until { tabs.tabCount >= 2 }
        assertEquals("Following", tabs.getTabAt(0)!!.text)
        until { texts(page.findViewById(R.id.groups)).contains("Everyone") }

        tabs.getTabAt(0)!!.select()
        val feed = page.findViewById<View>(R.id.feed_container)
        until { texts(feed).any { it.contains("Hello everyone") } }
        val row = texts(feed)
        // The row must show the author with the group name, the count 1, and a relative time
        // ending in " ago" or reading "Just now". The row's texts are the failure message.
        assertTrue(row.toString(), row.any { it.startsWith("ann") && it.endsWith("Everyone") } && row.contains("1") && row.any { it.endsWith(" ago") || it == "Just now" })

        // A post's menu: its author, and its group only where it has one.
        fun menu(text: String): List<String> {
            var row = find(feed) { it is TextView && it.text.contains(text) }!!
            // Climbs from the post's text up to the row that owns a more button.
            while (row.findViewById<View>(R.id.more) == null) row = row.parent as View
            row.findViewById<View>(R.id.more).performClick()
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            // Only the "See" items are compared, so other menu actions do not affect the check.
            return (0 until menu.size()).map { menu.getItem(it).title.toString() }.filter { it.startsWith("See") }
        }
        assertEquals(listOf("See ann", "See Everyone"), menu("Hello everyone"))

        // Pull to refresh reloads the feed with a post made meanwhile.
        post(provider, "Second post")
        // The page fragment lives in the community fragment's child manager, and the feed lives in
        // the page's own child manager. refresh is called directly instead of a pull gesture.
        val home = main.supportFragmentManager.findFragmentByTag("community")!!.childFragmentManager
                .findFragmentById(R.id.community_page_container)!!
        (home.childFragmentManager.findFragmentById(R.id.feed_container) as BaseSocialFragment<*>).refresh()
        until { texts(feed).any { it.contains("Second post") } }
        assertEquals(listOf("See ann"), menu("Second post"))

        // A tap on a post reaches the tab's PostActionListener, which opens the post.
        tap(feed, "Second post")
        opened(main, SinglePostActivity::class.java)
    }

    @Test
    fun exploreListsTheGroupsAndFindsGroupsAndPeople() {
        // The first account is only signed up, so it exists to be found. The second is signed in
        // after it and becomes the acting user.
        StandIn.signUp("ben@example.com")
        signIn("bea@example.com")
        val (main, page) = community(1)
        until { texts(page.findViewById(R.id.groups)).containsAll(listOf("Everyone", "Announcements", "Coaching circle")) }

        val search = page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("Every", true)
        val results = page.findViewById<View>(R.id.search_result)
        until { texts(results).contains("Everyone") }
        // Announcements must not match "Every", so exactly one of the two group names appears.
        assertEquals(listOf("Everyone"), texts(results).filter { it == "Everyone" || it == "Announcements" })
        tap(results, "Everyone")
        opened(main, SocialNetworkGroupActivity::class.java)

        // People show by name, with their followers.
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("ben", true)
        until { texts(results).contains("ben") }
        // A new account's row shows a follower count of 0.
        assertTrue(texts(results).toString(), texts(results).contains("0 followers"))

        // A search that finds nothing names its query.
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("<zed>", true)
        // The empty-result text repeats the query as typed, angle brackets included.
        until { texts(results).contains("No results for <zed>") }
    }

    @Test
    fun aPrivateProfileFoundInSearchIsAskedToFollow() {
        signIn("hal@example.com")
        // The sync right after sends this setting to the server before the second account signs
        // in.
        PIDataProvider(app).setVibrationEnabled(true) // community_private_profile
        await<Unit> { ok, err -> PIDataProvider(app).syncUser(true, { ok(Unit) }, err) }
        // The token pair is kept so the test can act as hal again after ivy has signed in.
        val halTokens = UserPreferences(app).run { token to refreshToken }
        signIn("ivy@example.com")

        val (main, page) = community(1)
        val search = page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.search)
        search.expandActionView()
        (search.actionView as androidx.appcompat.widget.SearchView).setQuery("hal", true)
        val results = page.findViewById<View>(R.id.search_result)
        until { texts(results).contains("hal") }
        tap(results, "hal")
        val hal = opened(main, com.zenrivel.mobile.ui.social_network.user.SocialNetworkUserActivity::class.java)
        val feed = hal.findViewById<View>(R.id.feed)
        until { texts(feed).contains("Follow request") }
        tap(feed, "Follow request")
        // Following a private profile only leaves a request, so the button reads Requested.
        until { texts(feed).contains("Requested") }
        // Restored after its process was gone, the screen loads hal again.
        until { texts(restored(hal).findViewById(R.id.feed)).contains("Requested") }

        // hal's Requests tab (the pending followers) lists ivy.
        UserPreferences(app).apply { token = halTokens.first; refreshToken = halTokens.second }
        // With a null key this returns the acting user's pending followers, which must be ivy
        // alone.
        val requests = await<JsonObject> { ok, err -> PIDataProvider(app).fetchByKeyWithDefaults(null, ok, err) }
        assertEquals(listOf("ivy"), PostUtils.toMediaList(requests)!!.map { it.asJsonObject.getUsername() })
    }

    @Test
    fun aCoachsPostShowsItsVideoAndItsTapPlaysIt() {
        signIn("kim@example.com")
        val (main, page) = community(0)
        val tabs = page.findViewById<TabLayout>(R.id.tabs)
        until { tabs.tabCount >= 2 }
        // Tab 1 is the feed expected to hold a post with a video preview.
        tabs.getTabAt(1)!!.select()
        val feed = page.findViewById<View>(R.id.feed_container)
        // A lambda, so each until check searches the current views again. Only a shown preview
        // counts.
        val preview = { find(feed) { it.id == R.id.youtube_preview && it.isShown } }
        until { preview() != null }
        preview()!!.performClick()
        val video = opened(main, com.zenrivel.mobile.ui.video.YoutubeVideoActivity::class.java)
        // The player gets the post's video id in its intent and stays open.
        assertEquals("zrWelcome01", video.intent.youtubeId)
        assertTrue(!video.isFinishing)
    }

    @Test
    fun theGroupScreenJoinsMutesAndLeaves() {
        signIn("gus@example.com")
        val (main, page) = community(1)
        until { texts(page.findViewById(R.id.groups)).contains("Everyone") }
        tap(page.findViewById(R.id.groups), "Everyone")
        val group = opened(main, SocialNetworkGroupActivity::class.java)
        val feed = group.findViewById<View>(R.id.feed)
        until { texts(feed).contains("Join") }
        tap(feed, "Join")
        until { texts(feed).contains("Leave") }
        // Fetches the group from the server on every call, so checks see the server's state rather
        // than the screen's.
        fun server() = await<JsonObject> { ok, err -> PIDataProvider(app).observeUser(group.intent.groupId!!, ok, err) }
        assertTrue(PostUtils.isMember(server()))

        group.findViewById<View>(R.id.notification_icon).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's listener with do_no_notify, as a tap on that item would.
        Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.do_no_notify))
        until { PostUtils.isMuted(server()) }

        tap(feed, "Leave")
        // Both the button and the server must agree that the membership ended.
        until { texts(feed).contains("Join") && !PostUtils.isMember(server()) }
    }

    @Test
    fun activityListsWhatOthersDidAndATapOpensThePostWithItsComments() {
        signIn("cal@example.com")
        val cal = PIDataProvider(app)
        val postId = PostUtils.getId(post(cal, "My first post"))!!
        // The first account's tokens are saved before the second signs up. The second account then
        // reacts to the post and comments "Nice", and the first account's session is restored so
        // Activity shows what the other did.
        val calTokens = UserPreferences(app).run { token to refreshToken }
        StandIn.signUp("dee@example.com")
        val dee = PIDataProvider(app)
        await<JsonObject> { ok, err -> dee.fetchStatusWithDefaults(postId, true, ok, err) }
        await<JsonObject> { ok, err -> dee.updateRecordWithDefaults(postId, "Nice", null, ok, err) }
        UserPreferences(app).apply { token = calTokens.first; refreshToken = calTokens.second }

        val (main, page) = community(2)
        val list = page.findViewById<View>(R.id.feed)
        until { texts(list).containsAll(listOf("Nice", "My first post")) }
        tap(list, "Nice")
        val single = opened(main, SinglePostActivity::class.java)
        val comments = single.findViewById<View>(R.id.post_and_comments)
        // A comment view shows author then text, hence "dee Nice" as one string.
        until { texts(comments).contains("dee Nice") }
        // Finds the comment view that has some text ending with the given text. The !! fails if
        // there is none.
        fun comment(text: String) = find(comments) { it is CommunityCommentView && texts(it).any { t -> t.endsWith(text) } }!!
        comment("Nice").findViewById<View>(R.id.community_comment_reply).performClick()
        // Replying names the comment's author in the title above the input.
        assertEquals("Replying to dee", single.findViewById<TextView>(R.id.reply_title).text.toString())
        // The post's menu sees its author, and no group: it is in none.
        val toolbar = single.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        // The toolbar menu is filled only once the post has loaded.
        until { toolbar.menu.findItem(R.id.see_user) != null }
        assertEquals("See cal", toolbar.menu.findItem(R.id.see_user).title.toString())
        assertNull(toolbar.menu.findItem(R.id.see_group))
        toolbar.menu.performIdentifierAction(R.id.see_user, 0)
        assertEquals("cal", opened(single, com.zenrivel.mobile.ui.social_network.user.SocialNetworkUserActivity::class.java).intent.userName)

        // Comment, like the post, then delete the post through the confirmation.
        single.findViewById<android.widget.EditText>(R.id.message_input).setText("Thanks")
        single.findViewById<View>(R.id.send).performClick()
        fun server() = await<JsonObject> { ok, err -> cal.updateWithDefaults(postId, ok, err) }
        // The other account's comment plus the one just sent make 2.
        until { server().getCommentsCount() == 2 }

        // Like dee's comment; delete the own one through its long press, the action bar and the confirmation.
        until { texts(comments).any { it.endsWith("Thanks") } }
        comment("Nice").findViewById<View>(R.id.community_comment_like).performClick()
        // The list from postWithDefaults must now hold a liked item after the like on the comment.
        until { PostUtils.toMediaList(await { ok, err -> cal.postWithDefaults(postId, null, ok, err) })!!.any { it.asJsonObject.isLiked() } }
        // A press that is never released becomes a long press once two seconds of looper time
        // pass, which shows the action bar with delete.
        comment("Thanks").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        // The delete action sits in the window's decor view outside the content, so the search
        // starts there.
        find(single.window.decorView) { it.id == R.id.delete }!!.performClick()
        confirm(single, "delete_comment")
        // Only the other account's comment remains.
        until { server().getCommentsCount() == 1 }
        (find(comments) { it.id == R.id.likes_icon })!!.performClick()
        // This is the post's own like icon, so the server must then report the post itself as
        // liked.
        until { server().isLiked() }
        single.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.edit, 0)
        // The editor as it comes back after its process was gone.
        val editor = restored(opened(single, CreateUpdatePostActivity::class.java))
        val text = editor.findViewById<android.widget.EditText>(R.id.post_text)
        assertEquals("My first post", text.text.toString())
        text.setText("My edited post")
        editor.findViewById<View>(R.id.submit).performClick()
        until { editor.isFinishing && PostUtils.getText(server()) == "My edited post" }
        // Switching the tab back to home rebuilds its page, so the feed tabs must appear again
        // before the Following tab is chosen.
        main.supportFragmentManager.findFragmentByTag("community")!!.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        until { (page.findViewById<TabLayout>(R.id.tabs)?.tabCount ?: 0) >= 2 }
        page.findViewById<TabLayout>(R.id.tabs).getTabAt(0)!!.select()
        val feed = page.findViewById<View>(R.id.feed_container)
        until { texts(feed).any { it.contains("My edited post") } }
        // Deletion happens from the post screen, which stays open beneath the finished editor.
        single.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.delete, 0)
        ShadowLooper.idleMainLooper()
        confirm(single, "delete_post")
        until { single.isFinishing }
        // Gone from the server and from the home feed.
        assertTrue(runCatching { server() }.isFailure)
        // The home feed drops the deleted post too.
        until { texts(feed).none { it.contains("My edited post") } }
    }

    @Test
    fun profilesAndConnections() {
        signIn("hal@example.com")
        PIDataProvider(app).setVibrationEnabled(true) // community_private_profile
        await<Unit> { ok, err -> PIDataProvider(app).syncUser(true, { ok(Unit) }, err) }
        val hal = UserPreferences(app).userId!!
        val halTokens = UserPreferences(app).run { token to refreshToken }
        StandIn.signUp("ivy@example.com")
        // ivy asks to follow hal, which stays a pending request because hal's profile is private.
        await<JsonObject?> { ok, err -> PIDataProvider(app).subscribeUser(hal, ok, err) }
        UserPreferences(app).apply { token = halTokens.first; refreshToken = halTokens.second }

        // Own profile tab, its connections: hal accepts ivy's request, then follows ivy back from the row.
        val (main, page) = community(3)
        until { texts(page.findViewById(R.id.feed)).contains("Edit profile") }
        page.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.connections, 0)
        val connections = opened(main, com.zenrivel.mobile.ui.social_network.connections.UserConnectionsActivity::class.java)
        val tabs = connections.findViewById<TabLayout>(R.id.tabs)
        // Three connection tabs, where tab 2 lists the pending requests with an Accept button.
        until { tabs.tabCount == 3 }
        tabs.getTabAt(2)!!.select()
        val list = connections.findViewById<View>(R.id.connection_container)
        until { texts(list).contains("Accept") }
        tap(list, "Accept")
        until { !texts(list).contains("Accept") }
        tabs.getTabAt(0)!!.select()
        // After accepting, the first tab offers Follow on the new connection's row.
        until { texts(list).contains("Follow") }
        tap(list, "Follow")
        until { texts(list).contains("Unfollow") }

        // ivy's profile: mute, unfollow.
        tap(list, "ivy")
        val ivy = opened(connections, com.zenrivel.mobile.ui.social_network.user.SocialNetworkUserActivity::class.java)
        val feed = ivy.findViewById<View>(R.id.feed)
        until { texts(feed).contains("Unfollow") }
        // Fetches this user's relation to the acting user from the server on each call.
        fun server() = await<JsonObject> { ok, err -> PIDataProvider(app).loadPagesWithDefaults(ivy.intent.userId!!, ok, err) }
        ivy.findViewById<View>(R.id.notification_icon).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        Shadows.shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.do_no_notify))
        until { server().isNotificationsMuted() }
        tap(feed, "Unfollow")
        until { texts(feed).contains("Follow") && !server().isFollowed() }
    }

    @Test
    fun aPostIsWrittenWithAnImageAndAnEmptyOneIsRefused() {
        signIn("jan@example.com")
        val (main, page) = community(0)
        until { find(page) { it.id == R.id.create_new_post && it.isShown } != null }
        find(page) { it.id == R.id.create_new_post && it.isShown }!!.performClick()
        val editor = opened(main, CreateUpdatePostActivity::class.java)
        val submit = editor.findViewById<View>(R.id.submit)
        // Submit stays disabled while the post is empty.
        assertTrue(!submit.isEnabled)

        editor.findViewById<View>(R.id.insert_image).performClick()
        // The image picker was started for a result, and that request is answered below.
        val pick = Shadows.shadowOf(editor).nextStartedActivityForResult
        val image = android.net.Uri.parse("content://photos/1")
        // A 40×30 PNG is encoded in memory and registered under the content URI, so the editor can
        // read it as the picked image.
        val png = java.io.ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        Shadows.shadowOf(editor.contentResolver).registerInputStream(image, png.inputStream())
        Shadows.shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, android.content.Intent().setData(image))
        // One image is attached once the adapter holds a single item.
        until { (editor.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.images).adapter?.itemCount ?: 0) == 1 }
        editor.findViewById<android.widget.EditText>(R.id.post_text).setText("With a picture")
        submit.performClick()
        until { editor.isFinishing }
        // getList with a null key is expected to return the new post first.
        val feed = await<JsonObject> { ok, err -> PIDataProvider(app).getList(null, ok, err) }
        val mine = PostUtils.toMediaList(feed)!!.first().asJsonObject
        assertEquals("With a picture", PostUtils.getText(mine))
        assertEquals(1, PostUtils.getMedia(mine)?.size())

        // The feed shows it; a tap on its image opens the image viewer.
        val posts = page.findViewById<View>(R.id.feed_container)
        until { texts(posts).contains("With a picture") }
        // The clickable view whose grandparent is the image set is the picture itself.
        val picture = { find(posts) { it.hasOnClickListeners() && (it.parent?.parent as? View)?.id == R.id.image_set } }
        until { picture() != null }
        picture()!!.performClick()
        val viewer = opened(main, com.zenrivel.mobile.ui.social_network.image.ImageViewActivity::class.java)
        // The viewer opens at image 1 of 1.
        assertEquals("1/1", viewer.findViewById<TextView>(R.id.indicator).text.toString())
    }

    @Test
    fun theFirstNotificationsPageLoadsOnceTheStoreIsReady() {
        StandIn.signUp("eve@example.com")
        // The view model is used without a screen. initialize starts the load, and feed gets data
        // once the store is ready.
        val model = CommunityViewModel()
        model.initialize(app)
        until { model.feed.value?.hasData() == true }
    }

    @Test
    fun aSentCommentShowsPendingUnderItsOwnIdUntilTheServerAnswers() {
        StandIn.signUp("fay@example.com")
        val postId = PostUtils.getId(post(PIDataProvider(app), "Comment me"))!!
        // start loads the post and its comments. data[0] is the post, and later items are
        // comments.
        val model = PostViewModel()
        model.start(app, postId)
        until { model.getResults().value?.hasData() == true }

        model.sendComment("Hi", null)
        // The comment shows at once as pending, before the server answers.
        val pending = model.getResults().value!!.data!![1].asJsonObject
        assertTrue(pending.isPending())
        // The pending comment's author id must parse as a UUID, and fromString throws otherwise.
        UUID.fromString(PostUtils.getId(pending.getAuthor()))
        // The post's comment count already includes the pending comment.
        assertEquals(1, model.getResults().value!!.data!![0].asJsonObject.getCommentsCount())
        // Once the server answers, the same slot holds the stored comment with its text.
        until { !model.getResults().value!!.data!![1].asJsonObject.isPending() }
        assertEquals("Hi", PostUtils.getText(model.getResults().value!!.data!![1].asJsonObject))
    }
}
