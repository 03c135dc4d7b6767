/*
 * Robolectric tests that build the app's custom views on a resumed AppCompatActivity, feed them
 * JSON objects and arrays, click their children and check the texts, visibilities and callbacks
 * that result. The first, second and fourth tests call idle() after their clicks, data or
 * connection and before asserting, so that work posted to the main looper has run. The last test
 * routes bindService for PIMediaService to a real service instance, so a PIMediaServiceClient can
 * connect. It then checks that a MediaPlayerView told to clear that client before the connection
 * is not wired to it afterwards.
 */
package com.zenrivel.mobile.ui.widget

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.view.LayoutInflater
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.media.PIGymDescriptor
import com.zenrivel.mobile.media.PIMediaDescriptor
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.media.PIMediaServiceClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * JUnit makes a new test-class instance for each test, so every test gets its own created,
     * started and resumed activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /**
     * Advances the main looper's clock by one second and runs every task due by then, including
     * delayed posts, before the assertions read the views.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun favoritesPanelOpensOnTheFirstTapAfterItsItemsArrive() {
        // An empty attribute set from Robolectric stands for inflation from XML without
        // attributes.
        val panel = FavoriteGymSetView(activity, Robolectric.buildAttributeSet().build())
        activity.setContentView(panel)
        var shown = 0
        // Counts show callbacks, so the test can require exactly one show for one tap.
        panel.onShownCallback = { shown++ }
        // The items arrive before the tap, which is the order the test name requires.
        panel.onChanged(JsonArray().apply {
            add(JsonObject().apply { addProperty("header", "Calm and Focus"); addProperty("duration", "02:30") })
        })

        panel.findViewById<View>(R.id.button).performClick()
        idle()

        // With one item, the test expects it in the slot with id second and expects the slot with
        // id third to be hidden. It also expects the header to show as Calm/Focus and the 02:30
        // duration as 3m.
        assertEquals(1, shown)
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.circleLayout).visibility)
        val item = panel.findViewById<View>(R.id.second)
        assertEquals("Calm/Focus", item.findViewById<TextView>(R.id.favorite_gym_suggestion_item_title).text.toString())
        assertEquals("3m", item.findViewById<TextView>(R.id.favorite_gym_suggestion_item_duration).text.toString())
        assertEquals(View.INVISIBLE, panel.findViewById<View>(R.id.third).visibility)
    }

    @Test
    fun moduleCardsOfferReviewWhenCompletedAndTheirPercentOtherwise() {
        // Builds a module as the card expects it: first_item holds title, subtitle and duration,
        // and second_item holds the lesson with its progress.
        fun module(progress: JsonObject) = JsonObject().apply {
            add("first_item", JsonObject().apply { addProperty("title", "Focus"); addProperty("subtitle", "Week 2"); addProperty("duration", "10") })
            add("second_item", progress)
        }
        // The done module carries completed=true and no percent, and the open module carries
        // percent 40 and no completed flag.
        val done = module(JsonObject().apply { addProperty("title", "Lesson 3"); addProperty("completed", true) })
        val open = module(JsonObject().apply { addProperty("title", "Lesson 4"); addProperty("percent", 40) })
        val view = ModuleCategoryView(activity, null)
        activity.setContentView(view)
        val clicked = ArrayList<JsonObject>()
        // The listener collects modules in click order, so the final list check covers both which
        // modules were reported and in what order.
        view.setOnModuleClickListener { clicked += it }
        view.setCategory(JsonObject().apply { addProperty("title", "Week 2"); add("media_list", JsonArray().apply { add(done); add(open) }) })
        idle()

        // Pager children follow the order of media_list, so child 0 is the completed module and
        // child 1 the open one.
        val pager = view.findViewById<ViewGroup>(R.id.pager)
        val first = pager.getChildAt(0)
        val second = pager.getChildAt(1)
        assertEquals("Week 2: Lesson 3", first.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Completed", first.findViewById<TextView>(R.id.status).text.toString())
        assertEquals(View.GONE, first.findViewById<View>(R.id.progressBar).visibility)
        // On the completed card the review button reports the module, while on the open card a
        // click on the card itself does; together they must give [done, open].
        first.findViewById<View>(R.id.review).performClick()
        assertEquals("40%", second.findViewById<TextView>(R.id.progress_value).text.toString())
        second.performClick()
        assertEquals(listOf(done, open), clicked)
        // One indicator child is expected for each of the two pages.
        assertEquals(2, view.findViewById<ViewGroup>(R.id.pager_indicator).childCount)
    }

    @Test
    fun commentShowsAuthorMentionAndTextAndReportsTheMentionedUser() {
        // The view is not added to the activity; findViewById still finds its own inflated
        // children.
        val view = CommunityCommentView(activity, Robolectric.buildAttributeSet().build())
        val mentioned = ArrayList<String>()
        view.setMentionListener { id, name -> mentioned += "$id $name" }
        view.setComment(JsonObject().apply {
            add("author", JsonObject().apply { addProperty("name", "Ann") })
            add("reply_to", JsonObject().apply { addProperty("name", "Bob"); addProperty("user_id", "u2") })
            addProperty("text", "well done")
            addProperty("likes_count", 0)
            addProperty("pending", true)
        })

        val message = view.findViewById<TextView>(R.id.community_comment_message)
        // The expected text joins author name, @ and the reply_to name, and the message text with
        // single spaces. The next line requires exactly one ClickableSpan (single() throws
        // otherwise) and clicks it, which must report user_id u2 with name Bob.
        assertEquals("Ann @Bob well done", message.text.toString())
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java).single().onClick(message)
        assertEquals(listOf("u2 Bob"), mentioned)
        // With pending=true the pending marker is expected and the time is hidden; likes_count 0
        // is expected to hide the likes count.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.community_comment_pending).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.community_comment_time).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.community_comment_likes_count).visibility)
    }

    @Test
    fun mediaPlayerLetsGoOfAClearedClient() {
        val service = Robolectric.buildService(PIMediaService::class.java).create().get()
        // Makes bindService for this component connect with the binder that the created service
        // returns, so connect() below reaches a real PIMediaService.
        shadowOf(activity.application).setComponentNameAndServiceForBindService(
            ComponentName(activity, PIMediaService::class.java), service.onBind(null))
        val client = PIMediaServiceClient(activity, activity, PIMediaDescriptor(
            "gym1", "2026-12-16", 4, Uri.parse("http://127.0.0.1/gym.mp3"), "Gym", "Sitting", 20, Intent(), PIGymDescriptor(60)))
        val player = MediaPlayerView(activity, Robolectric.buildAttributeSet().build())
        // The controls are inflated into the player so that play_view exists to inspect.
        LayoutInflater.from(activity).inflate(R.layout.layout_media_player_controls, player, true)

        // The client is set and cleared before it connects, and idle() lets the connection
        // callbacks run. A player that still held the client would attach a click listener to
        // play_view.
        player.setClient(client)
        player.clearClient()
        client.connect()
        idle()

        assertFalse(player.findViewById<View>(R.id.play_view).hasOnClickListeners())
    }
}
