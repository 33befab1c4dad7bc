/*
 * Builds the intro block of the chat home list as keyed LazyList items. It adds an optional
 * pull-for-history hint first. Then it shows either a lone decision receipt, or a welcome heading
 * followed by either the opening review card or the suggestion cards; the receipt and review
 * branches exit early. Private composables draw each piece, all sized by multiplying dp/sp values
 * by the LocalScreenScale factor. The review card keeps its own expanded flag, and its CTA reveals
 * markdown content drawn by a classic TextView hosted through AndroidView.
 */
package com.lorvoro.nook_client.chatbot.intro

import android.widget.TextView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.chatbot.LocalScreenScale
import com.lorvoro.nook_client.chatbot.message.AssistantTextMessageCell
import com.lorvoro.nook_client.chatbot.message.MarkdownRenderer
import com.lorvoro.nook_client.chatbot.model.ChatMessage
import com.lorvoro.nook_client.chatbot.model.ReviewCardData
import com.lorvoro.nook_client.chatbot.model.SuggestionCard
import com.lorvoro.nook_client.ui.components.NookSuggestionCardSection
import com.lorvoro.nook_client.ui.components.NookSuggestionCardUi
import com.lorvoro.nook_client.ui.components.rememberSuggestionRefreshGuard
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * 首页介绍区：开场 decision receipt、WelcomeSection、开场 Review 卡片与推荐卡片。
 */
fun LazyListScope.introSection(
    showIntro: Boolean,
    showHistoryHint: Boolean = false,
    showSuggestion: Boolean,
    suggestions: List<SuggestionCard>,
    suggestionsLoading: Boolean = false,
    welcomePrologue: String? = null,
    onSuggestionClick: (SuggestionCard) -> Unit,
    onRefreshSuggestions: () -> Unit = {},
    openingReviewCard: ChatMessage? = null,
    onReviewCardClick: (ChatMessage) -> Unit = {},
    openingDecisionReceipt: ChatMessage? = null
) {
    // The hint ignores showIntro and is added before any other intro item, so it can appear even
    // when every other intro item is hidden.
    if (showHistoryHint) {
        item(key = "intro_history_hint") { PullDownHistoryHint() }
    }

    // 有 decision_receipt 时，插入它作为开场白（替代 WelcomeSection）。
    if (showIntro && openingDecisionReceipt != null) {
        // Each branch uses a fixed item key, so the list can keep item identity and state when
        // these flags change between recompositions. The return below also drops the suggestion
        // items, even when showSuggestion is true.
        item(key = "intro_decision_receipt") {
            AssistantTextMessageCell(openingDecisionReceipt)
        }
        // 有 decision_receipt 时不再展示后续开场内容
        return
    }

    // Reached only when there is no opening receipt, so the welcome heading and the receipt never
    // appear together.
    if (showIntro) {
        item(key = "intro_welcome") {
            WelcomeSection(welcomePrologue)
        }
    }

    // Review Card
    if (showIntro && openingReviewCard != null) {
        // The item is added whenever openingReviewCard is non-null. If that message has no
        // reviewCard, the item stays in the list but draws nothing.
        item(key = "intro_review_card") {
            openingReviewCard.reviewCard?.let { review ->
                ReviewCardSection(
                    data = review,
                    onClick = { onReviewCardClick(openingReviewCard) }
                )
            }
        }
        // Leaving here means suggestions are never shown while an opening review card exists,
        // whatever showSuggestion and suggestions hold.
        return
    }

    // Unlike the branches above, this one does not check showIntro, so suggestions can appear with
    // the intro hidden. An empty list adds nothing, even while suggestionsLoading is true.
    if (showSuggestion && suggestions.isNotEmpty()) {
        // The 20dp gap is its own keyed item rather than padding, so it is added and removed
        // together with the suggestion item. Unlike the other sizes in this file, it is not scaled
        // by the screen factor.
        item(key = "intro_suggestion_gap") { Spacer(Modifier.height(20.dp)) }
        item(key = "intro_suggestion") {
            SuggestionCardSection(
                suggestions = suggestions,
                suggestionsLoading = suggestionsLoading,
                onSuggestionClick = onSuggestionClick,
                onRefreshSuggestions = onRefreshSuggestions
            )
        }
    }
}

/**
 * Draws the hint label centred between two short divider lines, with every dimension multiplied by
 * the screen scale s. For example, with s = 1.2 each line is 64.8dp wide and 0.6dp thick.
 */
@Composable
private fun PullDownHistoryHint(modifier: Modifier = Modifier) {
    val label = stringResource(R.string.chatbot_pull_history_hint)
    val s = LocalScreenScale.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (24 * s).dp, vertical = (16 * s).dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        HorizontalDivider(
            modifier = Modifier.width((54 * s).dp),
            thickness = (0.5f * s).dp,
            color = ColorPalette.neutralD9D9D9
        )
        Text(
            text = label,
            color = ColorPalette.textAuxiliary,
            fontSize = (12 * s).sp
        )
        HorizontalDivider(
            modifier = Modifier.width((54 * s).dp),
            thickness = (0.5f * s).dp,
            color = ColorPalette.neutralD9D9D9
        )
    }
}

@Composable
private fun WelcomeSection(
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {
    val title = stringResource(R.string.chatbot_intro_hi_nook)
    val fallbackSubtitle = stringResource(R.string.chatbot_intro_welcome_sub)
    val s = LocalScreenScale.current
    // Worked example: with s = 1, d = 375 / 414 ≈ 0.906, so space ≈ 9.06dp and the subtitle box is
    // about 21.7dp tall. Font sizes still use s directly.
    val d = 375f * s / 414f // screen scale mapped from a 414-wide layout to 375
    // The same gap is applied above the title and between the title and the subtitle.
    val space = 10 * d
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = space.dp)
            .padding(horizontal = (24 * s).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = ColorPalette.textPrimary,
            fontSize = (29 * s).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = (48 * s).sp
        )
        Spacer(Modifier.height(space.dp))
        // A null subtitle falls back to the string resource. Any non-null value is shown as given,
        // inside a box of fixed height 24 × d dp.
        Text(
            text = subtitle ?: fallbackSubtitle,
            modifier = Modifier.height((24 * d).dp),
            color = ColorPalette.textSecondaryMuted,
            fontSize = (16 * s).sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun SuggestionCardSection(
    suggestions: List<SuggestionCard>,
    suggestionsLoading: Boolean = false,
    onSuggestionClick: (SuggestionCard) -> Unit,
    onRefreshSuggestions: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The guard receives the real refresh callback and a toast callback, along with the current
    // loading flag. Its result, not onRefreshSuggestions itself, is what the refresh action
    // invokes.
    val refreshGuard = rememberSuggestionRefreshGuard(
        loading = suggestionsLoading,
        onStartRefresh = onRefreshSuggestions,
        onShowInProgressToast = {
            ToastUtils.showShort(
                R.string.goal_plan_refresh_request_in_progress
            )
        }
    )

    // Each model card is mapped to the shared UI type, with a null icon turned into an empty
    // string. A click is mapped back by id to the first SuggestionCard with that id, so duplicate
    // ids resolve to the earliest card, and an id with no match calls nothing.
    NookSuggestionCardSection(
        cards = suggestions.map { card ->
            NookSuggestionCardUi(
                id = card.id,
                icon = card.icon.orEmpty(),
                title = card.title,
                subtitle = card.subtitle
            )
        },
        refreshLabel = stringResource(R.string.noki_action_refresh),
        onCardClick = { sharedCard -> suggestions.firstOrNull { it.id == sharedCard.id }?.let(onSuggestionClick) },
        onRefresh = refreshGuard,
        modifier = modifier
    )
}

@Composable
fun ReviewCardSection(
    data: ReviewCardData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // s scales every size in the card, except the fixed 20dp and 8dp shadow elevations and the
    // 4dp/8dp spacings.
    val s = LocalScreenScale.current
    val theme = ColorPalette.theme
    // The flag is remembered without a key, so it survives recomposition even if a different data
    // value arrives in the same position. It resets only when the card leaves composition.
    var expanded by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape((24 * s).dp)

    // The Card's own elevation is 0, so the only shadow is the tinted one from the modifier chain,
    // which is not clipped to the shape.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = (16 * s).dp, vertical = (10 * s).dp)
            .border((1 * s).dp, ColorPalette.borderSlateF1F5F9, shape)
            .shadow(
                elevation = 20.dp,
                shape = shape,
                clip = false,
                ambientColor = ColorPalette.overlayPaleBlue80,
                spotColor = ColorPalette.overlayPaleBlue80
            ),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The outer column separates the stats block, the CTA and the expandable content by 20 × s
        // dp each.
        Column(modifier = Modifier.padding((20 * s).dp), verticalArrangement = Arrangement.spacedBy((20 * s).dp)) {
            Column(verticalArrangement = Arrangement.spacedBy((12 * s).dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(data.title, fontSize = (16 * s).sp, lineHeight = (28 * s).sp, color = ColorPalette.surfaceSlate0F172A)
                        Text(data.subtitle, fontSize = (14 * s).sp, lineHeight = (20 * s).sp, color = ColorPalette.planTimeValue)
                    }
                    Icon(painterResource(R.drawable.ic_chart), null, Modifier.size((18 * s).dp), tint = theme)
                }

                Column(verticalArrangement = Arrangement.spacedBy((12 * s).dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Bottom
                    ) {
                        Text(data.completionLabel, fontSize = (14 * s).sp, lineHeight = (20 * s).sp, color = ColorPalette.textSlate475569)
                        // The percentage truncates rather than rounds: a completionRate of 0.756
                        // becomes 75.6, then 75, and shows as "75%".
                        Text(
                            "${(data.completionRate * 100).toInt()}%",
                            fontSize = (30 * s).sp,
                            lineHeight = (36 * s).sp,
                            color = theme,
                            fontWeight = FontWeight.SemiBold,
                            letterSpacing = (-1.5f * s).sp
                        )
                    }
                    val barHeight = (8 * s).dp
                    // The grey track fills the whole box, and the coloured bar is drawn on top of
                    // it at a width fraction equal to completionRate. For example, 0.4 covers 40%
                    // of the track.
                    Box(modifier = Modifier.fillMaxWidth().height(barHeight)) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(RoundedCornerShape(9999.dp))
                                .background(ColorPalette.neutralE0)
                        )
                        // The shadow is drawn before the clip in the chain, so the glow can extend
                        // past the rounded bar.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(data.completionRate)
                                .height(barHeight)
                                .shadow(
                                    8.dp,
                                    RoundedCornerShape((30 * s).dp),
                                    clip = false,
                                    ambientColor = ColorPalette.theme_alpha66,
                                    spotColor = ColorPalette.theme_alpha66
                                )
                                .clip(RoundedCornerShape((30 * s).dp))
                                .background(theme)
                        )
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An unspecified tint keeps the drawable's own colours instead of
                        // recolouring it with the theme.
                        Icon(
                            painter = painterResource(R.drawable.ic_check),
                            contentDescription = null,
                            modifier = Modifier.size((15 * s).dp),
                            tint = Color.Unspecified
                        )
                        Text(data.summary, fontSize = (14 * s).sp, lineHeight = (24 * s).sp, color = ColorPalette.textSlate334155)
                    }
                }
            }

            // This rounded button is the card's only clickable area; the rest of the card does not
            // react to taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape((34 * s).dp))
                    .border((1 * s).dp, theme, RoundedCornerShape((34 * s).dp))
                    .background(ColorPalette.themeTintBg)
                    .clickable {
                        // onClick runs on every tap, before the toggle. With blank content, the
                        // parent is still notified, but the card never expands and its label never
                        // changes.
                        onClick()
                        if (data.content.isNotBlank()) expanded = !expanded
                    }
                    .padding(horizontal = (24 * s).dp, vertical = (14 * s).dp),
                contentAlignment = Alignment.Center
            ) {
                // While expanded, the button shows collapseLabel; otherwise it shows actionLabel.
                Text(
                    text = if (expanded) data.collapseLabel else data.actionLabel,
                    fontSize = (16 * s).sp,
                    lineHeight = (24 * s).sp,
                    color = theme,
                    fontWeight = FontWeight.Medium
                )
            }

            // 点 CTA 后用 markdown 渲染 ReviewCardData.content 全文。
            AnimatedVisibility(
                visible = expanded && data.content.isNotBlank(),
                enter = expandVertically(),
                exit = shrinkVertically()
            ) {
                // The block is composed only while visible, and Compose removes it after the exit
                // animation. So the TextView is recreated on each expansion, and the factory runs
                // again.
                val ctx = LocalContext.current
                val density = LocalDensity.current.density
                // The renderer from MarkdownRenderer.get is remembered once for this block and
                // reused in both the factory and the update lambdas.
                val markwon = remember {
                    MarkdownRenderer.get(ctx)
                }
                // The factory applies the base text style and the first markdown only when the
                // view is created. The update lambda sets the markdown again on every
                // recomposition, so changes to data.content reach the existing view, but the style
                // does not change while the block stays shown.
                AndroidView(
                    factory = { c ->
                        TextView(c).apply {
                            MarkdownRenderer.applyBaseStyle(
                                this, density, s
                            )
                            markwon.setMarkdown(this, data.content)
                        }
                    },
                    update = { tv -> markwon.setMarkdown(tv, data.content) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
