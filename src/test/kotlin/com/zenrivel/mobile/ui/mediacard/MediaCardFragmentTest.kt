/*
 * Builds three MediaCardFragment cards in a bare AppCompatActivity and checks their header, status
 * and timer text, then clicks the first card's submit and waits until the server reports its
 * challenge completed. All three cards are built from the first element of today's daily log. The
 * challenge time must be written to UserPreferences before the cards exist. PIMediaService has to
 * be registered for binding, and DashboardViewModel2 initialized on the activity, before the
 * fragments are added.
 */
package com.zenrivel.mobile.ui.mediacard

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiClient
import com.zenrivel.mobile.until
import com.zenrivel.mobile.media.PIMediaService
import com.zenrivel.mobile.offMain
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.ui.viewmodel.DashboardViewModel2
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState
import com.zenrivel.mobile.ui.viewmodel.DayViewModel
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediaCardFragmentTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A challenge card opens in its window from the user's challenge time for the settings' 180 minutes, and is locked with a
     * countdown before; its submit marks the challenge done on the server.
     */
    @Test
    fun coachChallengeCardsShowTheirTimeWindowAndTheFocusCardItsHeaderAndSubmit() {
        StandIn.fresh()
        StandIn.signUp("card@example.com")
        val today = System.currentTimeMillis().formatDay()
        val tomorrow = (System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)).formatDay()
        // The log is fetched inside offMain, and the !! makes the test fail at once if no log
        // comes back for today.
        val day = offMain { ApiClient(UserPreferences(app)).getDailyLog(today)!! }
        // The first day element serves as the challenge for every card, and its completion flag is
        // what the last step polls.
        val challenge = PostUtils.getDayElements(day)!![0].asJsonObject
        val now = Calendar.getInstance()
        // The window is made to open 30 minutes ago, clamped at midnight. At 14:10 this gives 850
        // − 30 = 820 minutes, written as "13:40", so about 2h30m of the 180 minutes remain. That
        // is why the status must start with 02 or 03.
        val minutes = maxOf(0, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - 30)
        UserPreferences(app).challengeTime = "%02d:%02d".format(minutes / 60, minutes % 60)

        val media = Robolectric.buildService(PIMediaService::class.java, Intent().setAction("start")).create().startCommand(0, 1).get()
        // Registers the started service's binder with the shadow application, so that a
        // bindService call naming PIMediaService receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PIMediaService::class.java), media.onBind(null))
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        ViewModelProviders.of(activity).get(DashboardViewModel2::class.java).initialize(activity)
        // The first two cards are challenge cards. The one dated tomorrow has not reached its
        // window, so it shows a locked status and a countdown. The card made with 1 and no last
        // argument shows the daily focus header.
        val cards = listOf(MediaCardFragment.create(2, today, PostUtils.getDayId(day)!!, challenge, 0),
            MediaCardFragment.create(2, tomorrow, PostUtils.getDayId(day)!!, challenge, 0),
            MediaCardFragment.create(1, today, PostUtils.getDayId(day)!!, challenge))
        // commitNow attaches each fragment synchronously, so its view exists before the looper is
        // idled and before requireView is called.
        cards.forEach { activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        fun text(card: MediaCardFragment, id: Int) = card.requireView().findViewById<TextView>(id).text.toString()
        assertEquals(app.getString(R.string.coach_challenge), text(cards[0], R.id.card_header))
        assertTrue(text(cards[0], R.id.card_status).matches(Regex("0[23]:[0-5]\\d:[0-5]\\d left")))
        assertEquals(app.getString(R.string.status_locked), text(cards[1], R.id.card_status))
        assertTrue(text(cards[1], R.id.timer).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals(app.getString(R.string.daily_focus), text(cards[2], R.id.card_header))

        // DashboardViewModel2 is passed as the factory for DayViewModel, which is why it had to be
        // initialized first.
        val dayModel = ViewModelProviders.of(activity, ViewModelProviders.of(activity).get(DashboardViewModel2::class.java)).get(DayViewModel::class.java)
        // The submit click is made only after the day model holds a loaded day.
        until { dayModel.getLiveDay().value?.uiState == UiState.DAY }
        cards[0].requireView().findViewById<View>(R.id.submit).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        // Re-reads today's log from the server until the first element reads completed.
        until { offMain { PostUtils.isCompleted(PostUtils.getDayElements(ApiClient(UserPreferences(app)).getDailyLog(today))!![0].asJsonObject) } }
    }
}
