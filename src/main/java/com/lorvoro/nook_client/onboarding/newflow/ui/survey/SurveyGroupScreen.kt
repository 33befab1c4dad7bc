/*
 * Renders the two-question onboarding survey from an OnboardingV2UiState, taking titles, options
 * and placeholders from a loaded config and sending user actions back through onAction. The
 * current step decides which question is shown and whether free mode applies. An outer
 * AnimatedContent slides between questions, and an inner one slides between the choice list and
 * free text input of the current question. Back and Forward go through a local dispatch that hides
 * an open keyboard and waits 280 ms, the same length as the slides built by horizontalSlide.
 * Question 2 takes its texts from a variant picked by the question 1 option, or from fallback
 * texts when no variant applies.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.survey

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingStep
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2UiState
import com.lorvoro.nook_client.onboarding.newflow.data.OnboardingSurveyConfigLoader
import com.lorvoro.nook_client.onboarding.newflow.ui.common.noRippleClickable
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val BG_COLOR = Color(0xFFF3F3F1)
private val TEXT_TITLE = Color(0xFF383838)
private val TEXT_SUBTITLE = Color(0xFF6B6B6B)

/**
 * The opt-in is needed because WindowInsets.isImeVisible is part of the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SurveyGroupScreen(
    state: OnboardingV2UiState,
    onAction: (OnboardingAction) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // remember has no keys, so the config is loaded once while this composable stays in
    // composition and is not reloaded on recomposition.
    val config = remember { OnboardingSurveyConfigLoader.load(context) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    // dispatch captures this value, so it acts on the keyboard state seen by the latest
    // recomposition.
    val imeVisible = WindowInsets.isImeVisible
    // While the keyboard is open, hide it first and let it slide away before acting
    fun dispatch(action: OnboardingAction) { if (imeVisible) { keyboardController?.hide(); scope.launch { delay(280); onAction(action) } } else onAction(action) }

    // Only Q1Choice and Q1Free count as question 1; every other step is treated as question 2.
    val isFirstQuestion = state.step == OnboardingStep.Q1Choice || state.step == OnboardingStep.Q1Free
    val stepNumber = if (isFirstQuestion) 1 else 2
    // freeMode only controls the decorative image; the mode used for each question's content comes
    // from q1UsesFreeInput and q2UsesFreeInput instead.
    val freeMode = when (state.step) { OnboardingStep.Q1Free -> true; OnboardingStep.Q2Free -> true; else -> false }
    // variant is null when question 1 used free input, when no option is selected, or when the map
    // has no entry for the id; question 2 then uses fallback texts and shows no entry link.
    val variant = if (!state.q1UsesFreeInput) state.q1OptionId?.let { config.survey2.variants[it] } else null

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(BG_COLOR)) {
        val screenHeight = maxHeight
        // Screen width minus 16dp on each side, capped at 480dp: a 360dp screen gives 328dp, and a
        // 600dp screen gives 480dp.
        val contentWidth = (maxWidth - 32.dp).coerceAtMost(480.dp)

        // Decorative image (behind content, pinned to bottom)
        if (isFirstQuestion && !freeMode) {
            // From bottom center the image moves right by contentWidth/2 − 114dp, so its right
            // edge (half of 220dp past its center) always lands 4dp inside the content's right
            // edge; zIndex 0 keeps it under the content column.
            Image(
                painter = painterResource(R.drawable.btn_continue_decor),
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomCenter).offset((contentWidth / 2) - 114.dp, (-32).dp).size(220.dp, 189.dp).zIndex(0f)
            )
        }

        // Main content
        Column(modifier = Modifier.fillMaxSize().zIndex(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Back goes through dispatch, so an open keyboard is closed before the step changes.
            SurveyTopBar("$stepNumber/2", onBack = { dispatch(OnboardingAction.Back) })

            // Keyed on stepNumber alone, so switching between choice and free mode on one question
            // does not run this transition; moving from 1 to 2 slides forward.
            AnimatedContent(
                targetState = stepNumber,
                modifier = Modifier.weight(1f),
                transitionSpec = { horizontalSlide(targetState > initialState) },
                label = "questionSwitch"
            ) { questionStep ->
                val mode = if (questionStep == 1) state.q1UsesFreeInput else state.q2UsesFreeInput
                // Without a variant, question 2 always shows freeFallbackTitle, even in choice
                // mode; with one, the title follows the mode.
                val title = if (questionStep == 1) config.survey1.title
                    else if (variant != null) if (mode) variant.titleFree else variant.titleChoice
                    else config.survey2.freeFallbackTitle

                Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Spacer(Modifier.height(20.dp))
                    Text(text = title, modifier = Modifier.padding(horizontal = 24.dp), color = TEXT_TITLE, fontSize = 39.sp, fontWeight = FontWeight.Normal, lineHeight = 54.sp)
                    Spacer(Modifier.height(20.dp))

                    // Entering free mode slides forward and returning to choices slides back,
                    // because the boolean is passed directly as the direction.
                    AnimatedContent(
                        targetState = mode,
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        transitionSpec = { horizontalSlide(targetState) },
                        label = "modeSwitch"
                    ) { free ->
                        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            if (free) {
                                val freeText = if (questionStep == 1) state.q1FreeText else state.q2FreeText
                                // The variant's placeholder may be null, in which case the survey
                                // 2 fallback placeholder is used.
                                val placeholder = if (questionStep == 1) config.survey1.freeInputPlaceholder
                                    else if (variant != null) (variant.freeInputPlaceholder ?: config.survey2.freeFallbackPlaceholder)
                                    else config.survey2.freeFallbackPlaceholder
                                // Text edits call onAction directly rather than dispatch, so
                                // typing never hides the keyboard or waits.
                                FreeInputBody(freeText, placeholder, { value ->
                                    if (questionStep == 1) onAction(OnboardingAction.UpdateQ1Free(value)) else onAction(OnboardingAction.UpdateQ2Free(value))
                                }, screenHeight)
                            } else {
                                // ChoiceBody receives both the survey 1 options and the variant
                                // along with the question number.
                                ChoiceBody(questionStep, state, variant, config.survey1.options, onAction)
                            }

                            // The mode-switch link appears only in choice mode: question 1 always
                            // has one, and question 2 has one only when a variant exists.
                            val entryText = when {
                                questionStep == 1 && !free -> config.survey1.freeInputEntry
                                questionStep == 2 && !free && variant != null -> variant.freeInputEntry
                                else -> null
                            }
                            if (entryText != null) {
                                Spacer(Modifier.height(24.dp))
                                // The toggle calls onAction directly, with no keyboard delay.
                                Row(
                                    modifier = Modifier.fillMaxWidth().noRippleClickable { if (questionStep == 1) onAction(OnboardingAction.ToggleQ1Mode) else onAction(OnboardingAction.ToggleQ2Mode) },
                                    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(text = entryText, color = TEXT_SUBTITLE, fontSize = 13.sp, fontWeight = FontWeight.Light)
                                    Spacer(Modifier.width(8.dp))
                                    Image(painter = painterResource(R.drawable.icon_arrow_right_gray), contentDescription = null, modifier = Modifier.size(12.dp))
                                }
                                // With the link the gap below is 24dp; without it a 50dp spacer
                                // keeps room at the bottom.
                                Spacer(Modifier.height(24.dp))
                            } else { Spacer(Modifier.height(50.dp)) }
                        }
                    }
                }
            }

            // Bottom button, kept above the IME
            Box(modifier = Modifier.imePadding(), contentAlignment = Alignment.TopStart) {
                // The label depends on the question; the button is enabled only while
                // state.hasValidAnswer holds, and Forward goes through dispatch.
                SurveyBottomButton(if (isFirstQuestion) "继续" else "帮我理清思路", state.hasValidAnswer, { dispatch(OnboardingAction.Forward) })
            }
        }
    }
}

@Composable
private fun SurveyTopBar(pageIndicator: String, onBack: () -> Unit) {
    // SpaceBetween pushes the back button to the left edge and the page indicator to the right.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        NookCircleBackButton(onBack, Modifier.padding(start = 16.dp))
        Text(text = pageIndicator, modifier = Modifier.padding(end = 24.dp), color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Normal)
    }
}

@Composable
private fun SurveyBottomButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 20.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = Modifier.fillMaxWidth().widthIn(max = 480.dp).height(54.dp).background(Color.Black, RoundedCornerShape(27.dp)).noRippleClickable(enabled, { onClick() }),
            contentAlignment = Alignment.Center
        ) {
            // When disabled, the label is dimmed to 60% alpha.
            Text(text = text, color = if (!enabled) Color.White.copy(alpha = 0.6f) else Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
        }
    }
}

private fun horizontalSlide(forward: Boolean): ContentTransform {
    // When forward, new content enters from the right (offset +width) while old content leaves to
    // the left; backward mirrors both.
    val direction = if (forward) 1 else -1
    // Each slide and fade lasts 280 ms, the same as the keyboard delay in dispatch.
    return slideInHorizontally(animationSpec = tween(280)) { it * direction } + fadeIn(animationSpec = tween(280)) togetherWith slideOutHorizontally(animationSpec = tween(280)) { -it * direction } + fadeOut(animationSpec = tween(280))
}
