/*
 * Renders the onboarding flow by observing the view model's state and showing one full-screen
 * screen per step group, fading between groups. Every child screen sends user actions back through
 * the same onAction function, so the view model alone decides each transition, including system
 * back presses.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2ViewModel
import com.lorvoro.nook_client.onboarding.newflow.StepGroup
import com.lorvoro.nook_client.onboarding.newflow.ui.guide.GuideGroupScreen
import com.lorvoro.nook_client.onboarding.newflow.ui.loading.LoadingGroupScreen
import com.lorvoro.nook_client.onboarding.newflow.ui.survey.SurveyGroupScreen

@Composable
fun OnboardingV2Screen(
    viewModel: OnboardingV2ViewModel,
    onPrivacyPolicyClick: () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below started and
    // resumes with the latest state.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Always enabled, so a system back press is always consumed here and turned into a Back action
    // for the view model to handle.
    BackHandler(enabled = true) {
        viewModel.onAction(OnboardingAction.Back)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF3F3F1))
            .systemBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on the group rather than the step, so only a change of group runs the 320 ms fade;
        // step changes within a group recompose in place.
        Crossfade(
            targetState = state.step.group,
            animationSpec = tween(320),
            label = "onboardingGroup",
        ) { group ->
            when (group) {
                // Guide receives only the current step, while the other screens get the whole
                // state.
                StepGroup.Guide -> GuideGroupScreen(
                    currentStep = state.step,
                    onAction = viewModel::onAction,
                )
                StepGroup.Survey -> SurveyGroupScreen(
                    state = state,
                    onAction = viewModel::onAction,
                )
                StepGroup.Loading -> LoadingGroupScreen(
                    state = state,
                    onAction = viewModel::onAction,
                    onPrivacyPolicyClick = onPrivacyPolicyClick,
                )
                // Done shows an empty full-size box, leaving only the background color visible.
                StepGroup.Done -> Box(modifier = Modifier.fillMaxSize())
            }
        }
    }
}
