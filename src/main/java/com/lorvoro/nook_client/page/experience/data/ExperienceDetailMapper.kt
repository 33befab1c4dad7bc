/*
 * Converts a CareerDirectionCaseDto into the full detail-screen state, replacing every null or
 * blank value with the "—" placeholder so each section always has displayable text. The metadata,
 * profile, situation, logic and result parts may each be null and are read with safe calls. The
 * timeline step list is built in a fixed order from situation options, the final choice and a
 * result line. Two private helpers format the decision time and compose the result line.
 */
package com.lorvoro.nook_client.page.experience.data

import com.lorvoro.nook_client.page.experience.ExperienceActionsUiState
import com.lorvoro.nook_client.page.experience.ExperienceDetailUiState
import com.lorvoro.nook_client.page.experience.ExperienceProfileUiState
import com.lorvoro.nook_client.page.experience.ExperienceResultUiState
import com.lorvoro.nook_client.page.experience.ExperienceTimelineStepUiState
import com.lorvoro.nook_client.page.experience.ExperienceTimelineUiState
import com.lorvoro.nook_client.page.experience.LabeledSectionUiState

fun CareerDirectionCaseDto.toExperienceDetailUiState(): ExperienceDetailUiState {
    val cd = metadata
    val profile = profile
    val situation = situation
    val logic = logic
    val result = result

    // The avatar is the first character of the trimmed title; a null or blank title gives "—".
    val avatarChar = cd?.title?.trim()?.firstOrNull()?.toString() ?: "—"
    // A null age becomes "—"; any present number, including 0, is shown as is.
    val ageText = profile?.currentAge?.toString().orEmpty().ifBlank { "—" }
    // Only a trimmed gender equal to "女" yields false; null, blank or any other value counts as
    // male.
    val isBoy = (profile?.gender?.trim() ?: "") != "女"

    // Tags come in order school, education, then non-blank params; an empty result later becomes a
    // single "—" tag.
    val tags = buildList {
        profile?.school?.takeIf { it.isNotBlank() }?.let { add(it) }
        profile?.educational?.takeIf { it.isNotBlank() }?.let { add(it) }
        addAll(profile?.params.orEmpty().filter { it.isNotBlank() })
    }

    // Takes the first non-blank of summary, family background and scene, else "—".
    val bio = cd?.summary?.takeIf { it.isNotBlank() }
        ?: profile?.familyBackground?.takeIf { it.isNotBlank() }
        ?: scene?.takeIf { it.isNotBlank() }
        ?: "—"

    val profileSection = ExperienceProfileUiState(
        avatarText = avatarChar,
        ageDisplay = ageText,
        isMale = isBoy,
        tags = tags.ifEmpty { listOf("—") },
        summary = bio
    )

    val externalPressure = LabeledSectionUiState(
        title = "外部压力",
        content = situation?.externalPressure?.takeIf { it.isNotBlank() } ?: "—"
    )

    val options = situation?.options?.filter { it.isNotBlank() }.orEmpty()
    val finalChoice = logic?.finalChoice?.trim().orEmpty()
    // Each step is added only when its text is non-blank, e.g. options ["A","B"] give "纠结: A vs
    // B", and only the final-choice step is highlighted.
    val timelineSteps = buildList {
        if (options.isNotEmpty()) {
            add(
                ExperienceTimelineStepUiState(
                    text = "纠结: ${options.joinToString(" vs ")}",
                    isHighlight = false
                )
            )
        }
        if (finalChoice.isNotBlank()) {
            add(
                ExperienceTimelineStepUiState(
                    text = "最终选择: $finalChoice",
                    isHighlight = true
                )
            )
        }
        val resultLine = buildResultTimelineLine(result)
        if (resultLine.isNotBlank()) {
            add(
                ExperienceTimelineStepUiState(
                    text = resultLine,
                    isHighlight = false
                )
            )
        }
    }
    val timelineSection = ExperienceTimelineUiState(
        decisionTime = formatDecisionTime(situation?.decisionTime),
        stage = situation?.stage?.takeIf { it.isNotBlank() } ?: "—",
        steps = timelineSteps.ifEmpty {
            listOf(
                ExperienceTimelineStepUiState(
                    text = "—",
                    isHighlight = false
                )
            )
        }
    )

    val finalChoiceSection = LabeledSectionUiState(
        title = "最终选择",
        content = finalChoice.ifBlank { "—" }
    )
    val coreConsiderationSection = LabeledSectionUiState(
        title = "核心考量",
        content = logic?.coreConsideration?.takeIf { it.isNotBlank() } ?: "—"
    )
    val actionsSection = ExperienceActionsUiState(
        steps = actions.orEmpty().filter { it.isNotBlank() }.ifEmpty { listOf("—") }
    )
    // Labels stay even when values are missing, e.g. a blank timeSince gives "距今: —".
    val resultSection = ExperienceResultUiState(
        elapsed = result?.timeSince?.takeIf { it.isNotBlank() }?.let { "距今: $it" } ?: "距今: —",
        currentStatus = result?.currentStatus?.takeIf { it.isNotBlank() }?.let { "现状: $it" } ?: "现状: —",
        retrospective = result?.review?.takeIf { it.isNotBlank() }?.let { "复盘与建议: $it" }
            ?: "复盘与建议: —"
    )

    return ExperienceDetailUiState(
        profile = profileSection,
        externalPressure = externalPressure,
        timeline = timelineSection,
        finalChoice = finalChoiceSection,
        coreConsideration = coreConsiderationSection,
        actions = actionsSection,
        result = resultSection
    )
}

// Turns a "year-month" value into a year/month label; other values are returned trimmed.
private fun formatDecisionTime(raw: String?): String {
    val value = raw?.trim().orEmpty()
    if (value.isBlank()) return "—"
    // Only exactly two dash-separated parts are reformatted; "2021-03" gives "2021年3月", while
    // "2021-03-05" or "202103" are returned unchanged.
    val parts = value.split("-")
    if (parts.size == 2) {
        val year = parts[0].trim()
        // Leading zeros are stripped, and "00" becomes "0" instead of empty.
        val month = parts[1].trim().trimStart('0').ifEmpty { "0" }
        // A blank year, as in "-05", skips formatting and returns "-05".
        if (year.isNotBlank() && month.isNotBlank()) {
            return "${year}年${month}月"
        }
    }
    return value
}

private fun buildResultTimelineLine(result: CareerDirectionCaseResultDto?): String {
    if (result == null) return ""
    val status = result.currentStatus?.trim().orEmpty()
    val timeSince = result.timeSince?.trim().orEmpty()
    // With both values, "3年" and "在职" give "决策结果: 3年 · 在职"; with neither, the empty string makes
    // the caller skip the step.
    return when {
        timeSince.isNotBlank() && status.isNotBlank() -> "决策结果: $timeSince · $status"
        status.isNotBlank() -> "决策结果: $status"
        timeSince.isNotBlank() -> "决策结果: $timeSince"
        else -> ""
    }
}
