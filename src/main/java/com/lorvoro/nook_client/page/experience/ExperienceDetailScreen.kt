package com.lorvoro.nook_client.page.experience

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.IllustrationEmptyState
import com.lorvoro.nook_client.ui.components.IllustrationEmptyStateType
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette

/**
 * Experience (career-decision case) detail. A loading spinner shows until content or an error
 * arrives; the error state offers a retry. The content is a single scrolling column of cards.
 */
@Composable
fun ExperienceDetailScreen(
    state: ExperienceDetailScreenState,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    val content = state.content
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = 16.dp)
        ) {
            NookCircleBackButton(
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
            )
            Text(
                text = content?.pageTitle ?: stringResource(R.string.experience_detail_title),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = 48.dp),
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            when {
                content != null -> ExperienceDetailContent(content)
                state.loadError -> {
                    IllustrationEmptyState(
                        type = IllustrationEmptyStateType.ServerError,
                        modifier = Modifier.align(Alignment.Center),
                        onButtonClick = onRetry,
                    )
                }
                else -> {
                    // Idle and loading both show the spinner: load starts right after the first
                    // composition.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ColorPalette.theme,
                    )
                }
            }
        }
    }
}

@Composable
private fun ExperienceDetailContent(content: ExperienceDetailUiState) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProfileCard(content.profile)
        LabeledSectionCard(content.externalPressure)
        TimelineCard(content.timeline)
        LabeledSectionCard(content.finalChoice)
        LabeledSectionCard(content.coreConsideration)
        ActionsCard(content.actions)
        ResultCard(content.result)
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun SectionCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp),
    ) {
        content()
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = ColorPalette.textPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun BodyText(text: String, color: Color = ColorPalette.textPrimary_alpha60) {
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        lineHeight = 22.sp,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProfileCard(profile: ExperienceProfileUiState) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The avatar shows one character on a circle tinted by gender.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (profile.isMale) ColorPalette.primaryBlue else ColorPalette.theme),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = profile.avatarText,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                text = "${profile.ageDisplay}岁 · ${if (profile.isMale) "男" else "女"}",
                color = ColorPalette.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(12.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            profile.tags.forEach { tag ->
                Text(
                    text = tag,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(ColorPalette.surfaceGrayF5F5F5)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = ColorPalette.textPrimary,
                    fontSize = 12.sp,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        BodyText(profile.summary)
    }
}

@Composable
private fun LabeledSectionCard(section: LabeledSectionUiState) {
    SectionCard {
        SectionTitle(section.title)
        BodyText(section.content)
    }
}

@Composable
private fun TimelineCard(timeline: ExperienceTimelineUiState) {
    SectionCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = timeline.decisionTime,
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = timeline.stage,
                color = ColorPalette.textPrimary_alpha60,
                fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(12.dp))
        timeline.steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.Top) {
                Box(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(if (step.isHighlight) ColorPalette.theme else ColorPalette.iconInactive),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = step.text,
                    color = if (step.isHighlight) ColorPalette.theme else ColorPalette.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = if (step.isHighlight) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 20.sp,
                )
            }
            if (index < timeline.steps.lastIndex) {
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun ActionsCard(actions: ExperienceActionsUiState) {
    SectionCard {
        SectionTitle("具体行动")
        actions.steps.forEachIndexed { index, step ->
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = "${index + 1}.",
                    color = ColorPalette.textPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 22.sp,
                )
                Spacer(Modifier.width(6.dp))
                BodyText(step)
            }
            if (index < actions.steps.lastIndex) {
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun ResultCard(result: ExperienceResultUiState) {
    SectionCard {
        SectionTitle("决策结果")
        BodyText(result.elapsed, ColorPalette.textPrimary)
        Spacer(Modifier.height(8.dp))
        BodyText(result.currentStatus)
        Spacer(Modifier.height(8.dp))
        BodyText(result.retrospective)
    }
}
