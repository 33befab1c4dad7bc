/*
 * Checks OnboardingEntryGate.resolveEntry for one signed-in user in three states, in order:
 * tutorial not done gives ONBOARDING, tutorial reported done gives MAIN, and an exception while
 * reading storage gives LOGIN. The user is signed in through the app's login API, and the nickname
 * is set on the server first, so the first step also shows that resolving the entry copies the
 * server's profile into the local session.
 */
package com.lorvoro.nook_client.login

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.chatbot.service.TutorialStatusManager
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate
import com.lorvoro.nook_client.onboarding.OnboardingEntryGate.EntryDecision
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryDecisionTest {
    @Test
    fun entryFollowsTheServersTutorialState() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        Session.login(app, "13900000105")
        // Changes the nickname on the server only; the local session holds it only after
        // resolveEntry has read the profile.
        HttpRequest.create(ProfileApi::class.java).updateProfile(mapOf("nickname" to "小北"))

        // Tutorial not done: onboarding, and the session takes the server's profile.
        assertEquals(EntryDecision.ONBOARDING, OnboardingEntryGate.resolveEntry(app))
        assertEquals("小北", UserSessionManager.getNickname(app))

        // Done (reported through the app): main, and the onboarding is marked completed.
        TutorialStatusManager.reportCompleted()
        assertEquals(EntryDecision.MAIN, OnboardingEntryGate.resolveEntry(app))
        // Completion is stored per user id, so the id is read from the session that resolveEntry
        // just used.
        assertTrue(OnboardingDraftRepository.isCompleted(app, UserSessionManager.getUserId(app)))

        // An error on the way (here the storage fails): back to login.
        val failingStorage = object : ContextWrapper(app) {
            // Returning the wrapper itself means code that calls getApplicationContext() still
            // reaches the failing storage rather than the real app.
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
                throw IllegalStateException("storage unavailable")
        }
        assertEquals(EntryDecision.LOGIN, OnboardingEntryGate.resolveEntry(failingStorage))
    }
}
