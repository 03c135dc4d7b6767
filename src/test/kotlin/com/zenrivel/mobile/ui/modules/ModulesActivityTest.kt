package com.zenrivel.mobile.ui.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.messaging.RemoteMessage
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.restored
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.fcm.PIFirebaseMessagingService
import com.zenrivel.mobile.ui.progressValueView
import com.zenrivel.mobile.ui.startNewActionView
import com.zenrivel.mobile.ui.statusView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import java.util.concurrent.TimeUnit

/** The modules list (ModulesActivity) as a type-3 push turns it on, against the backend stand-in's categories. */
@RunWith(RobolectricTestRunner::class)
class ModulesActivityTest {
    @Test
    fun aPushTurnsItOnAndItShowsCategoriesCardsRetryAndRefresh() {
        StandIn.fresh()
        StandIn.signUp("zed@example.com")
        // With the server gone the error shows; retry loads once it is back.
        BackendServer.stop()
        val a = openModules()
        val error = a.findViewById<View>(R.id.error_view)
        until { error.visibility == View.VISIBLE }
        StandIn.fresh()
        StandIn.signUp("zed@example.com")
        error.findViewById<View>(R.id.action).performClick()
        val chips = a.findViewById<LinearLayout>(R.id.categories)
        until { chips.childCount == 3 }

        // "All" and one chip a category, one module view a category.
        val list = a.findViewById<LinearLayout>(R.id.modules_list)
        assertEquals(listOf("All", "Basics", "Going deeper"), (0 until chips.childCount).map { (chips.getChildAt(it) as TextView).text.toString() })
        assertEquals(2, list.childCount)
        assertEquals("Start", card(a, 0)!!.startNewActionView!!.text.toString())
        chips.getChildAt(2).performClick()
        assertTrue(chips.getChildAt(2).isSelected)
        assertEquals(View.GONE, list.getChildAt(0).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(1).visibility)

        // A run started elsewhere shows on its card after a swipe to refresh.
        await<JsonObject> { ok, err -> PIDataProvider(a).sendWithDefaults("module_basics", "Run", ok, err) }
        refresh(a.findViewById(R.id.swipe_to_refresh))
        chips.getChildAt(0).performClick()
        until { card(a, 0)?.progressValueView?.text.toString() == "0%" }
    }

    @Test
    fun eachCardShowsItsModulesMinutes() {
        StandIn.fresh()
        StandIn.signUp("yan@example.com")
        val a = openModules()
        until { card(a, 1) != null }
        assertEquals(listOf("15 min", "30 min"), listOf(card(a, 0)!!.statusView!!.text.toString(), card(a, 1)!!.statusView!!.text.toString()))
        // Given back after its process was gone, the list loads its cards and filters again.
        val again = restored(a)
        until { card(again, 1) != null && again.findViewById<LinearLayout>(R.id.categories).childCount == 3 }
    }

    companion object {
        private val app = RuntimeEnvironment.getApplication()

        /** Runs the main looper, a frame at a time so that new views get laid out, until [condition] holds (10 s at most). */
        fun until(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
                Thread.sleep(2)
            }
        }

        /** Sends the type-3 push that turns the launcher entry on, and opens it as the launcher does. */
        fun openModules(): ModulesActivity {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            fun entry() = app.packageManager.queryIntentActivities(launch, 0).map { it.activityInfo.name }
                .firstOrNull { it == ModulesActivity::class.java.name }
            assertEquals(null, entry())
            Robolectric.buildService(PIFirebaseMessagingService::class.java).create().get().onMessageReceived(
                RemoteMessage.Builder("app@fcm").addData("pi_payload", """{"message_type": 3, "enabled": true}""").build())
            return Robolectric.buildActivity(ModulesActivity::class.java, launch.setClassName(app, entry()!!)).setup().get()
        }

        /** The first module card of category [index]. */
        fun card(a: Activity, index: Int): View? =
            a.findViewById<LinearLayout>(R.id.modules_list).getChildAt(index)?.findViewById<ViewPager>(R.id.pager)?.getChildAt(0)

        /** Opens the screen that [a] started last, as Android would. */
        fun next(a: Activity): Activity {
            val intent = shadowOf(a).nextStartedActivity
            return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
        }

        private fun refresh(swipe: SwipeRefreshLayout) {
            val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        }
    }
}
