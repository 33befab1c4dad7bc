/*
 * Loads review cards from the profile API, orders them newest first and turns them into display
 * items published through a StateFlow. Each refresh sets the shared state to loading, fetches one
 * page, sorts, maps, then clears loading with the new list. The sorting and mapping steps read
 * dates through the same parsers. Both prefer the card's calendar date, then its creation
 * timestamp. Cards with no text and zero progress are dropped during mapping.
 */
package com.lorvoro.nook_client.history

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.page.online.data.api.ProfileApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.history.data.ReviewCardListItemDto
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.SignStyle
import java.time.temporal.ChronoField
import java.util.Locale

class HistoryReviewViewModel(application: Application) : AndroidViewModel(application) {
    private val profileApi: ProfileApi = HttpRequest.create(ProfileApi::class.java)
    private val _uiState = MutableStateFlow(HistoryReviewUiState())
    val uiState: StateFlow<HistoryReviewUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // A thrown exception becomes null, so a network or parsing failure ends in an empty
            // list, just like an unsuccessful response.
            val response = runCatching { profileApi.getReviewCardsPage(1, 50) }.getOrNull()
            val mapped = if (response != null && response.isSuccess) {
                val data = response.data
                // Sorting happens before mapping, so fallback ids follow sorted position; dropped
                // cards still use up their index.
                data?.content.orEmpty()
                    .sortedByDescending { item -> item.resolveSortEpochMillis() }
                    .mapIndexedNotNull { index, item -> item.toHistoryReviewItem(getApplication(), index.toLong()) }
            } else {
                emptyList()
            }

            // Loading is cleared on both success and failure, replacing any previous items.
            _uiState.update {
                it.copy(
                    isLoading = false,
                    items = mapped
                )
            }
        }
    }
}


/** 服务数据转为列表项；progressText 文案来自 [Application]。无 id 时使用 [fallbackIndex]。 */
internal fun ReviewCardListItemDto.toHistoryReviewItem(
    application: Application,
    fallbackIndex: Long,
): HistoryReviewItem? {
    // Review text takes precedence over plain content, and surrounding whitespace is ignored.
    val contentPlain =
        (reviewContent ?: content).orEmpty().trim()
    // The first non-null percentage field wins and is clamped, so 130 becomes 100 and -5 becomes
    // 0.
    val percent = (completionPercentage ?: yesterdayTaskCompletionPercent ?: taskCompletionPercent
        ?: completionPercent ?: 0).coerceIn(0, 100)
    // A null result here makes the caller skip the card.
    if (contentPlain.isEmpty() && percent == 0) {
        return null
    }
    val dateStr = date?.trim()?.takeIf { it.isNotEmpty() }
    val weekStr = dayOfWeek?.trim()?.takeIf { it.isNotEmpty() }
    // The card date is taken at local midnight; otherwise its creation time is used, and failing
    // both the current time. This value only fills missing labels.
    val sortKey = parseApiDate(date)?.atStartOfDay(ZoneId.systemDefault())
        ?: (parseCreatedAt(createdAt) ?: Instant.now()).atZone(ZoneId.systemDefault())
    // Server-supplied labels are shown unchanged; the formatter only fills gaps, printing months
    // and days without leading zeros.
    val displayDate = dateStr ?: sortKey.format(dateLabelFormatter)
    val displayWeek = weekStr ?: sortKey.format(weekdayFormatter)
    // Reaching here with empty text means progress is above zero, so a dash stands in for the
    // body.
    val body = contentPlain.ifEmpty { "—" }
    val preview =
        summary?.trim()?.takeIf { it.isNotEmpty() } ?: body.lineSequence().firstOrNull { it.isNotBlank() }?.trim()
            ?: body.take(80)
    return HistoryReviewItem(
        id = id ?: fallbackIndex,
        dateLabel = displayDate,
        weekday = displayWeek,
        progressText = application.getString(R.string.history_review_progress_format, percent),
        progressHighlight = percent.toString(),
        isFinished = percent >= 100,
        summary = preview,
        fullContent = body,
    )
}

/** 将日历日期转为当日 0:00（系统时区）毫秒戳，便于与时间戳排序稳定。 */
internal fun ReviewCardListItemDto.resolveSortEpochMillis(): Long {
    // Cards with neither a parsable date nor a parsable creation time get 0, so they sort last in
    // the descending order.
    parseApiDate(date)?.let { ld: LocalDate ->
        return ld.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
    parseCreatedAt(createdAt)?.let { return it.toEpochMilli() }
    return 0L
}

private fun parseApiDate(raw: String?): LocalDate? {
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return null
    // Blank or malformed dates yield null rather than throwing.
    return runCatching { LocalDate.parse(t, apiDateFormatter) }.getOrNull()
}

private fun parseCreatedAt(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    // The UTC instant form is tried first, then a form with an explicit offset.
    return runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
}

/**
 * This uses the same year.month.day shape as API dates, so generated labels match server ones.
 */
private val dateLabelFormatter = DateTimeFormatter.ofPattern("yyyy.M.d").withLocale(Locale.CHINA)
/**
 * With the Chinese locale, the short weekday name is printed.
 */
private val weekdayFormatter = DateTimeFormatter.ofPattern("EEE").withLocale(Locale.CHINA)
/**
 * This parser expects a four-digit year and dot-separated month and day of one or two digits, so
 * both padded and unpadded forms parse.
 */
private val apiDateFormatter =
    DateTimeFormatterBuilder()
        .appendValue(ChronoField.YEAR, 4, 4, SignStyle.EXCEEDS_PAD)
        .appendLiteral('.')
        .appendValue(ChronoField.MONTH_OF_YEAR, 1, 2, SignStyle.NOT_NEGATIVE)
        .appendLiteral('.')
        .appendValue(ChronoField.DAY_OF_MONTH, 1, 2, SignStyle.NOT_NEGATIVE)
        .toFormatter(Locale.CHINA)
