/*
 * Drives the new onboarding activity under Robolectric, from the guide pages through the survey
 * and loading page to the hand-off to MainActivity. Guide pages are clicked through the host's
 * Screen helpers. Survey steps are sent straight to the activity's OnboardingV2ViewModel, because
 * its elements are missing from the semantics tree. Each test signs in first, and every opened
 * activity is torn down afterwards so the endless loading animation doesn't stall the next test.
 * The tests check the extras passed to MainActivity, the per-user completion flag, the draft kept
 * across a restart, and the AI consent gate.
 */
package com.lorvoro.nook_client.onboarding

import android.content.Intent
import android.os.Looper
import com.lorvoro.nook_client.MainActivity
import com.lorvoro.nook_client.ai.AIAuthorizationManager
import com.lorvoro.nook_client.host.AnimatedScreen
import com.lorvoro.nook_client.host.Screen
import com.lorvoro.nook_client.host.Session
import com.lorvoro.nook_client.login.session.UserSessionManager
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2Activity
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraft
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingStep
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2ViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class OnboardingV2Test {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = Session.login(app)

    /**
     * Controllers of every activity opened in a test, all closed by close; a test that opens two
     * activities adds both.
     */
    private val opened = mutableListOf<ActivityController<OnboardingV2Activity>>()

    /**
     * setup runs create, start, resume and visible; the controller is recorded for teardown, and
     * Screen idles before the activity is returned.
     */
    private fun open() = Robolectric.buildActivity(OnboardingV2Activity::class.java).setup().also { opened += it }.get().also { Screen.idle(500) }

    /**
     * The loading page animates without end; it is closed and the looper drained, so Compose's
     * main dispatcher is not left waiting on a frame the next test's fresh looper never runs.
     */
    @After
    fun close() {
        opened.forEach { it.pause().stop().destroy() }
        Screen.idle()
    }

    /**
     * Substring match over all on-screen texts, so a label with extra characters around it still
     * counts.
     */
    private fun shows(text: String) = Screen.texts().any { it.contains(text) }

    /** The main activity the flow handed over to, once [activity] finished. */
    private fun handOff(activity: OnboardingV2Activity): Intent {
        // Runs the looper task by task, since the loading animation never lets it go idle.
        // nextStartedActivity then pops the intent the activity started, or gives null if it
        // started none.
        AnimatedScreen.runUntil { activity.isFinishing }
        return shadowOf(app).nextStartedActivity
    }

    /** The survey's own actions: its page is drawn, but its elements don't reach this host's semantics tree. */
    private fun survey(activity: OnboardingV2Activity) = ViewModelProvider(activity)[OnboardingV2ViewModel::class.java]

    @Test
    fun guideSurveyAndLoadingHandTheAnswersToTheNookTab() {
        // Consent is stored up front so the flow goes to the hand-off with no consent page.
        AIAuthorizationManager.setAgreed(app)
        val activity = open()
        // Two arrow taps pass the guide pages, and the start button then opens the survey at
        // Q1Choice.
        Screen.click("→"); Screen.idle(500)
        Screen.click("→"); Screen.idle(500)
        Screen.click("시작하기"); Screen.idle(500)
        val vm = survey(activity)
        assertEquals(OnboardingStep.Q1Choice, vm.state.value.step)
        val config = OnboardingSurveyConfigLoader.load(app)
        val q1 = config.survey1.options.first()
        val q2 = config.survey2.variants.getValue(q1.id).options.first()
        // Each answer is selected before Forward is sent; Forward without a valid answer keeps the
        // step, as the empty free answer test shows.
        vm.onAction(OnboardingAction.SelectQ1(q1.id)); vm.onAction(OnboardingAction.Forward)
        vm.onAction(OnboardingAction.SelectQ2(q2.id)); vm.onAction(OnboardingAction.Forward)
        // The loading page animates without end, so from here on the looper runs task by task.
        AnimatedScreen.runUntil { shows("梳理思路中") }

        val main = handOff(activity)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        // Tab index 1 is the tab the flow opens after onboarding; the default of -1 makes a
        // missing extra fail.
        assertEquals(1, main.getIntExtra("homeSelectedTab", -1))
        assertEquals(q1.title, main.getStringExtra("onboarding_q1_text"))
        assertEquals(q2.text, main.getStringExtra("onboarding_q2_text"))
        // Completion is this user's; the draft is gone.
        assertTrue(OnboardingDraftRepository.isCompleted(app, UserSessionManager.getUserId(app)))
        // The user id one higher is not marked, so the completion flag is keyed by user.
        assertFalse(OnboardingDraftRepository.isCompleted(app, UserSessionManager.getUserId(app) + 1))
        assertNull(OnboardingDraftRepository(app).load())
    }

    @Test
    fun emptyFreeAnswerKeepsNextOffAndTheDraftSurvivesARestart() {
        val activity = open()
        Screen.click("跳过"); Screen.idle(500)
        val vm = survey(activity)
        // A whitespace-only free answer counts as empty, so Forward stays on Q1Free.
        vm.onAction(OnboardingAction.ToggleQ1Mode)
        vm.onAction(OnboardingAction.UpdateQ1Free("   "))
        vm.onAction(OnboardingAction.Forward)
        assertEquals(OnboardingStep.Q1Free, vm.state.value.step)
        assertFalse(vm.state.value.hasValidAnswer)
        vm.onAction(OnboardingAction.UpdateQ1Free("想每天早起跑步"))
        assertTrue(vm.state.value.hasValidAnswer)

        // A second activity with a fresh ViewModel restores the step and the text from the saved
        // draft.
        val restarted = survey(open()).state.value // the app started again
        assertEquals(OnboardingStep.Q1Free, restarted.step)
        assertEquals("想每天早起跑步", restarted.q1FreeText)
    }

    @Test
    fun backOnTheFirstGuidePageFinishes() {
        val activity = open()
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertTrue(activity.isFinishing)
    }

    /** The AI consent sits between the typing and the countdown when none is stored. */
    @Test
    fun consentIsAskedAfterTheTypingAndGatesTheHandOff() {
        // A draft left on Q2 in an earlier run.
        val config = OnboardingSurveyConfigLoader.load(app)
        val q1 = config.survey1.options.last()
        val q2 = config.survey2.variants.getValue(q1.id).options.last()
        // Saved before the activity opens, so the flow resumes at Q2Choice with both options
        // already picked.
        OnboardingDraftRepository(app).save(
            OnboardingDraft(step = "Q2Choice", q1OptionId = q1.id, q2OptionId = q2.id, q2EnteredVia = "FromQ1Choice", updatedAt = 0),
        )
        val activity = open()
        val vm = survey(activity)
        // Forward alone submits the restored answers.
        vm.onAction(OnboardingAction.Forward)
        AnimatedScreen.runUntil { shows("AI 服务授权") }
        // Declining stores no consent and keeps both the survey step and the activity.
        AnimatedScreen.tap("不同意")
        AnimatedScreen.runUntil { shadowOf(Looper.getMainLooper()).isIdle } // back on the still survey
        assertFalse(AIAuthorizationManager.hasAgreed(app))
        assertEquals(OnboardingStep.Q2Choice, vm.state.value.step)
        assertFalse(activity.isFinishing)

        vm.onAction(OnboardingAction.Forward)
        AnimatedScreen.runUntil { shows("AI 服务授权") }
        // Agreeing stores consent and lets the flow hand off with the draft's last options as
        // text.
        AnimatedScreen.tap("同意并继续")
        assertTrue(AIAuthorizationManager.hasAgreed(app))
        val main = handOff(activity)
        assertEquals(q1.title, main.getStringExtra("onboarding_q1_text"))
        assertEquals(q2.text, main.getStringExtra("onboarding_q2_text"))
    }
}
