/*
 * Runs the app's data layer end to end against BackendServer under Robolectric. Each test signs a
 * user up through StandIn, calls DataRepository or PIDataProvider through their callback methods,
 * and uses await to wait for the result. It then checks what reached UserPreferences, the local
 * store opened as LocalStore, AppSettings and the change broadcasts. setUp resets StandIn and
 * empties the local tables before each test, then registers a DataChangeReceiver whose intents
 * pile up in changes, which types() and actions() read back. Calls that touch the local store go
 * through offMain.
 */
package com.zenrivel.mobile.data

import android.content.Intent
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.await
import com.zenrivel.mobile.calc.AppSettings
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.DataChangeReceiver
import com.zenrivel.mobile.repository.DataRepository
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.util.communityAction
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.backend.BackendServer
import java.io.File
import java.net.URL
import com.zenrivel.mobile.data.local.DataRepository as LocalStore

@RunWith(RobolectricTestRunner::class)
class PIDataProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val today = System.currentTimeMillis().formatDay()
    /**
     * Subtracts n whole days in milliseconds. The product n * 24 * 60 * 60 is an Int and becomes a
     * Long only at 1000L; for n = 2 that is 172,800 seconds, or 172,800,000 ms.
     */
    private val daysAgo = { n: Int -> (System.currentTimeMillis() - n * 24 * 60 * 60 * 1000L).formatDay() }
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test and holds only that test's broadcasts.
     */
    private val changes = ArrayList<Intent>()

    @Before
    fun setUp() {
        StandIn.fresh()
        offMain { LocalStore.obtain(app).clearAll() }
        // The receiver may hand on a null intent; let drops it, so changes holds only real
        // intents.
        DataChangeReceiver(app) { it?.let(changes::add) }
    }

    /**
     * Gives one entry per broadcast, in arrival order, and null where an intent carries no
     * data_type_extra.
     */
    private fun types() = changes.map { it.getStringExtra("data_type_extra") }
    /**
     * mapNotNull skips broadcasts with no bundle or no communityAction, so only community actions
     * remain, in the order they were sent.
     */
    private fun actions() = changes.mapNotNull { it.getBundleExtra("data_bundle_extra")?.communityAction }
    /**
     * The !! fails the test at once if a response has no media list; each entry is then read as an
     * object.
     */
    private fun page(o: JsonObject) = PostUtils.toMediaList(o)!!.map { it.asJsonObject }

    @Test
    fun signsUpInRefreshesAfterA401AndSignsOut() {
        // The sign-up tokens are kept so the test can show later that the stored access token has
        // been replaced.
        val tokens = StandIn.signUp("ann@example.com")
        val user = UserPreferences(app)
        val provider = DataRepository(app)
        await<Unit> { ok, err -> provider.syncUser(true, { ok(Unit) }, err) }
        assertEquals("ann", PostUtils.getText(await<JsonObject> { ok, _ -> provider.loadCurrentPost(ok) }, "chat_username"))

        // After the access tokens expire, the next sync still succeeds, and the stored token no
        // longer matches the sign-up one.
        BackendServer.expireAccessTokens()
        await<Unit> { ok, err -> provider.syncUser(true, { ok(Unit) }, err) }
        assertNotEquals(PostUtils.getAccessToken(tokens), user.token)

        // With this refresh token the refresh cannot succeed. The sync ends in an ApiException
        // with code FB001, and a data_removed broadcast goes out.
        user.refreshToken = "spent"
        BackendServer.expireAccessTokens()
        // runCatching collects what await raises when the call ends through err.
        val error = runCatching { await<Unit> { ok, err -> provider.syncUser(true, { ok(Unit) }, err) } }.exceptionOrNull()
        assertEquals("FB001", (error as ApiException).code)
        assertTrue("data_removed" in types())

        // The list is cleared first, so the data_removed check that follows can only be met by
        // signOut's own broadcast.
        changes.clear()
        await<Unit> { ok, _ -> provider.signOut(app) { ok(Unit) } }
        assertFalse(user.hasAuthSession())
        assertTrue("data_removed" in types())
    }

    @Test
    fun startupSyncOnAWorkerStoresSettingsProfileScheduleAndToday() {
        StandIn.signUp("bob@example.com")
        var error: Throwable? = null
        // runWithDefaults runs on a worker, as the test name says. Its error callback writes any
        // Throwable into error, so a null afterwards means the whole startup sync finished
        // cleanly.
        offMain { PIDataProvider(app).runWithDefaults({ error = it }, true) }
        assertEquals(null, error)
        assertEquals("bob", UserPreferences(app).chatUsername)
        // The program start day is two days back. The schedule stored for today is day_3, matching
        // a count of day 1 on the start day.
        assertEquals(daysAgo(2), UserPreferences(app).groupProgramStartDay)
        assertEquals("Practitioner", AppSettings.getInstance(app).getLevelTitle(1))
        offMain {
            val store = LocalStore.obtain(app)
            assertEquals("day_3", store.getScheduledDayId(today))
            assertEquals("day_3", PostUtils.getId(store.getDayDetails(today)))
        }
        assertTrue(types().containsAll(listOf("user_profile_data", "schedule_data_type")))
        // A new provider instance still finds saboteur_buster, so the items were kept beyond the
        // instance that fetched them.
        assertNotNull(PIDataProvider(app).allItems!!["saboteur_buster"])
    }

    @Test
    fun loadsADaySavesItsProgressAndPassesTheServersErrorCodes() {
        StandIn.signUp("cy@example.com")
        val provider = PIDataProvider(app)
        // deleteWithDefaults hands back the day for the given date; its focus starts out not
        // completed.
        val day = await<JsonObject> { ok, err -> provider.deleteWithDefaults(today, ok, err) }
        assertFalse(PostUtils.isCompleted(PostUtils.getDayFocus(day)))

        offMain {
            // Both calls write to the local store, so they run on a worker. The answer calm is
            // recorded for question q_3 of day_3.
            provider.fetchPostAsync("day_3", today, 0, 0)
            provider.addPointList("day_3", today, listOf("q_3" to "calm"), 0, null, true)
        }
        val saved = await<JsonObject> { ok, err -> provider.deleteWithDefaults(today, ok, err) }
        assertTrue(PostUtils.isCompleted(PostUtils.getDayFocus(saved)))
        // The saved answer sits in the first element of the reflection's first child.
        val answer = PostUtils.getChildren(PostUtils.getDayReflection(saved))!![0].asJsonObject["elements"].asJsonArray[0]
        assertEquals("calm", PostUtils.getUserValue(answer.asJsonObject))

        // Asking for yesterday's day fails, and the server's error code BR006 reaches the caller
        // in the ApiException.
        val error = runCatching { await<JsonObject> { ok, err -> provider.deleteWithDefaults(daysAgo(1), ok, err) } }.exceptionOrNull()
        assertEquals("BR006", (error as ApiException).code)
    }

    @Test
    fun runsAModuleStepByStepAndSavesAComponentsProgress() {
        StandIn.signUp("dee@example.com")
        val provider = PIDataProvider(app)
        // The run returned by sendWithDefaults carries the id that every later module call takes
        // as progressId.
        val run = await<JsonObject> { ok, err -> provider.sendWithDefaults("module_basics", "First run", ok, err) }
        val progressId = PostUtils.getId(run)!!
        val module = await<JsonObject> { ok, err -> provider.fetchModule("module_basics", progressId, ok, err, false) }
        // Of the first item's two steps, only the second is locked.
        assertEquals(listOf(false, true), module["first_item"].asJsonObject["steps"].asJsonArray.map { PostUtils.isLocked(it.asJsonObject) })

        val step = await<JsonObject> { ok, err -> provider.fetchStepData("module_basics", "step_intro", progressId, ok, err, false) }
        val component = step["components"].asJsonArray[0].asJsonObject
        // Saves progress for the first component of step_intro with an empty payload;
        // fetchComponent then reports that component as completed.
        await<JsonObject> { ok, err -> provider.saveProgress("module_basics", progressId, component, JsonObject(), ok, err) }
        val saved = await<JsonObject> { ok, err ->
            provider.fetchComponent("module_basics", "step_intro", "comp_intro_text", progressId, ok, err, false)
        }
        assertTrue(PostUtils.isCompleted(saved))
        // getCurrentUser delivers a JSON array, with two entries here.
        val categories = await<JsonArray> { ok, err -> provider.getCurrentUser(ok, err, false) }
        assertEquals(2, categories.size())
    }

    @Test
    fun logsGymFavouritesPqRepsAndPowerPoints() {
        StandIn.signUp("eve@example.com")
        val provider = PIDataProvider(app)
        // fetchItems(true) lists three gym items.
        val gym = await<JsonArray?> { ok, _ -> provider.fetchItems(true, ok) }
        assertEquals(3, gym!!.size())
        offMain {
            provider.setFavoriteGym("gym_breath")
            // These calls hit the local store, so they run on a worker. 12 is logged for
            // gym_breath today, and 5 points are logged under explore.
            provider.createRecordWithDefaults(12, "gym_item", "gym_breath", today)
            provider.createEntryWithDefaults("pp1", "explore", System.currentTimeMillis(), "tool_1", today, 5)
        }
        val favourites = await<JsonArray?> { ok, _ -> provider.fetchAllGymsWithDefaults(ok) }
        assertEquals(listOf("gym_breath"), favourites!!.map { PostUtils.getId(it.asJsonObject) })
        assertEquals(12, await<Int> { ok, _ -> provider.loadDayCounter(today, ok) })
        // allPowerLogs lists rep logs not yet synced (see DataRepositoryTest). None are left here,
        // while 5 explore points show in the preferences.
        assertEquals(0, offMain { LocalStore.obtain(app).allPowerLogs.size() })
        assertEquals(5, UserPreferences(app).getPowerPoints("explore"))
        assertTrue(types().containsAll(listOf("favorite_gym_data_type", "pq_log_data_type", "power_points_data_type")))
    }

    @Test
    fun changesTheProfileAndUploadsAnAvatar() {
        StandIn.signUp("fay@example.com")
        val provider = PIDataProvider(app)
        offMain { provider.setUserName("Fay") }
        // After setUserName, first_name is missing from the dirty profile, and the server's
        // profile later reads Fay.
        assertFalse(UserPreferences(app).buildDirtyProfile().has("first_name"))

        // A three-byte file, so the bytes read back from the avatar URL can be compared exactly.
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // loadByType returns an object holding the user id that uploadAvatar needs and the avatar
        // URL that updateAvatar stores.
        val avatar = await<JsonObject> { ok, err -> provider.loadByType("image/png", ok, err, true) }
        await<Unit> { ok, err -> provider.uploadAvatar(PostUtils.getUserId(avatar)!!, file, "image/png", { ok(Unit) }, err, true) }
        provider.updateAvatar(PostUtils.getAvatarUrl(avatar))
        assertEquals(listOf<Byte>(1, 2, 3), URL(UserPreferences(app).avatar).readBytes().toList())
        val me = await<JsonObject> { ok, err -> provider.loadPagesWithDefaults(UserPreferences(app).userId!!, ok, err) }
        assertEquals("Fay", PostUtils.getText(me, "first_name"))
    }

    @Test
    fun postsCommentsLikesFollowsGroupsAndNotifications() {
        // Gus's tokens are kept so his session can be restored at the end, after Hal has signed
        // up.
        val gusTokens = StandIn.signUp("gus@example.com")
        val gus = PIDataProvider(app)
        val post = await<JsonObject> { ok, err -> gus.uploadList("Hello", null, ok, err) }
        val postId = PostUtils.getId(post)!!
        val comment = await<JsonObject> { ok, err -> gus.updateRecordWithDefaults(postId, "First", null, ok, err) }
        await<JsonObject?> { ok, err -> gus.deleteComment(postId, PostUtils.getId(comment)!!, ok, err) }
        // syncUser runs first so that UserPreferences holds Gus's user id before it is read.
        val gusId = await<Unit> { ok, err -> gus.syncUser(true, { ok(Unit) }, err) }.let { UserPreferences(app).userId!! }

        StandIn.signUp("hal@example.com")
        val hal = PIDataProvider(app)
        // The like here sets the post's likes_count to 1 in Hal's feed.
        await<JsonObject> { ok, err -> hal.fetchStatusWithDefaults(postId, true, ok, err) }
        await<JsonObject?> { ok, err -> hal.followUser(gusId, ok, err) }
        await<JsonObject?> { ok, err -> hal.subscribeGroup("group_general", ok, err) }
        val fresh = page(await { ok, err -> hal.fetchUserList(null, ok, err) })
        assertEquals(listOf(1), fresh.filter { PostUtils.getId(it) == postId }.map { it["likes_count"].asInt })
        assertEquals(listOf("group_general"), page(await { ok, err -> hal.loadFeed(ok, err) }).map { PostUtils.getId(it) })
        // Every community action from both users' calls, in the order they happened.
        assertEquals(
            listOf("post_created", "comment_created", "comment_deleted", "post_liked", "follow_user", "follow_group")
                .map { "community_action_$it" }, actions())

        // Puts Gus's access token back, so the notification page is read as Gus.
        UserPreferences(app).token = PostUtils.getAccessToken(gusTokens)
        val notifications = page(await { ok, err -> gus.loadDataPage(null, ok, err) })
        assertEquals(2, notifications.size)
    }
}
