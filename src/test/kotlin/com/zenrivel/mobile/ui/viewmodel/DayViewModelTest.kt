/*
 * Tests DayViewModel against the days of a program. setUp creates an account, observes getLiveDay
 * forever into states, and waits for the first state that is not LOADING. select clears states,
 * asks for a date, and returns the latest state once any non-loading state arrives. Each refusal
 * from the server is expected to map to its own UiState.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.until
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.repository.PostUtils
import com.zenrivel.mobile.repository.day
import com.zenrivel.mobile.repository.type
import com.zenrivel.mobile.ui.viewmodel.DailyFocusState.UiState
import com.zenrivel.mobile.util.formatDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.backend.BackendServer

/** The day screen's state from the server's answer (the stand-in's program started two days ago). */
@RunWith(RobolectricTestRunner::class)
class DayViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Formats the day n days from now. For example, day(-1) is now minus 86,400,000 ms, which
     * gives yesterday.
     */
    private val day = { n: Int -> (System.currentTimeMillis() + n * 24 * 60 * 60 * 1000L).formatDay() }
    private val states = ArrayList<DailyFocusState>()
    private lateinit var vm: DayViewModel

    @Before
    fun setUp() {
        StandIn.fresh()
        StandIn.signUp("dan@example.com")
        vm = DayViewModel(PIDataProvider(app))
        vm.getLiveDay().observeForever { states.add(it) }
        until { states.last().uiState != UiState.LOADING }
    }

    private fun select(date: String): DailyFocusState {
        // Clearing first keeps states from an earlier selection from satisfying the wait below.
        states.clear()
        vm.selectDay(date)
        until { states.any { it.uiState != UiState.LOADING } }
        return states.last()
    }

    @Test
    fun todayAndAPauseDayShowAsDays() {
        assertEquals(UiState.DAY, states.last().uiState)
        // Today is expected to be the entry with id "day_3".
        assertEquals("day_3", PostUtils.getId(states.last().data))

        val pause = select(day(-1))
        assertEquals(UiState.DAY, pause.uiState)
        // Yesterday is expected as a pause_day for that date that carries catch-up data.
        assertEquals("pause_day", pause.data.type)
        assertEquals(day(-1), pause.data.day)
        assertNotNull(PostUtils.getCatchUp(pause.data))
    }

    @Test
    fun theServersRefusalsGiveTheirScreens() {
        // Three days ago lies before the program and gives PROGRAM_NOT_STARTED.
        assertEquals(UiState.PROGRAM_NOT_STARTED, select(day(-3)).uiState)
        // the end-of-week reflection of day(3) is not done: the day after shows that locked day
        select(day(4)).let {
            assertEquals(UiState.LOCKED, it.uiState)
            assertEquals(day(3), PostUtils.getDate(it.data))
        }
        assertEquals(UiState.SABOTEURS_SELECTION_REQUIRED, select(day(5)).uiState)
        // Day 12 needs a subscription. Once one is granted, the same day moves on to the saboteurs
        // check, so the subscription check comes first.
        assertEquals(UiState.SUBSCRIPTION_REQUIRED, select(day(12)).uiState)
        BackendServer.grantSubscription("dan@example.com")
        assertEquals(UiState.SABOTEURS_SELECTION_REQUIRED, select(day(12)).uiState)
        // A string that is not a date gives ERROR.
        assertEquals(UiState.ERROR, select("someday").uiState)
    }
}
