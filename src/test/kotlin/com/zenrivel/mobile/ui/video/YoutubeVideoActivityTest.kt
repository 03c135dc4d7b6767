/*
 * Checks that YoutubeVideoActivity stays open on its loading view, with the player view invisible,
 * when its intent carries a youtubeId. Without that extra it must finish immediately.
 */
package com.zenrivel.mobile.ui.video

import android.content.Intent
import android.view.View
import com.zenrivel.mobile.R
import com.zenrivel.mobile.util.youtubeId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class YoutubeVideoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun opensOnTheLoadingViewWithAnIdAndClosesWithout() {
        val playing = Robolectric.buildActivity(YoutubeVideoActivity::class.java,
            Intent(app, YoutubeVideoActivity::class.java).apply { youtubeId = "abc123" }).setup().get()
        assertFalse(playing.isFinishing)
        assertEquals(View.VISIBLE, playing.findViewById<View>(R.id.loading_view).visibility)
        assertEquals(View.INVISIBLE, playing.findViewById<View>(R.id.youtube_player_view).visibility)

        // Built with no intent of its own, so no youtubeId is set.
        val empty = Robolectric.buildActivity(YoutubeVideoActivity::class.java).setup().get()
        assertTrue(empty.isFinishing)
    }
}
