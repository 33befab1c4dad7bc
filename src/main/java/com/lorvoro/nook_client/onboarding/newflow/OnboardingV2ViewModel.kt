/*
 * Drives a multi-step onboarding flow: three guide pages, two survey questions that each have a
 * choice mode and a free-text mode, a loading hold, and a final Done step. User actions arrive in
 * onAction. Some only edit answers in the single state flow; others go through handleForward or
 * handleBack to transitionTo, the one place that changes the step and saves the draft.
 * transitionTo also starts or cancels the loading hold, which runs from typing to an optional AI
 * consent dialog to a three-second countdown. When the countdown ends, onFinishedToChatbot marks
 * onboarding complete, clears the draft and emits a navigation effect. Answer and step changes are
 * written through the draft repository, so restoreDraft can resume an interrupted flow when the
 * view model is built.
 */
package com.lorvoro.nook_client.onboarding.newflow

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.ai.AIAuthorizationManager
import com.lorvoro.nook_client.baselib.tracking.Tracker
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingAnswerComposer
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraft
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the onboarding flow state and all step transitions.
 *
 * Rendering is driven by [state], user intent enters through [onAction], and
 * one-time navigation is surfaced via the [effects] channel.
 */
class OnboardingV2ViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stores the draft between sessions; it is read once in restoreDraft and written on answer and
     * step changes.
     */
    private val repo = OnboardingDraftRepository(application)

    /**
     * Single source of UI truth; every change goes through update, so each edit applies to the
     * latest value.
     */
    private val _state = MutableStateFlow(OnboardingV2UiState())
    val state: StateFlow<OnboardingV2UiState> = _state.asStateFlow()

    /**
     * Replay is zero, so an effect emitted while nothing collects is not kept; with collectors
     * present, up to eight pending effects are buffered before emit has to wait.
     */
    private val _effects = MutableSharedFlow<OnboardingEffect>(extraBufferCapacity = 8)
    val effects: SharedFlow<OnboardingEffect> = _effects.asSharedFlow()

    /**
     * Kept so that cancelLoading and a repeated startCountdown can stop the running countdown; it
     * is null before any countdown and after a cancel.
     */
    private var countdownJob: Job? = null

    init {
        // Runs synchronously before the config refresh is launched, so restored answers are
        // already in state when construction finishes.
        restoreDraft()
        // Pull the latest questions from the backend in the background.
        viewModelScope.launch(Dispatchers.IO) {
            // Nothing here waits for this call; the question config is read later through load
            // when answers are composed.
            OnboardingSurveyConfigLoader.refreshFromServer(application.applicationContext)
        }
    }

    private fun restoreDraft() {
        val draft = repo.load()
        // No saved draft, so the default state is kept and only the restoring flag is cleared.
        if (draft == null) {
            _state.update { it.copy(isRestoring = false) }
            return
        }
        // If fromStorage gives null for the stored name, the flow restarts at the first guide
        // page.
        var step = OnboardingStep.fromStorage(draft.step) ?: OnboardingStep.Guide1
        // Loading is transient and never restored; resume just before it. Done is terminal.
        if (step == OnboardingStep.Loading) step = OnboardingStep.Q2Choice
        if (step == OnboardingStep.Done) step = OnboardingStep.Guide1
        _state.update {
            it.copy(
                step = step,
                q1UsesFreeInput = draft.q1UsesFreeInput,
                q1OptionId = draft.q1OptionId,
                q1FreeText = draft.q1FreeText,
                q2UsesFreeInput = draft.q2UsesFreeInput,
                q2OptionId = draft.q2OptionId,
                q2FreeText = draft.q2FreeText,
                q2EnteredVia = Q2EnteredVia.fromStorage(draft.q2EnteredVia),
                isRestoring = false,
            )
        }
    }

    /** Single entry point for all user intent. */
    fun onAction(action: OnboardingAction) {
        when (action) {
            is OnboardingAction.GuidePagerSettled -> {
                // Only pager indexes 0 to 2 map to guide steps; any other index returns without
                // changing state.
                val target = when (action.index) {
                    0 -> OnboardingStep.Guide1
                    1 -> OnboardingStep.Guide2
                    2 -> OnboardingStep.Guide3
                    else -> return
                }
                // Skipping an unchanged step avoids a redundant save when the pager settles on the
                // page already shown.
                if (_state.value.step != target) transitionTo(target)
            }
            // Skip and the third guide's call to action both go straight to Q1 in choice mode as a
            // forward move, so no answers are cleared.
            OnboardingAction.Skip -> transitionTo(OnboardingStep.Q1Choice)
            OnboardingAction.GuideStep3Cta -> transitionTo(OnboardingStep.Q1Choice)
            OnboardingAction.Forward -> handleForward()
            OnboardingAction.Back -> handleBack()
            is OnboardingAction.SelectQ1 -> _state.update { it.copy(q1OptionId = action.optionId).also(::persist) }
            is OnboardingAction.UpdateQ1Free -> _state.update { it.copy(q1FreeText = action.text).also(::persist) }
            // The current step picks the direction: from Q1Choice it goes to Q1Free, and from any
            // other step it goes to Q1Choice. The step and the mode flag change together, then the
            // result is saved.
            OnboardingAction.ToggleQ1Mode -> {
                val toFree = _state.value.step == OnboardingStep.Q1Choice
                _state.update {
                    it.copy(
                        step = if (toFree) OnboardingStep.Q1Free else OnboardingStep.Q1Choice,
                        q1UsesFreeInput = toFree,
                    )
                }
                persist(_state.value)
            }
            is OnboardingAction.SelectQ2 -> _state.update { it.copy(q2OptionId = action.optionId).also(::persist) }
            is OnboardingAction.UpdateQ2Free -> _state.update { it.copy(q2FreeText = action.text).also(::persist) }
            OnboardingAction.ToggleQ2Mode -> {
                // Disabled when Q1 was answered with free input.
                val s = _state.value
                // When Q1 used free input, this action changes nothing. Otherwise it flips between
                // Q2Choice and Q2Free, keeping q2UsesFreeInput equal to whether the new step is
                // Q2Free.
                if (!s.q1UsesFreeInput) {
                    val next = if (s.step == OnboardingStep.Q2Choice) OnboardingStep.Q2Free
                    else OnboardingStep.Q2Choice
                    _state.update {
                        it.copy(step = next, q2UsesFreeInput = next == OnboardingStep.Q2Free)
                    }
                    persist(_state.value)
                }
            }
            OnboardingAction.TypewriterDone -> onTypewriterDone()
            OnboardingAction.AuthAgreed -> onAuthAgreed()
            OnboardingAction.AuthDenied -> onAuthDenied()
            // Both actions are accepted but ignored; the countdown coroutine updates the loading
            // sub-state itself.
            OnboardingAction.CountdownTick, OnboardingAction.CountdownFinished -> Unit // driven internally
        }
    }

    // ---- Forward / Back -------------------------------------------------------

    private fun handleForward() {
        // Guide steps always advance; the answer check applies only to steps whose group is
        // Survey.
        val s = _state.value
        // Survey steps require a valid answer before advancing.
        if (s.step.group == StepGroup.Survey && !s.hasValidAnswer) return
        // The mode flags and q2EnteredVia are set before transitionTo, so the saved draft records
        // how Q2 was entered, which handleBack reads on Q2Free.
        val next: OnboardingStep = when (s.step) {
            OnboardingStep.Guide1 -> OnboardingStep.Guide2
            OnboardingStep.Guide2 -> OnboardingStep.Guide3
            OnboardingStep.Guide3 -> OnboardingStep.Q1Choice
            OnboardingStep.Q1Choice -> {
                // Q2 is entered from Q1's choice mode and starts in choice mode.
                _state.update { it.copy(q2UsesFreeInput = false, q2EnteredVia = Q2EnteredVia.FromQ1Choice) }
                OnboardingStep.Q2Choice
            }
            OnboardingStep.Q1Free -> {
                // Free input on Q1 carries over to Q2, which starts in free mode.
                _state.update {
                    it.copy(
                        q1UsesFreeInput = true,
                        q2UsesFreeInput = true,
                        q2EnteredVia = Q2EnteredVia.FromQ1Free,
                    )
                }
                OnboardingStep.Q2Free
            }
            // Answering Q2 moves on to the loading page.
            OnboardingStep.Q2Choice, OnboardingStep.Q2Free -> {
                // Tracked while the step is still Q2, so the answers are captured before the
                // loading hold starts.
                trackOnboardingFinishClick()
                OnboardingStep.Loading
            }
            // Forward does nothing during the loading hold or after finishing.
            OnboardingStep.Loading, OnboardingStep.Done -> return
        }
        transitionTo(next)
    }

    private fun handleBack() {
        val s = _state.value
        val prev: OnboardingStep = when (s.step) {
            OnboardingStep.Guide2 -> OnboardingStep.Guide1
            OnboardingStep.Guide3 -> OnboardingStep.Guide2
            // Back on the very first page finishes the flow.
            OnboardingStep.Guide1 -> {
                // Emitted from a coroutine because emit suspends; the step and the draft are left
                // untouched.
                viewModelScope.launch { _effects.emit(OnboardingEffect.Finish) }
                return
            }
            OnboardingStep.Q1Choice -> OnboardingStep.Guide1
            // Leave free mode.
            OnboardingStep.Q1Free -> {
                _state.update { it.copy(q1UsesFreeInput = false) }
                OnboardingStep.Q1Choice
            }
            OnboardingStep.Q2Choice -> OnboardingStep.Q1Choice
            // Example: going forward from Q1Free to Q2Free sets FromQ1Free, so back lands on
            // Q1Free. If Q2Free was reached by toggling from Q2Choice, q2EnteredVia is still
            // FromQ1Choice, so back turns free mode off and returns to Q2Choice.
            OnboardingStep.Q2Free -> {
                // Q2 entered from Q1's free mode returns to Q1 free mode.
                if (s.q2EnteredVia == Q2EnteredVia.FromQ1Free) OnboardingStep.Q1Free
                else {
                    _state.update { it.copy(q2UsesFreeInput = false) }
                    OnboardingStep.Q2Choice
                }
            }
            // Back during the loading hold cancels the typing / auth / countdown and
            // returns to Q2 Choice.
            OnboardingStep.Loading -> {
                cancelLoading()
                OnboardingStep.Q2Choice
            }
            // Terminal state: back must not navigate anywhere.
            OnboardingStep.Done -> return
        }
        // goingBack makes transitionTo clear answers from the target step onward instead of saving
        // the state as it is.
        transitionTo(prev, goingBack = true)
    }

    // ---- Transitions ----------------------------------------------------------

    private fun transitionTo(next: OnboardingStep, goingBack: Boolean = false) {
        val previous = _state.value.step
        // The step is written first so that currentDraft below captures the new step when answers
        // are cleared.
        _state.update { it.copy(step = next) }
        if (goingBack) {
            // Clear the answers for any step at-or-after `next`.
            val current = currentDraft()
            // The repository decides which answers belong to `next` or later steps. The state then
            // takes every answer field from the returned draft, while the step stays as set above.
            val cleared = repo.clearFromStep(next, current)
            _state.update {
                it.copy(
                    q1UsesFreeInput = cleared.q1UsesFreeInput,
                    q1OptionId = cleared.q1OptionId,
                    q1FreeText = cleared.q1FreeText,
                    q2UsesFreeInput = cleared.q2UsesFreeInput,
                    q2OptionId = cleared.q2OptionId,
                    q2FreeText = cleared.q2FreeText,
                    q2EnteredVia = Q2EnteredVia.fromStorage(cleared.q2EnteredVia),
                )
            }
            // The cleared draft, not the state from before clearing, is what gets saved.
            repo.save(cleared)
        } else {
            persist(_state.value)
        }
        // Entering Loading starts the local typewriter; leaving it cancels.
        if (next == OnboardingStep.Loading) startLoadingFlow()
        // Any exit from Loading, forward or back, stops the countdown and hides the consent
        // dialog.
        if (previous == OnboardingStep.Loading && next != OnboardingStep.Loading) cancelLoading()
    }

    // ---- Loading hold (typewriter -> auth -> countdown) -----------------------

    private fun startLoadingFlow() {
        // Resets any earlier countdown first, so entering Loading always begins in the typing
        // sub-state with the dialog hidden.
        cancelLoading()
        _state.update {
            it.copy(loading = LoadingSubState.TypingInProgress, showAuthDialog = false)
        }
    }

    private fun onTypewriterDone() {
        // typewriter -> auth -> countdown: without a stored AI consent the dialog asks first.
        if (!AIAuthorizationManager.hasAgreed(getApplication<Application>())) {
            _state.update { it.copy(loading = LoadingSubState.WaitingAuth, showAuthDialog = true) }
            return
        }
        startCountdown()
    }

    private fun onAuthAgreed() {
        // Consent is stored before the countdown starts, so a later pass through Loading skips the
        // dialog.
        AIAuthorizationManager.setAgreed(getApplication<Application>())
        _state.update { it.copy(showAuthDialog = false) }
        startCountdown()
    }

    /**
     * Denial stops the hold and moves to Q2Choice as a forward transition, so the answers are kept
     * and saved rather than cleared.
     */
    private fun onAuthDenied() {
        cancelLoading()
        _state.update {
            it.copy(loading = LoadingSubState.Idle, showAuthDialog = false)
        }
        // After denial, go back to Q2 so user can choose again
        transitionTo(OnboardingStep.Q2Choice)
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            // Shows Countdown(3), Countdown(2) and Countdown(1) for one second each, so navigation
            // comes about three seconds after the start. Cancelling the job during a delay stops
            // it before the finish step.
            for (i in 3 downTo 1) {
                _state.update {
                    it.copy(loading = LoadingSubState.Countdown(i))
                }
                delay(1000L)
            }
            _state.update { it.copy(loading = LoadingSubState.NavigateToChatbot) }
            // Runs inside the countdown coroutine, so it is never reached once the job has been
            // cancelled.
            onFinishedToChatbot()
        }
    }

    private fun cancelLoading() {
        countdownJob?.cancel()
        countdownJob = null
        _state.update {
            it.copy(loading = LoadingSubState.Idle, showAuthDialog = false)
        }
    }

    private fun trackOnboardingFinishClick() {
        val context = getApplication<Application>()
        val draft = currentDraft()
        val config = OnboardingSurveyConfigLoader.load(context)
        // Empty composed texts are dropped before joining. For example, Q1 "A" with an empty Q2
        // gives "A", and answers "A" and "B" give "A,B".
        val payload =
            listOf(
                OnboardingAnswerComposer.composeQ1Text(draft, config),
                OnboardingAnswerComposer.composeQ2Text(draft, config),
            )
                .filter { it.isNotEmpty() }
                .joinToString(",")

        Tracker.trackWithThirdPartyVendors(
            "onboarding_finish_click",
            mapOf("pain_point" to payload),
        )
    }

    // ---- Finish ---------------------------------------------------------------

    /**
     * Compose the answers from the draft, mark onboarding complete, clear the persisted
     * draft, then emit the effect that navigates to the chatbot. Called once the countdown
     * reaches the "navigate to chatbot" state.
     */
    private fun onFinishedToChatbot() {
        val context = getApplication<Application>()
        // The draft is taken from state before repo.clear below, so the composed answers come from
        // the final in-memory values.
        val draft = currentDraft()
        val config = com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader.load(context)

        val composedQ1 = com.lorvoro.nook_client.onboarding.newflow.data.OnboardingAnswerComposer.composeQ1Text(draft, config)
        val composedQ2 = com.lorvoro.nook_client.onboarding.newflow.data.OnboardingAnswerComposer.composeQ2Text(draft, config)

        // Finish: mark THIS user's onboarding complete, then wipe the draft.
        com.lorvoro.nook_client.onboarding.newflow.data.OnboardingDraftRepository.setCompleted(
            context,
            com.lorvoro.nook_client.login.session.UserSessionManager.getUserId(context),
        )
        // With the draft cleared, a later restoreDraft finds nothing to resume.
        repo.clear()

        // Terminal state — back navigation does nothing from here.
        _state.update { it.copy(step = OnboardingStep.Done) }

        // The step becomes Done before the effect is emitted, so handleBack and handleForward
        // ignore input while navigation is pending.
        viewModelScope.launch {
            _effects.emit(OnboardingEffect.NavigateToChatbot(composedQ1, composedQ2))
        }
    }

    // ---- Persistence ----------------------------------------------------------

    private fun currentDraft(): OnboardingDraft {
        val s = _state.value
        // The two trailing positional arguments are the current time in milliseconds and the
        // constant 1, the same as in persist.
        return OnboardingDraft(
            step = s.step.name,
            q1UsesFreeInput = s.q1UsesFreeInput,
            q1OptionId = s.q1OptionId,
            q1FreeText = s.q1FreeText,
            q2UsesFreeInput = s.q2UsesFreeInput,
            q2OptionId = s.q2OptionId,
            q2FreeText = s.q2FreeText,
            q2EnteredVia = s.q2EnteredVia.name,
            System.currentTimeMillis(),
            1,
        )
    }

    /**
     * Takes the state as a parameter so the `also(::persist)` calls in onAction can save the newly
     * copied value; it builds the same fields as currentDraft.
     */
    private fun persist(state: OnboardingV2UiState) {
        repo.save(
            OnboardingDraft(
                step = state.step.name,
                q1UsesFreeInput = state.q1UsesFreeInput,
                q1OptionId = state.q1OptionId,
                q1FreeText = state.q1FreeText,
                q2UsesFreeInput = state.q2UsesFreeInput,
                q2OptionId = state.q2OptionId,
                q2FreeText = state.q2FreeText,
                q2EnteredVia = state.q2EnteredVia.name,
                System.currentTimeMillis(),
                1,
            ),
        )
    }
}
