/*
 * Renders the onboarding loading step: a back button, a title and a subtitle typed out one after
 * the other, a looping illustration, a status line driven by state.loading, a spinner, and the AI
 * authorization dialog. The screen holds no flow logic of its own beyond ordering the two
 * typewriter texts, and it forwards every user or animation event to the caller as an
 * OnboardingAction through onAction. Its only local state is titleTypingDone, which holds the
 * subtitle back until the title has finished. When the subtitle finishes, the screen reports
 * TypewriterDone upward, so the caller can move state.loading on. The dialog appears only when
 * state.showAuthDialog is set, so the code that produces the state decides when it shows.
 */
package com.lorvoro.nook_client.onboarding.newflow.ui.loading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ai.AIAuthorizationDialog
import com.lorvoro.nook_client.onboarding.newflow.LoadingSubState
import com.lorvoro.nook_client.onboarding.newflow.OnboardingAction
import com.lorvoro.nook_client.onboarding.newflow.OnboardingV2UiState
import com.lorvoro.nook_client.onboarding.newflow.ui.common.LoadingSpinner
import com.lorvoro.nook_client.onboarding.newflow.ui.common.TypewriterText
import com.lorvoro.nook_client.ui.components.NookCircleBackButton

// ── 常量 ──────────────────────────────────────────────────────────────────────
private const val LOADING_TITLE = "没关系，\n很多人都会这样。\n我们先不用想太远。"
private const val LOADING_SUBTITLE = "先从你现在的状态开始，\n一步一步来。"

/**
 * These colors are shared by the background and the texts, and the subtitle color is also used for
 * the status line.
 */
private val BG_COLOR       = Color(0xFFF3F3F1)
private val TEXT_TITLE     = Color(0xFF383838)
private val TEXT_SUBTITLE  = Color(0xFF6B6B6B)

// 为 true 时使用 Lottie 动画作为插画
private const val USE_LOTTIE_ILLUSTRATION = true

@Composable
private fun LoadingIllustration(modifier: Modifier = Modifier) {
    // When the flag is false, this composable emits nothing and leaves an empty slot sized by the
    // caller's modifier.
    if (USE_LOTTIE_ILLUSTRATION) {
        val composition by rememberLottieComposition(
            LottieCompositionSpec.RawRes(R.raw.loading_illustration)
        )
        // IterateForever loops the animation for as long as the screen stays in composition, and
        // ContentScale.Fit keeps the whole animation inside the box the caller sizes.
        LottieAnimation(
            composition = composition,
            modifier = modifier,
            contentScale = ContentScale.Fit,
            iterations = LottieConstants.IterateForever,
        )
    }
}

// ── 主屏幕 ───────────────────────────────────────────────────────────────────

@Composable
fun LoadingGroupScreen(
    state: OnboardingV2UiState,
    onAction: (OnboardingAction) -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The title's onDone sets this flag, and the subtitle reads it as its enabled flag, so the
    // subtitle starts typing only after the title finishes. It lives in remember, so it survives
    // recompositions only while this screen stays in composition.
    var titleTypingDone by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BG_COLOR),
        contentAlignment = Alignment.TopStart,
    ) {
        // The column scrolls so that the fixed-size texts, illustration and spinner stay reachable
        // on short screens. The back button inside it sends Back instead of navigating by itself.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部返回按钮
            NookCircleBackButton(
                onClick  = { onAction(OnboardingAction.Back) },
                modifier = Modifier.padding(start = 16.dp, top = 12.dp),
            )

            Spacer(Modifier.height(20.dp))

            // ── 标题（打字机）──────────────────────────────────────
            TypewriterText(
                text         = LOADING_TITLE,
                modifier     = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                charDelayMs  = 80L,
                style        = TextStyle(
                    color      = TEXT_TITLE,
                    fontSize   = 40.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 55.sp,
                ),
                onDone       = { titleTypingDone = true },
            )

            // The subtitle below uses the same 80 ms delay per character and waits for
            // titleTypingDone. When it finishes, it sends TypewriterDone, the only signal here
            // that both texts have been fully typed in order.
            Spacer(Modifier.height(20.dp))

            // ── 副标题（打字机，等标题打完才开始）─────────────────
            TypewriterText(
                text         = LOADING_SUBTITLE,
                modifier     = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                charDelayMs  = 80L,
                style        = TextStyle(
                    color      = TEXT_SUBTITLE,
                    fontSize   = 20.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 28.sp,
                ),
                enabled      = titleTypingDone,
                onDone       = { onAction(OnboardingAction.TypewriterDone) },
            )

            Spacer(Modifier.height(24.dp))

            // ── 插画 ──────────────────────────────────────────────
            Box(
                modifier         = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // widthIn comes before fillMaxWidth(0.9f), so the 90% is taken from the width
                // after it is capped at 372 dp. In a 360 dp row the art is 324 dp wide and about
                // 274 dp tall at ratio 1.18; in a 500 dp row it is 334.8 dp wide.
                LoadingIllustration(
                    Modifier
                        .widthIn(max = 372.dp)
                        .fillMaxWidth(0.9f)
                        .aspectRatio(1.1809524f),
                )
            }

            // The when is exhaustive over the loading sub-states, so any new sub-state must be
            // given a text here. Countdown appends its seconds, so secondsLeft = 5 ends the text
            // with "5s". Typing and waiting for authorization show the same text without a number,
            // and Idle shows no status text.
            Spacer(Modifier.height(24.dp))

            // ── 状态文字（动态）──────────────────────────────────
            val statusText = when (val ls = state.loading) {
                is LoadingSubState.Countdown         -> "梳理思路中..." + "${ls.secondsLeft}s"
                LoadingSubState.TypingInProgress     -> "梳理思路中..."
                LoadingSubState.WaitingAuth          -> "梳理思路中..."
                LoadingSubState.NavigateToChatbot    -> "即将进入..."
                LoadingSubState.Idle                 -> ""
            }
            // The status line is Light, 14 sp text, centered by the TextStyle's textAlign across
            // the padded full width.
            Text(
                text      = statusText,
                modifier  = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                color     = TEXT_SUBTITLE,
                fontSize  = 14.sp,
                fontWeight = FontWeight.Light,
                lineHeight = 14.sp,
                style     = TextStyle(textAlign = TextAlign.Center),
            )

            Spacer(Modifier.height(39.dp))

            // ── 加载动画 ──────────────────────────────────────────
            Box(
                modifier         = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner is shown whatever the value of state.loading, Idle included.
                LoadingSpinner(size = 34.dp)
            }

            // The authorization dialog that follows sits outside the scrolling Column, so it does
            // not scroll with the content. Agree and disagree are only forwarded as AuthAgreed and
            // AuthDenied, and the privacy-policy callback is passed straight through to the
            // caller.
            Spacer(Modifier.height(32.dp))
        }

        // AI 授权弹窗
        AIAuthorizationDialog(
            visible             = state.showAuthDialog,
            onAgree             = { onAction(OnboardingAction.AuthAgreed) },
            onDisagree          = { onAction(OnboardingAction.AuthDenied) },
            onPrivacyPolicyClick = onPrivacyPolicyClick,
        )
    }
}
