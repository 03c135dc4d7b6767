/*
 * Tests AuthViewModel, ProfileViewModel and showErrorDialog without the screens, after
 * StandIn.fresh() in each test. JUnit creates a new instance per test, so auth, steps and profile
 * start empty every time. Every RegistrationState that auth posts is collected in steps, state is
 * the latest one, and step waits until it reaches one of the wanted AuthStep values. profile is
 * obtained through a ViewModelProvider over store, so clearing store clears the view model. Error
 * dialogs are read back through their view ids.
 */
package com.zenrivel.mobile.ui.viewmodel

import com.zenrivel.mobile.until
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zenrivel.mobile.R
import com.zenrivel.mobile.StandIn
import com.zenrivel.mobile.api.ApiException
import com.zenrivel.mobile.await
import com.zenrivel.mobile.data.PIDataProvider
import com.zenrivel.mobile.preferences.UserPreferences
import com.zenrivel.mobile.ui.errors.showErrorDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stub.backend.BackendServer
import java.io.File
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class ViewModelsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.fresh()
    }

    // region Registration and sign-in (AuthViewModel)

    private val auth = AuthViewModel()
    /**
     * observeForever needs no lifecycle owner. Registering in the initializer captures every
     * state, including those from the first call.
     */
    private val steps = ArrayList<RegistrationState>().also { list -> auth.stateLiveData.observeForever { list.add(it) } }
    private val state get() = steps.last()

    private fun step(vararg wanted: AuthStep) = until { state.uiState in wanted }

    @Test
    fun lookupLeadsToSignInSignUpOrTheVerificationError() {
        StandIn.signUp("ann@example.com")
        auth.lookupAccount("ann@example.com")
        step(AuthStep.SIGN_IN)
        auth.lookupAccount("new@example.com")
        step(AuthStep.SIGN_UP)
        // On the sign-up step, firstName is expected to hold the looked-up address.
        assertEquals("new@example.com", state.firstName)
        auth.lookupAccount("who@elsewhere.net")
        step(AuthStep.VERIFICATION_ERROR)
    }

    @Test
    fun signUpRefusesABadNicknameOrPasswordBeforeAnyCallThenCompletesWithThePushToken() {
        auth.lookupAccount("bob@example.com")
        step(AuthStep.SIGN_UP)
        // The refusals are checked right after each call, without waiting. No SIGNING_UP state
        // ever appears, so neither refused call started a request.
        auth.signUp(app, "secret1", "bob smith")
        assertEquals(AuthErrorCode.INVALID_NICKNAME, state.error?.errorCode)
        auth.signUp(app, "abc", "bob")
        assertEquals(AuthErrorCode.INVALID_PASSWORD, state.error?.errorCode)
        assertFalse(steps.any { it.uiState == AuthStep.SIGNING_UP })

        auth.signUp(app, "secret1", "bob")
        step(AuthStep.COMPLETE)
        // A completed sign-up must leave both the session token and the firebaseToken stored.
        assertNotNull(UserPreferences(app).token)
        assertNotNull(UserPreferences(app).firebaseToken)
    }

    @Test
    fun aWrongPasswordShowsTheServersErrorOnTheSignInStep() {
        StandIn.signUp("cid@example.com")
        auth.lookupAccount("cid@example.com")
        step(AuthStep.SIGN_IN)
        auth.signIn(app, "wrong1")
        until { state.error != null }
        // A wrong password keeps the SIGN_IN step and attaches INVALID_CREDENTIALS to it.
        assertEquals(AuthStep.SIGN_IN, state.uiState)
        assertEquals(AuthErrorCode.INVALID_CREDENTIALS, state.error?.errorCode)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCodeAndSignsIn() {
        StandIn.signUp("dee@example.com")
        // Clearing the preferences leaves no session, so the code from
        // BackendServer.passwordResetCode is what signs the user in.
        UserPreferences(app).clearAll()
        auth.lookupAccount("dee@example.com")
        step(AuthStep.SIGN_IN)
        auth.requestPasswordReset()
        step(AuthStep.SET_NEW_PASSWORD)
        auth.resetPassword(app, BackendServer.passwordResetCode("dee@example.com"), "newpass")
        step(AuthStep.COMPLETE)
        assertNotNull(UserPreferences(app).token)
    }

    // endregion

    // region Settings (ProfileViewModel)

    private val store = ViewModelStore()
    /**
     * NewInstanceFactory creates ProfileViewModel with its no-argument constructor.
     */
    private val profile = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory()).get(ProfileViewModel::class.java)

    @Test
    fun settersSendTheChangedFieldsToTheServer() {
        StandIn.signUp("eve@example.com")
        profile.initialize(app)
        val user = UserPreferences(app)
        // The test passes "07:30" to setName and "21:45" to setPhone. It waits for the dirty
        // profile to lose any "_time" key and expects the values back as challengeTime and
        // reflectionTime.
        profile.setName("07:30")
        until { !user.buildDirtyProfile().toString().contains("_time") }
        profile.setPhone("21:45")
        until { !user.buildDirtyProfile().toString().contains("_time") }

        // the server's copy, read back into emptied preferences
        val tokens = user.token to user.refreshToken
        // Only the tokens are put back, so the times read afterwards come from the server's copy
        // through syncUser.
        user.clearAll()
        user.token = tokens.first
        user.refreshToken = tokens.second
        await<Unit> { ok, err -> PIDataProvider(app).syncUser(true, { ok(Unit) }, err) }
        assertEquals("07:30", user.challengeTime)
        assertEquals("21:45", user.reflectionTime)
    }

    @Test
    fun aPickedAvatarIsQueuedForUploadAndClosingSettingsKeepsThatWork() {
        StandIn.signUp("fay@example.com")
        profile.initialize(app)
        val file = File.createTempFile("avatar", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        profile.setAvatar(file, "image/png")
        // The local path is stored at once, before any upload runs.
        assertEquals(file.absolutePath, UserPreferences(app).avatarLocal)
        // Clearing the store clears ProfileViewModel. Exactly one job tagged "PI" must remain, and
        // it must not be cancelled.
        store.clear()
        val work = WorkManager.getInstance().getWorkInfosByTag("PI").get()
        assertEquals(1, work.size)
        assertNotEquals(WorkInfo.State.CANCELLED, work[0].state)
    }

    // endregion

    // region Error dialogs (ui/errors)

    @Test
    fun errorDialogsTellAServerErrorWithItsCodeNoInternetOrSomethingElseAndShowOnceATag() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragments = activity.supportFragmentManager
        fun shown(tag: String) = (fragments.findFragmentByTag(tag) as DialogFragment).dialog!!.let { d ->
            listOf(R.id.header, R.id.title, R.id.message).map { d.findViewById<TextView>(it).text.toString() }
        }
        fragments.showErrorDialog(activity, "server", ApiException(403, "BR009", "subscription required", null))
        // Idling commits the first dialog, so the second call with the "server" tag finds it.
        // shown("server") still shows the ApiException's texts because one tag shows only once.
        ShadowLooper.idleMainLooper()
        fragments.showErrorDialog(activity, "server", UnknownHostException())
        fragments.showErrorDialog(activity, "offline", UnknownHostException())
        fragments.showErrorDialog(activity, "other", IllegalStateException())
        ShadowLooper.idleMainLooper()
        // For a server error the header is fixed, the title is the exception's message and the
        // message field holds its code "BR009".
        assertEquals(listOf("Server error", "subscription required", "BR009"), shown("server"))
        assertEquals("No internet connection", shown("offline")[0])
        assertEquals("Something went wrong", shown("other")[0])
    }

    // endregion
}
