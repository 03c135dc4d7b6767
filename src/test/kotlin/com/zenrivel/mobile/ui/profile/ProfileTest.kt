package com.zenrivel.mobile.ui.profile

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.goal.EditGoalActivity
import com.zenrivel.mobile.ui.social.levelup.LevelUpState
import com.zenrivel.mobile.ui.viewmodel.AssessmentPreviewViewModel
import com.zenrivel.mobile.ui.viewmodel.LevelUpActivity
import com.zenrivel.mobile.ui.viewmodel.until
import com.zenrivel.mobile.ui.widget.SaboteurProfileView
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.fresh()
        StandIn.signUp("pat@example.com")
    }

    @Test
    fun saboteurCardShowsTheServersDetailsBehindShowMore() {
        PIDataProvider(app).refreshFeed(true)
        val saboteurs = AssessmentPreviewViewModel().apply { initialize(app) }.getTracker()
        until { saboteurs.observeProvider(); Thread.sleep(50); saboteurs.value?.size() ?: 0 > 0 }
        val saboteur = saboteurs.value!!.first().asJsonObject

        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val card = SaboteurProfileView(activity, null).apply { setSaboteur(saboteur) }
        val details = card.findViewById<View>(R.id.details)
        val more = card.findViewById<TextView>(R.id.show_more_less)

        assertEquals("When you are tired.", details.findViewById<TextView>(R.id.text).text.toString())
        assertEquals(View.GONE, details.visibility)
        more.performClick()
        assertEquals(View.VISIBLE, details.visibility)
        assertEquals(activity.getString(R.string.show_less), more.text.toString())
    }

    @Test
    fun busterLevelUpFiresWhenItsLevelRisesAfterTheScreenOpened() {
        val buster = LevelUpActivity().apply { initialize(app) }
        val provider = PIDataProvider(app)
        fun reload(): JsonObject? {
            await<JsonObject?> { ok, err -> provider.fetchItems("saboteur_buster", ok, err) }
            buster.levelUpData.observeBuster()
            until { buster.levelUpData.value != null }
            return buster.levelUpData.value
        }
        reload()

        val now = System.currentTimeMillis()
        provider.createEntryWithDefaults(UUID.randomUUID().toString(), "saboteur_buster", now, "label_it", now.formatDay(), 25)
        until { reload()?.get("level")?.asInt == 1 }

        assertEquals(LevelUpState("saboteur_buster", 1), buster.sageLevelUpState.value)
    }

    @Test
    fun editedGoalIsKeptAndReachesTheServerOnTheSyncItsResultAsksFor() {
        val screen = Robolectric.buildActivity(EditGoalActivity::class.java).setup().get()
        screen.onBackPressed()
        assertFalse(screen.isFinishing)

        screen.findViewById<EditText>(R.id.goal_text).setText("Stay calm at work")
        screen.findViewById<View>(R.id.save).performClick()
        val user = UserPreferences(app)
        assertTrue(screen.isFinishing)
        assertEquals("Stay calm at work", user.goal)

        assertTrue(user.buildDirtyProfile().toString().contains("goal"))
        PIDataProvider(app).requestSync()
        until { !user.buildDirtyProfile().toString().contains("goal") }
    }
}
