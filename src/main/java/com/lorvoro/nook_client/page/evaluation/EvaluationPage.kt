/*
 * Shows the evaluation list screen in Jetpack Compose and turns cover strings into bundled
 * drawable ids. EvaluationPageRoute builds an EvaluationViewModel through an inline factory and
 * collects its uiState. From that state it shows a spinner, an error screen or EvaluationPage, and
 * it asks the view model to refresh on every resume after the first. EvaluationPage drops two ids
 * and lays out one EvaluationItemCard per remaining item. Each card picks its title, subtitle and
 * button text from the item's fields, while resolveQuestionnaireCoverResId normalizes a path or
 * URL into candidate keys and looks them up in a fixed map.
 */
package com.lorvoro.nook_client.page.evaluation

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvoro.nook_client.NookApplication
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.components.IllustrationEmptyState
import com.lorvoro.nook_client.ui.components.IllustrationEmptyStateType
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme

private const val EVALUATION_LIST_LOG_TAG = "EvaluationList"

/** 列表项强调色（按钮边框与文字） */
private val EvalListItemCtaAccent = ColorPalette.theme
/**
 * Fill of the call-to-action pill, drawn underneath the accent-colored border.
 */
private val EvalListItemCtaFill = ColorPalette.taskQuickCreateChipSelectedBg
/**
 * Used by both the shadow shape and the clip shape of a card, so the shadow outline matches the
 * clipped white background.
 */
private val EvalListItemCardRadius = 16.dp
/**
 * Very faint black, passed as both the ambient and the spot shadow color.
 */
private val EvalListItemShadowColor = Color.Black.copy(alpha = 0.03f)
/**
 * Compose clamps a corner radius to half the smaller side, so 999.dp always yields fully rounded
 * ends whatever the pill's height.
 */
private val EvalListItemPillShape = RoundedCornerShape(999.dp)
/**
 * Gap above the error illustration; when the title bar is shown, its 56dp height is added to this.
 */
private val EvalListErrorContentTopPadding = 70.dp

/**
 * 测评页面
 * 用于展示各种测评项目列表的统一页面
 *
 * @param modifier 外层修饰符，可用于调整尺寸或内边距
 * @param items 测评项数据列表
 * @param showTopBar 是否显示标题栏
 * @param onBackClick 点击返回按钮时的回调
 * @param onItemClick 点击测评项时的回调
 */
@Composable
fun EvaluationPage(
    modifier: Modifier = Modifier,
    items: List<EvaluationItem>,
    showTopBar: Boolean = true,
    onBackClick: () -> Unit = { },
    onItemClick: (EvaluationItem) -> Unit = { },
) {
    // 列表中不展示 id 为 1 和 8 的测评
    val displayedItems = remember(items) {
        // Recomputed only when the items key changes by equality. The filter keeps the original
        // order, so ids 1 to 9 become a list of seven.
        items.filter { it.id != 1L && it.id != 8L }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Status bar insets are applied only together with the title bar, so without it the list
        // starts at the very top of the given area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (showTopBar) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ============ 标题栏 ============
            if (showTopBar) {
                // The trailing counter uses the filtered size, not the raw list, and its numerator
                // is always the literal 1: nine items with ids 1 to 9 read "1/7".
                MineFlowTitleBar(
                    title = "测评实验室",
                    onBack = onBackClick,
                    modifier = Modifier.height(56.dp),
                    horizontalPadding = 8.dp,
                    useBoxCenteredTitle = true,
                    trailing = {
                        Text(
                            text = "1/${displayedItems.size}",
                            color = ColorPalette.profileTextSecondary,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W500
                            )
                        )
                    }
                )
            }

            // ============ 测评列表 ============
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp),
                contentPadding = PaddingValues(top = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // No key lambda is given, so list items are keyed by position.
                items(displayedItems) { item ->
                    EvaluationItemCard(
                        item = item,
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }

    }
}

/**
 * 测评列表页入口：加载接口数据并渲染 [EvaluationPage]。
 */
@Composable
fun EvaluationPageRoute(
    modifier: Modifier = Modifier,
    showTopBar: Boolean = true,
    onBackClick: () -> Unit = { },
    onItemClick: (EvaluationItem) -> Unit = { },
) {
    // The cast fails with a ClassCastException if the application context is not a
    // NookApplication.
    val context = LocalContext.current
    val application = context.applicationContext as NookApplication
    // The factory runs only when no EvaluationViewModel exists yet for this owner. It ignores
    // modelClass and always builds EvaluationViewModel, hence the unchecked cast.
    val viewModel: EvaluationViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                EvaluationViewModel(application) as T
        }
    )
    // Each new state emitted by the view model recomposes this function.
    val uiState by viewModel.uiState.collectAsState()
    // Copied into a local val so the errorKind != null branch can pass it on smart-cast to
    // non-null.
    val errorKind = uiState.errorKind

    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // Keyed on owner and view model, so a change of either re-registers the observer and resets
    // hasResumed.
    DisposableEffect(lifecycleOwner, viewModel) {
        var hasResumed = false
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                // Adding an observer to an already-resumed lifecycle delivers a catch-up ON_RESUME
                // at once. That first event only sets the flag, so refresh runs only on later
                // returns to the foreground.
                if (hasResumed) {
                    // 再次回到前台时刷新列表
                    viewModel.refresh()
                } else {
                    hasResumed = true
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding on to this view model
        // after the screen leaves composition.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    when {
        // The spinner shows only on a load with nothing cached. A refresh that already has items
        // keeps the list visible, and this check wins over an error while the list is still empty.
        uiState.isLoading && uiState.items.isEmpty() -> {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(ColorPalette.background),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = ColorPalette.profileAvatarInnerRing)
            }
        }

        // A non-null error kind replaces the list even when items from an earlier load are
        // present.
        errorKind != null -> {
            EvaluationListErrorScreen(
                modifier = modifier,
                errorKind = errorKind,
                showTopBar = showTopBar,
                onBackClick = onBackClick,
                onRefresh = { viewModel.refresh() },
            )
        }

        else -> {
            EvaluationPage(
                modifier = modifier,
                items = uiState.items,
                showTopBar = showTopBar,
                onBackClick = onBackClick,
                onItemClick = onItemClick,
            )
        }
    }
}

/**
 * Maps the error kind to an illustration and places it under an optional title bar, offering
 * refresh for the failure kinds.
 */
@Composable
private fun EvaluationListErrorScreen(
    modifier: Modifier = Modifier,
    errorKind: EvaluationListErrorKind,
    showTopBar: Boolean,
    onBackClick: () -> Unit,
    onRefresh: () -> Unit,
) {
    // The when is exhaustive over the three kinds, so adding a kind to EvaluationListErrorKind
    // requires a branch here.
    val type = when (errorKind) {
        EvaluationListErrorKind.Network -> IllustrationEmptyStateType.NoNetwork
        EvaluationListErrorKind.ServerError -> IllustrationEmptyStateType.ServerError
        EvaluationListErrorKind.Empty -> IllustrationEmptyStateType.EmptyData
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .then(
                if (showTopBar) Modifier.windowInsetsPadding(WindowInsets.statusBars) else Modifier
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Same title bar as the list, but with no counter, since there are no items to count.
        if (showTopBar) {
            MineFlowTitleBar(
                title = "测评实验室",
                onBack = onBackClick,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .height(56.dp)
                    .fillMaxWidth(),
                horizontalPadding = 8.dp,
                useBoxCenteredTitle = true,
                trailing = null,
            )
        }
        // Top padding is 56 + 70 = 126dp with the title bar and 70dp without, keeping the
        // illustration below the bar overlaid in the same Box.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(
                    top = if (showTopBar) 56.dp + EvalListErrorContentTopPadding
                    else EvalListErrorContentTopPadding,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only Network and ServerError receive onRefresh as the button handler; Empty receives
            // null.
            IllustrationEmptyState(
                type = type,
                onButtonClick = if (errorKind == EvaluationListErrorKind.Empty) null else onRefresh,
            )
        }
    }
}

@Composable
@Preview(name = "测评列表", showSystemUi = false)
private fun EvaluationPagePreview() {
    // Preview with sample data; none of the sample ids are 1 or 8, so all seven are shown and the
    // counter reads "1/7".
    NookclientTheme {
        EvaluationPage(
            items = sampleEvaluationItems()
        )
    }
}

/**
 * One row of the list: a 64dp cover, up to three text lines of bounded width, and a pill whose
 * text depends on submission and draft state.
 */
@Composable
internal fun EvaluationItemCard(
    item: EvaluationItem,
    onClick: () -> Unit
) {
    val coverShape = RoundedCornerShape(12.dp)
    val secondaryTextColor = ColorPalette.textPrimary.copy(alpha = 0.50f)
    val cardShape = RoundedCornerShape(EvalListItemCardRadius)
    // Order matters: the shadow comes before the clip so it is drawn outside the rounded bounds,
    // and padding comes last so the whole white card, padding included, is clickable.
    val cardModifier = Modifier
        .fillMaxWidth()
        .shadow(
            elevation = 4.dp,
            shape = cardShape,
            ambientColor = EvalListItemShadowColor,
            spotColor = EvalListItemShadowColor,
        )
        .clip(RoundedCornerShape(EvalListItemCardRadius))
        .background(Color.White)
        .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onClick() },
        )
        .padding(16.dp)
    Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
        // maxWidth here is the card's inner width after the 16dp padding on each side.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            val btnWidth = 88.dp
            val gap = 8.dp
            // Width left for the text column after the cover, two gaps and an 88dp estimate of the
            // button. On a 360dp screen, 360 − 32 list padding − 32 card padding = 296, and 296 −
            // 64 − 8 − 8 − 88 = 128dp. Very narrow cards clamp to 0.
            val leftColw = (maxWidth - 64.dp - gap - gap - btnWidth).coerceAtLeast(0.dp)

            // SpaceBetween pushes the pill to the right edge whatever the width of the text
            // column.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The 64dp size here is the same 64dp subtracted in leftColw, so changing one
                    // requires changing the other.
                    QuestionnaireCoverImage(
                        coverPath = item.coverPath,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(coverShape),
                    )
                    Column(
                        modifier = Modifier.widthIn(max = leftColw),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // id 为 7 的测评使用本地文案覆盖标题与副标题
                        val isScripture99Row = item.id == 7L
                        val displayTitle = if (isScripture99Row) {
                            stringResource(R.string.eval_mental_state_override_title)
                        } else {
                            item.title
                        }
                        val displaySubtitle = if (isScripture99Row) {
                            stringResource(R.string.eval_mental_state_override_subtitle)
                        } else {
                            item.description
                        }
                        // One line with an ellipsis, capped by leftColw, so long titles cannot
                        // push the pill off the card.
                        Text(
                            text = displayTitle,
                            color = ColorPalette.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontSize = 16.sp,
                                fontWeight = FontWeight.W500,
                                lineHeight = 24.sp,
                            ),
                        )
                        Text(
                            text = displaySubtitle,
                            color = secondaryTextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.W400,
                                lineHeight = 16.sp,
                            ),
                        )
                        // The completed count is passed as the format argument of
                        // eval_completed_count.
                        Text(
                            text = stringResource(R.string.eval_completed_count, item.completedSurveyCount),
                            color = secondaryTextColor,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall.copy(
                                fontSize = 12.sp,
                                fontWeight = FontWeight.W400,
                                lineHeight = 16.sp,
                            ),
                        )
                    }
                }

                // A missing submission id counts as 0, meaning no submission.
                val sid = item.latestSubmissionId ?: 0L
                // A local draft overrides a past result: latestSubmissionId 42 with hasLocalDraft
                // true still shows eval_free_test, and 42 without a draft shows eval_view_result.
                val showViewResult = sid > 0L && !item.hasLocalDraft
                val ctaTextRes = if (showViewResult) {
                    R.string.eval_view_result
                } else {
                    R.string.eval_free_test
                }
                // Clip, fill and border all use the same pill shape, and the padding comes after
                // the border, so the text sits inside the outline.
                Box(
                    modifier = Modifier
                        .clip(EvalListItemPillShape)
                        .background(EvalListItemCtaFill)
                        .border(1.dp, EvalListItemCtaAccent, EvalListItemPillShape)
                        .padding(horizontal = 17.dp, vertical = 9.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(ctaTextRes),
                        color = EvalListItemCtaAccent,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.W400,
                            lineHeight = 16.sp,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Preview data with null covers. Id 7 shows the local override strings instead of its own title
 * and subtitle.
 */
internal fun sampleEvaluationItems(): List<EvaluationItem> = listOf(
    EvaluationItem(2L, "2026年度标签", "提前预定你 2026 年的年度运势", null, 3344),
    EvaluationItem(3L, "荣格八维认知测试", "深度解析你的性格底层认知功能", null, 3344),
    EvaluationItem(4L, "九型人格测试", "洞察你的核心情绪模式", null, 3344),
    EvaluationItem(5L, "爱情控制欲测试", "找到最适合你灵魂的“打工位”", null, 3344),
    EvaluationItem(6L, "奶茶人格测试", "看看你是哪种咖啡味的社恐属性？", null, 3344),
    EvaluationItem(7L, "SAN值防御测试", "测测你在面对可怕状况时的能力", null, 3344),
    EvaluationItem(9L, "精神状态稳定等级测试", "测出你不时的“发疯”程度", null, 3344),
)

/**
 * 将封面串（完整 URL 或资源文件名）解析为 drawable id：
 * 1) 取 URL path 最后一段文件名；2) 兼容无扩展名及 `drawable_`、`mipmap_`、`questionnaire_` 前缀；3) 查内置映射表。
 */
fun resolveQuestionnaireCoverResId(rawCoverPath: String?): Int? {
    // Null, empty and whitespace-only input all return null before any parsing.
    val trimmed = rawCoverPath?.trim().orEmpty()
    if (trimmed.isEmpty()) return null

    // runCatching turns any parse exception into null, and a blank last segment is also treated as
    // absent, which triggers the fallback below.
    val pathSegment = runCatching { Uri.parse(trimmed).lastPathSegment }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }

    // Without a usable segment, the query is cut off and the raw string is used. The directory
    // part and the last extension are removed; a name with no dot stays whole.
    val baseNameFromUrl = (pathSegment ?: trimmed.substringBefore("?"))
        .substringAfterLast('/')
        .substringBeforeLast('.')

    // Turns backslashes into slashes, trims edge slashes, then maps slashes and hyphens to
    // underscores, so "a\b-c" becomes "a_b_c".
    fun normalize(raw: String): String {
        return raw.trim()
            .replace('\\', '/')
            .trim('/')
            .replace('/', '_')
            .replace('-', '_')
    }

    // The full path comes first and the base name second; the linked set keeps this order and
    // drops a duplicate. For "covers/drawable_san_value_defense.webp?v=2", the candidates are
    // "covers_drawable_san_value_defense" and "san_value_defense". Prefixes are removed in this
    // fixed order, so "drawable_questionnaire_x" reduces to "x" but "questionnaire_drawable_x"
    // only to "drawable_x".
    val candidates = linkedSetOf(
        normalize(trimmed.substringBefore("?").substringBeforeLast('.'))
            .removePrefix("drawable_")
            .removePrefix("mipmap_")
            .removePrefix("questionnaire_"),
        normalize(baseNameFromUrl)
            .removePrefix("drawable_")
            .removePrefix("mipmap_")
            .removePrefix("questionnaire_"),
    )
        .filter { it.isNotBlank() }

    // key 为 drawable 名去掉 questionnaire_ 前缀后的部分
    val coverDrawableMap = mapOf(
        "2026_tags" to R.drawable.questionnaire_2026_tags,
        "anime_attribute_scan" to R.drawable.questionnaire_anime_attribute_scan,
        "anti_internal_friction_personality" to R.drawable.questionnaire_anti_internal_friction_personality,
        "attachment_personality" to R.drawable.questionnaire_attachment_personality,
        "career_compatibility_test" to R.drawable.questionnaire_career_compatibility_test,
        "desire_to_control_in_love" to R.drawable.questionnaire_desire_to_control_in_love,
        "enneagram_personality_test" to R.drawable.questionnaire_enneagram_personality_test,
        "female_consciousness_awakening" to R.drawable.questionnaire_female_consciousness_awakening,
        "jungian_eight_dimensions" to R.drawable.questionnaire_jungian_eight_dimensions,
        "milk_tea_personality" to R.drawable.questionnaire_milk_tea_personality,
        "pay_to_win_preference" to R.drawable.questionnaire_pay_to_win_preference,
        "san_value_defense" to R.drawable.questionnaire_san_value_defense,
        "stable_mental_state" to R.drawable.questionnaire_stable_mental_state,
        "work_development_livable_area" to R.drawable.questionnaire_work_development_livable_area,
    )

    // Returns the drawable of the first candidate with an exact, case-sensitive key match, so in
    // the example above the second candidate finds the san_value_defense drawable. It returns null
    // when no candidate matches.
    return candidates.firstNotNullOfOrNull { coverDrawableMap[it] }
}
