/*
 * Drives the registration screens as a user would. Each test builds WelcomeActivity, follows the
 * intent it starts into RegistrationActivity, types into the current step's fields and clicks
 * submit. It then waits for the next step fragment, an error dialog or the activity finishing. The
 * helpers share one main looper: until keeps idling it so that calls to BackendServer can finish,
 * and reachesMain rebuilds the launcher to check the hand-off to MainActivity and the stored
 * session. StandIn.fresh() and goOnline() run before every test.
 */
package com.zenrivel.mobile.ui.registration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.goOnline
import com.zenrivel.mobile.restored
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.main.MainActivity
import com.zenrivel.mobile.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import java.io.File

/** The start without a session: the launcher, the registration steps against the backend stand-in, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @Before
    fun setUp() {
        StandIn.fresh()
        goOnline()
    }

    /** The launcher (with [link] as its data, as the reset link opens it) hands on to the registration. */
    private fun launch(link: String? = null): RegistrationActivity {
        // When link is null the intent carries no data. The launcher must finish at once, and the
        // intent it started is used to build RegistrationActivity, so any link it forwards reaches
        // the registration.
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java,
            Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(it) })).setup().get()
        assertTrue(welcome.isFinishing)
        return Robolectric.buildActivity(RegistrationActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
    }

    /** Runs the main looper until [done] holds (30 s at most: the first sync opens the database). */
    private fun until(done: () -> Boolean) {
        // The deadline is checked on each pass, so a condition that never holds fails the test
        // instead of hanging it.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            // Runs the tasks posted to the main thread; the 5 ms sleep gives background work time
            // to post its result.
            ShadowLooper.idleMainLooper()
            Thread.sleep(5)
        }
    }

    /**
     * Returns the fragment in registration_container, which tells which step is showing, or null
     * when none is attached.
     */
    private fun RegistrationActivity.step() = supportFragmentManager.findFragmentById(R.id.registration_container)

    private fun RegistrationActivity.enter(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /**
     * With next given, this waits until that fragment class is the current step. Without it, it
     * returns at once, and the caller waits through errorText or reachesMain.
     */
    private fun RegistrationActivity.submit(next: Class<*>? = null) {
        findViewById<android.view.View>(R.id.submit).performClick()
        next?.let { until { it.isInstance(step()) } }
    }

    /**
     * Waits for the DialogFragment tagged registration_error_tag. It takes the dialog's root view,
     * joins its title and message with a space, and callers only check that a string is contained.
     */
    private fun RegistrationActivity.errorText(): String {
        var dialog: DialogFragment? = null
        until { (supportFragmentManager.findFragmentByTag("registration_error_tag") as DialogFragment?)?.also { dialog = it } != null }
        val view = dialog!!.dialog!!.findViewById<TextView>(R.id.title).rootView
        // Dismissing and idling removes the tagged fragment. Without this, the next errorText call
        // would find the old dialog at once instead of waiting for the new one.
        dialog!!.dismiss()
        ShadowLooper.idleMainLooper()
        return listOf(R.id.title, R.id.message).joinToString(" ") { view.findViewById<TextView>(it).text.toString() }
    }

    /** Signed in: the registration hands back to the launcher, whose startup sync opens the main screen, also when the
     *  launcher comes back after its process was gone. */
    private fun RegistrationActivity.reachesMain() {
        until { isFinishing }
        val welcome = restored(Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(this).nextStartedActivity).setup().get())
        var next: Intent? = null
        // Captures the first activity the rebuilt launcher starts; it must be MainActivity.
        until { shadowOf(welcome).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(UserPreferences(this).hasAuthSession())
    }

    /** A user signed up elsewhere, signed out here, whose e-mail leads to the sign-in step. */
    private fun knownUserAtSignIn(): RegistrationActivity {
        StandIn.signUp("known@example.com")
        // Clearing the app's preferences leaves the account on the server but no session on the
        // device, so the lookup leads to sign-in.
        UserPreferences(RuntimeEnvironment.getApplication()).clearAll()
        val registration = launch()
        registration.enter(R.id.email_input, "known@example.com")
        registration.submit(SignInFragment::class.java)
        return registration
    }

    @Test
    fun newUserSignsUpAndReachesTheMainScreen() {
        val registration = launch()
        registration.enter(R.id.email_input, "new@example.com")
        registration.submit(SignUpFragment::class.java)
        // "new.user" and "secret1" are a nickname and password the sign-up step accepts, as the
        // next test's refused cases contrast.
        registration.enter(R.id.nickname_input, "new.user")
        registration.enter(R.id.password_input, "secret1")
        registration.submit()
        registration.reachesMain()
    }

    @Test
    fun knownUserSignsInAfterAWrongPasswordShowsTheServersError() {
        val registration = knownUserAtSignIn()
        registration.enter(R.id.password_input, "wrong-one")
        // The wrong password must produce the server's invalid-credentials text in the dialog, and
        // the same step stays usable for a second try.
        registration.submit()
        assertTrue(registration.errorText().contains(registration.getString(R.string.registration_invalid_credentials)))
        registration.enter(R.id.password_input, "secret1")
        registration.submit()
        registration.reachesMain()
    }

    @Test
    fun aNicknameOrPasswordTheCodeRefusesIsRefusedBeforeAnyCall() {
        val registration = launch()
        registration.enter(R.id.email_input, "new@example.com")
        registration.submit(SignUpFragment::class.java)
        // The refused cases are a nickname with a space and "!", the short password "abcd", and a
        // password with a space. Each is expected to show its refusal while SignUpFragment stays
        // current.
        for ((nickname, password, refusal) in listOf(
            Triple("new user!", "secret1", R.string.registration_invalid_nickname),
            Triple("new.user", "abcd", R.string.registration_invalid_password),
            Triple("new.user", "sec ret1", R.string.registration_invalid_password))) {
            registration.enter(R.id.nickname_input, nickname)
            registration.enter(R.id.password_input, password)
            registration.submit()
            assertTrue(registration.errorText().contains(registration.getString(refusal)))
            assertTrue(registration.step() is SignUpFragment)
        }
        // BackendServer holding no profiles shows that none of the refused submissions reached the
        // server.
        assertTrue(BackendServer.profiles().isEmpty())
    }

    @Test
    fun unknownEmailShowsTheVerificationError() {
        val registration = launch()
        registration.enter(R.id.email_input, "someone@elsewhere.net")
        // An address at elsewhere.net is expected to lead to VerificationErrorFragment rather than
        // sign-in or sign-up.
        registration.submit(VerificationErrorFragment::class.java)
    }

    @Test
    fun theResetLinkSetsANewPassword() {
        val registration = knownUserAtSignIn()
        registration.findViewById<android.view.View>(R.id.reset_password).performClick()
        until { registration.step() is ResetPasswordFragment }
        registration.submit(SetNewPasswordFragment::class.java)
        // A second launch carries the reset link with the code BackendServer issued for that
        // address. The new registration must open directly on SetNewPasswordFragment.
        val fromLink = launch("https://app-host.example/reset_password?code=" + BackendServer.passwordResetCode("known@example.com"))
        assertTrue(fromLink.step() is SetNewPasswordFragment)
        fromLink.enter(R.id.password_input, "another1")
        fromLink.submit()
        fromLink.reachesMain()
    }

    @Test
    fun aVersionTheServerNoLongerServesIsBlockedAtTheStart() {
        StandIn.signUp("known@example.com")
        // Restarts BackendServer on a copy of content.json whose min_app_version "1.4.0" is
        // replaced by "9.0". If that exact text is absent, the copy is unchanged.
        BackendServer.start(0, File.createTempFile("content", ".json").apply {
            writeText(File("stubs/server/content.json").readText().replace("\"min_app_version\": \"1.4.0\"", "\"min_app_version\": \"9.0\""))
        })
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        var dialog: DialogFragment? = null
        until { (welcome.supportFragmentManager.findFragmentByTag("version_not_supported_tag") as DialogFragment?)?.also { dialog = it } != null }
        // The dialog is not cancelable and the launcher does not finish, so the start stays
        // blocked behind it.
        assertFalse(dialog!!.isCancelable)
        assertFalse(welcome.isFinishing)
    }
}
