/*
 * Builds the top block of the task home page: a left column with a four-digit zero-padded energy
 * counter and chevron, a one-line plan hint and a gradient progress bar with two milestone nodes,
 * beside a right pane that stacks a background image, the user's avatar and an edit-avatar button.
 * Two scale factors drive the sizes: calculateAvatarScale, from the screen's short side, sets the
 * section height and the edit button's bottom gap, while layoutScale, from the section's own
 * width, scales everything else. AvatarSection computes every dimension once and passes plain Dp
 * and TextUnit values down to private composables, which share no state with each other. The
 * energy row uses a custom Layout that first places the chevron after the text box and then moves
 * it next to the last digit's glyph once text layout reports that edge. A remote avatar keeps the
 * previously shown image underneath until the new request succeeds.
 */
package com.lorvoro.nook_client.page.home.task

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.zLabsBitmap12pxCN
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** 以 375dp 宽为基准 */
private const val AVATAR_SCALE_BASIS = 375f

/** 短边超过该值不再放大 */
private const val AVATAR_SCALE_SHORT_SIDE_CAP = 414f

/**
 * 约 0.85×~1.15×，仅随屏宽缩放，用于以下组件：
 * 能量值、计划提示、进度条、圆形区宽高、头像、「编辑头像」按钮（尺寸与字号）。
 *
 * 整块 Section 高度：[AVATAR_SECTION_DESIGN_HEIGHT] × [calculateAvatarScale]
 */
private const val MIN_LAYOUT_SCALE = 0.85f
/**
 * Bounds for layoutScale, whose divisor is DESIGN_WIDTH: a 414dp-wide section gives 1.0, and a
 * 480dp one gives about 1.159, which is clamped to 1.15.
 */
private const val MAX_LAYOUT_SCALE = 1.15f
private const val DESIGN_WIDTH = 414f

/**
 * 区域高度：设计稿为像素（屏宽 414），实现为 dp。
 * 与 [calculateAvatarScale] 相乘。
 */
const val AVATAR_SECTION_DESIGN_HEIGHT = 183f

/** 进度条高度（约 12dp）与圆角（约 6dp） */
private const val PROGRESS_BAR_HEIGHT = 12f
/**
 * Half of PROGRESS_BAR_HEIGHT, so after scaling the track and fill ends stay full semicircles; the
 * end milestone node is also placed using it.
 */
private const val PROGRESS_BAR_RADIUS = 6f

/** 进度条宽度（dp） */
private const val PROGRESS_BAR_WIDTH = 152f

/** 圆形区域尺寸 */
private const val CIRCLE_SIZE = 212f

/** 头像图片尺寸 */
private const val AVATAR_SIZE = 165f

/** 「编辑头像」按钮底部间距 */
private const val EDIT_BUTTON_BOTTOM_GAP = 15f

/** 左侧内容底部留白 */
private const val LEFT_CONTENT_BOTTOM_PADDING = 29f

/** 能量行底部对齐留白（约 9dp） */
private const val ENERGY_BOTTOM_ALIGN_PADDING = 9f

/** 主行左边距（dp） */
private const val MAIN_LEADING = 30f

/** 主行右边距（dp） */
private const val MAIN_TRAILING = 7f

/** 第一列与气泡列之间的固定间距（dp） */
private const val MAIN_SPACING = 1f

/** 进度条终点节点中心 X 微调（dp，与缩放系数相乘） */
private const val END_NODE_CENTER_X_ADJUST_DP = 0f

/** 能量：数字与 chevron 间距（dp） */
private const val ENERGY_CHEVRON_GAP = 6f
/**
 * Upward shift of the energy row in dp, scaled by layoutScale; offset moves only the drawing, so
 * the spacer below is still measured from the unshifted position.
 */
private const val ENERGY_ROW_OFFSET_UP = 2f
/** 能量行可点击区域上下额外留白（dp） */
private const val ENERGY_CLICK_VERTICAL_PADDING = 4f
/** 能量值字号（sp） */
private const val ENERGY_FONT_SIZE = 45f
/** 能量值到计划提示行间距（dp） */
private const val ENERGY_TO_PLAN_STATUS_SPACING = 17f
/** 计划提示行到进度条间距（dp） */
private const val PLAN_STATUS_TO_PROGRESS_SPACING = 12f
/** 能量值右侧 chevron ICON 宽高（dp） */
private const val ENERGY_CHEVRON_WIDTH = 4f
private const val ENERGY_CHEVRON_HEIGHT = 8f

/** 计划提示：竖条尺寸与字号（dp/sp） */
private const val PLAN_HINT_BAR_WIDTH = 3f
private const val PLAN_HINT_BAR_HEIGHT = 14f
private const val PLAN_HINT_FONT_SIZE = 14f
/** 最后一位为 1 时在数字后补偿额外留白（dp） */
private const val ENERGY_DIGIT_ONE_EXTRA_TRAILING = 7.5f
/** 计划提示：竖条与进度文字间距（dp） */
private const val PLAN_HINT_BAR_SPACING = 6f

/**
 * Edit-button metrics, the gap from the button's top to the background image and the avatar's
 * bottom gradient height, all multiplied by layoutScale in AvatarSection.
 */
private const val EDIT_BUTTON_HEIGHT = 28f
private const val EDIT_BUTTON_H_PADDING = 16f
private const val EDIT_BUTTON_MIN_WIDTH = 72f
private const val EDIT_BUTTON_FONT_SIZE = 12f
private const val BG_TASK_AVTAR_TO_EDIT_TOP = 8f
private const val GRADIENT_AVTAR_BG_HEIGHT = 58f
/**
 * The fill gradient runs left to right from START to END; END also colours the small bar in the
 * plan hint row.
 */
private val PROGRESS_GRADIENT_START = Color(0xFFFFEED7)
private val PROGRESS_GRADIENT_END = Color(0xFFFFC471)
/** 未填充轨道色 */
private val PROGRESS_TRACK_UNFILLED = Color(0x26FE9903)
/** 进度节点：白底；闪电颜色 */
private val PROGRESS_MILESTONE_BALL = Color.White
private val PROGRESS_MILESTONE_LIGHTNING = Color(0xFF8E8E8E)
/**
 * Unscaled milestone node diameter; ProgressMilestoneIcon also uses it as the divisor that keeps
 * the lightning glyph at 8/14 of the node.
 */
private const val PROGRESS_ICON_SIZE = 14f

/**
 * Divides the screen's shorter side, capped at 414, by 375: a 360×800 screen gives 360/375 = 0.96,
 * and a 430×932 screen caps to 414/375 ≈ 1.104. There is no lower clamp, so a 320dp short side
 * gives about 0.853.
 */
fun calculateAvatarScale(screenWidthDp: Int, screenHeightDp: Int): Float {
    val baseScreenSize = min(screenWidthDp, screenHeightDp).toFloat()
    return min(baseScreenSize, AVATAR_SCALE_SHORT_SIDE_CAP) / AVATAR_SCALE_BASIS
}

/**
 * 顶部区域：能量数字（+ 右侧 Chevron）+ 计划提示 + 进度条，右侧为头像
 *
 * @param energyValue 能量值（0-9999），不足4位前面补0
 * @param planStatusText 下方提示，包含进度，如「今天还有2个任务哦～」
 * @param planProgress 计划完成度值（0-1）
 * @param onEnergyClick 点击能量时的回调
 * @param avatarUrl 用户头像 URL
 */
@Composable
fun AvatarSection(
    energyValue: Int,
    planStatusText: String,
    planProgress: Float,
    avatarUrl: String?,
    avatarCacheKey: Long = 0L,
    onEnergyClick: () -> Unit,
    onAvatarClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val configuration = LocalConfiguration.current
    val scale = calculateAvatarScale(
        configuration.screenWidthDp,
        configuration.screenHeightDp
    )
    // The section height uses the configuration-based scale, not layoutScale: 183 × 0.96 ≈ 175.7dp
    // on a 360dp-wide phone.
    val sectionHeight = (AVATAR_SECTION_DESIGN_HEIGHT * scale).dp

    // BoxWithConstraints supplies maxWidth, the width this section is actually given, which can be
    // narrower than the screen.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Width-based scale from the incoming max width: 360dp gives 360/414 ≈ 0.870, while 320dp
        // gives 0.773, which clamps to 0.85.
        val layoutScale = (maxWidth.value / DESIGN_WIDTH).coerceIn(MIN_LAYOUT_SCALE, MAX_LAYOUT_SCALE)
        val mainLeading = (MAIN_LEADING * layoutScale).dp
        val mainTrailing = (MAIN_TRAILING * layoutScale).dp
        val mainSpacing = (MAIN_SPACING * layoutScale).dp
        val energyToPlanStatusSpacing = (ENERGY_TO_PLAN_STATUS_SPACING * layoutScale).dp
        val planStatusToProgressSpacing = (PLAN_STATUS_TO_PROGRESS_SPACING * layoutScale).dp
        val energyRowOffsetUp = (ENERGY_ROW_OFFSET_UP * layoutScale).dp
        val leftContentBottomPadding = (LEFT_CONTENT_BOTTOM_PADDING * layoutScale).dp
        val energyClickVerticalPadding = (ENERGY_CLICK_VERTICAL_PADDING * layoutScale).dp
        // The energy font starts from 45sp, so it is about 39.1sp at layoutScale 0.87.
        val energyFontSize = (45f * layoutScale).sp
        // Chevron size is not multiplied by layoutScale, unlike the gap and padding around it.
        val chevronW = ENERGY_CHEVRON_WIDTH.dp
        val chevronH = ENERGY_CHEVRON_HEIGHT.dp
        val energyBottomAlignPadding = (ENERGY_BOTTOM_ALIGN_PADDING * layoutScale).dp
        val energyChevronGap = (ENERGY_CHEVRON_GAP * layoutScale).dp
        // Clamping before %04d keeps the text at exactly four digits: 7 becomes 0007, -5 becomes
        // 0000 and 12345 becomes 9999.
        val safeEnergyValue = energyValue.coerceIn(0, 9999)
        val energyText = "%04d".format(safeEnergyValue)
        // The text always has four characters, so this is never null; a value such as 21 ends in
        // '1' and adds 7.5 × layoutScale dp to the chevron gap.
        val lastDigit = energyText.lastOrNull()
        // 仅“个位为 1”额外补偿，不改全局场景布局。
        val extraRightAfterDigitOne = if (lastDigit == '1') {
            (ENERGY_DIGIT_ONE_EXTRA_TRAILING * layoutScale).dp
        } else {
            0.dp
        }
        val planHintBarWidth = (PLAN_HINT_BAR_WIDTH * layoutScale).dp
        val planHintBarHeight = (PLAN_HINT_BAR_HEIGHT * layoutScale).dp
        val planHintFontSize = (PLAN_HINT_FONT_SIZE * layoutScale).sp
        val planHintBarSpacing = (PLAN_HINT_BAR_SPACING * layoutScale).dp
        val progressH = (PROGRESS_BAR_HEIGHT * layoutScale).dp
        val progressR = (PROGRESS_BAR_RADIUS * layoutScale).dp
        val circleSize = (CIRCLE_SIZE * layoutScale).dp
        val avatarSize = (AVATAR_SIZE * layoutScale).dp
        val editButtonHeight = (EDIT_BUTTON_HEIGHT * layoutScale).dp
        val editHPadding = (EDIT_BUTTON_H_PADDING * layoutScale).dp
        val editMinWidth = (EDIT_BUTTON_MIN_WIDTH * layoutScale).dp
        val editButtonFontSize = (EDIT_BUTTON_FONT_SIZE * layoutScale).sp
        val bgToEditTopGap = (BG_TASK_AVTAR_TO_EDIT_TOP * layoutScale).dp
        val gradientAvatarBgHeight = (GRADIENT_AVTAR_BG_HEIGHT * layoutScale).dp
        // Unlike its neighbours, this gap uses the configuration scale, the same factor as the
        // section height it sits within.
        val editBottomGap = (EDIT_BUTTON_BOTTOM_GAP * scale).dp
        @Suppress("UNUSED_VARIABLE")
        val col1Width = (maxWidth - mainLeading - mainTrailing - mainSpacing - circleSize).coerceAtLeast(0.dp)
        // Same value as circleSize; this one is passed into the right pane, while circleSize fixes
        // the pane's constrained width.
        val paneCircleSize = (CIRCLE_SIZE * layoutScale).dp

        // A null or blank URL becomes null, which makes AvatarFaceStack show the default drawable;
        // a non-zero avatarCacheKey is appended as a cache_key query parameter, so changing the
        // key produces a different model string, and the avatar stack treats that string as a new
        // image.
        val targetAvatarModel = avatarUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { url ->
                if (avatarCacheKey != 0L) {
                    "$url?cache_key=$avatarCacheKey"
                } else {
                    url
                }
            }

        // Fixed-height container: the left column is pinned to its bottom and the right pane spans
        // its full height.
        ConstraintLayout(
            modifier = Modifier
                .fillMaxWidth()
                .height(sectionHeight)
                .clip(RoundedCornerShape(0.dp))
        ) {
            val (leftColumn, rightPane) = createRefs()

            // 左列：能量值 + 计划提示 + 进度条，不侵入右侧圆区
            Column(
                modifier = Modifier.constrainAs(leftColumn) {
                    // The column's width is whatever remains between the leading margin and the
                    // right pane's start, so a long hint ellipsizes instead of running into the
                    // circle area; only the bottom is anchored, so the column grows upward from
                    // leftContentBottomPadding.
                    start.linkTo(parent.start, margin = mainLeading)
                    end.linkTo(rightPane.start, margin = mainSpacing)
                    bottom.linkTo(parent.bottom, margin = leftContentBottomPadding)
                    width = Dimension.fillToConstraints
                }
            ) {
                // clickable comes before padding, so the vertical padding is part of the tap
                // target, and the offset shifts that whole target up by energyRowOffsetUp.
                Box(
                    modifier = Modifier
                        .offset(y = -energyRowOffsetUp)
                        .clickable(onClick = onEnergyClick)
                        .padding(vertical = energyClickVerticalPadding)
                ) {
                    // With chevronLeadingCompensation at 0, the chevron starts exactly chevronGap
                    // past the last digit's ink edge.
                    EnergyValueWithChevron(
                        text = energyText,
                        showChevron = true,
                        fontSize = energyFontSize,
                        chevronGap = energyChevronGap + extraRightAfterDigitOne,
                        chevronWidth = chevronW,
                        chevronHeight = chevronH,
                        chevronBottomPadding = energyBottomAlignPadding,
                        chevronLeadingCompensation = 0.dp,
                    )
                }
                Spacer(modifier = Modifier.height(energyToPlanStatusSpacing))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(planHintBarWidth, planHintBarHeight)
                            .background(PROGRESS_GRADIENT_END)
                    )
                    Spacer(modifier = Modifier.width(planHintBarSpacing))
                    Text(
                        text = planStatusText,
                        color = ColorPalette.textPrimary,
                        fontSize = planHintFontSize,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(modifier = Modifier.height(planStatusToProgressSpacing))
                // Receives layoutScale, not the configuration scale, so bar width and node size
                // follow the section width.
                TaskProgressBar(
                    progressH = progressH,
                    progressR = progressR,
                    planProgress = planProgress,
                    scale = layoutScale,
                )
            }

            TaskAvatarRightPane(
                circleSize = paneCircleSize,
                avatarSize = avatarSize,
                bgToEditTopGap = bgToEditTopGap,
                contentBottomGap = editBottomGap,
                gradientAvatarBgHeight = gradientAvatarBgHeight,
                editHeight = editButtonHeight,
                editHPadding = editHPadding,
                editMinWidth = editMinWidth,
                editFontSize = editButtonFontSize,
                targetAvatarModel = targetAvatarModel,
                modifier = Modifier
                    .constrainAs(rightPane) {
                        // Linking both vertical edges with fillToConstraints gives the pane the
                        // section's full height; its width is fixed at circleSize and it sits
                        // mainTrailing from the end. The clickable covers the whole pane, not only
                        // the edit button.
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        end.linkTo(parent.end, margin = mainTrailing)
                        width = Dimension.value(circleSize)
                        height = Dimension.fillToConstraints
                    }
                    .clickable(onClick = onAvatarClick)
            )
        }
    }
}

/**
 * Lays out the energy text and an optional chevron image with a custom MeasurePolicy. The text is
 * measured first, and the chevron is placed chevronGap to the right of the last digit's glyph edge
 * rather than the text box edge, bottom-aligned above chevronBottomPadding. onTextLayout supplies
 * the glyph edge and stores it in state that the policy reads while measuring. The first pass
 * therefore uses the full text width, and a later pass corrects the chevron once the text has laid
 * out.
 */
@Composable
private fun EnergyValueWithChevron(
    text: String,
    showChevron: Boolean,
    fontSize: TextUnit,
    chevronGap: Dp,
    chevronWidth: Dp,
    chevronHeight: Dp,
    chevronBottomPadding: Dp,
    chevronLeadingCompensation: Dp,
) {
    // 数字视觉右边界（像素），用于对齐 chevron。
    val measuredDigitBoxRightPx = remember(text, fontSize) { mutableStateOf<Float?>(null) }

    // Keyed on the state holder, not on its value; the value is read inside the measure block, so
    // a write from onTextLayout triggers a new layout pass without rebuilding the policy. Because
    // the holder is recreated when text or fontSize changes, the policy is recreated too and
    // starts again from null.
    val measurePolicy = remember(
        chevronGap,
        chevronBottomPadding,
        chevronLeadingCompensation,
        measuredDigitBoxRightPx
    ) {
        MeasurePolicy { measurables, constraints ->
            // 子节点不继承上层的最小约束，避免 chevron 被强制拉到固定尺寸。
            val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // measurables[0] is always the Text; index 1 exists only when showChevron is true,
            // hence getOrNull.
            val textPlaceable = measurables[0].measure(looseConstraints)
            val chevronPlaceable = measurables.getOrNull(1)?.measure(looseConstraints)

            val gapPx = chevronGap.roundToPx()
            val bottomPadPx = chevronBottomPadding.roundToPx()
            val compensationPx = chevronLeadingCompensation.roundToPx()

            // Before the first onTextLayout write this falls back to the text width, and the
            // result is always clamped into 0 to the text width.
            val digitRightPx = (measuredDigitBoxRightPx.value ?: textPlaceable.width.toFloat())
                .roundToInt()
                .coerceIn(0, textPlaceable.width)

            // chevronX = 数字实际右缘 - 补偿 + 间距
            val baseChevronX = (digitRightPx - compensationPx).coerceAtLeast(0)
            // Example at density 2: text 100px wide with a glyph edge of 92.4px rounds to 92, and
            // a 6dp gap is 12px, so the chevron starts at 104px; an 8px-wide chevron then widens
            // the layout to max(100, 112) = 112px.
            val chevronX = baseChevronX + gapPx

            val width = if (chevronPlaceable != null) {
                val minWidth = chevronX + chevronPlaceable.width
                max(textPlaceable.width, minWidth)
            } else {
                textPlaceable.width
            }

            // Height grows only if the chevron plus its bottom padding is taller than the text: a
            // 16px chevron with 18px padding needs 34px, so a 90px text line keeps 90.
            val height = if (chevronPlaceable != null) {
                val minHeight = chevronPlaceable.height + bottomPadPx
                max(textPlaceable.height, minHeight)
            } else {
                textPlaceable.height
            }

            layout(width, height) {
                textPlaceable.placeRelative(0, 0)
                if (chevronPlaceable != null) {
                    // Bottom-aligns the chevron: 90 − 18 − 16 = 56px from the top in the example
                    // above.
                    val y = height - bottomPadPx - chevronPlaceable.height
                    chevronPlaceable.placeRelative(chevronX, y)
                }
            }
        }
    }

    Layout(content = {
        Text(
            text = text,
            color = ColorPalette.textPrimary,
            fontSize = fontSize,
            fontWeight = FontWeight.Normal,
            fontFamily = zLabsBitmap12pxCN,
            lineHeight = fontSize,
            // 不裁剪/省略
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1,
            onTextLayout = { result ->
                val lastDigitIdx = text.indexOfLast { it.isDigit() }
                val inkRight = if (lastDigitIdx >= 0) {
                    // Right edge of the last digit's glyph box, in pixels within the text layout;
                    // for the four-digit energy text this is index 3.
                    result.getBoundingBox(lastDigitIdx).right
                } else {
                    // When the text has no digit, the full layout width is used.
                    result.size.width.toFloat()
                }
                // 过滤非有限值或非正值，此时退回文本宽度。
                val safeInkRight = when {
                    // Infinite, NaN or non-positive edges are rejected, so the stored value falls
                    // back to the layout width.
                    inkRight.isInfinite() -> null
                    inkRight.isNaN() -> null
                    inkRight <= 0f -> null
                    else -> inkRight
                }
                measuredDigitBoxRightPx.value = safeInkRight
                    ?.coerceAtMost(result.size.width.toFloat())
                    ?: result.size.width.toFloat()
            }
        )

        if (showChevron) {
            Image(
                painter = painterResource(id = R.drawable.icon_energy_chevron),
                contentDescription = null,
                modifier = Modifier.size(chevronWidth, chevronHeight),
                contentScale = ContentScale.Fit
            )
        }
    }, measurePolicy = measurePolicy)
}

/**
 * 计划进度节点：白色圆底 + 闪电图标。
 */
@Composable
private fun ProgressMilestoneIcon(
    isActive: Boolean,
    iconSizeDp: Dp,
    modifier: Modifier = Modifier,
) {
    // Inactive nodes keep the same grey lightning at 42% alpha.
    val lightningColor = if (isActive) {
        PROGRESS_MILESTONE_LIGHTNING
    } else {
        PROGRESS_MILESTONE_LIGHTNING.copy(alpha = 0.42f)
    }
    // Keeps the glyph at 8/14 of the node: a 14dp node gets 8dp, and an 11.9dp node at scale 0.85
    // gets 6.8dp.
    val lightningSize = (8f * iconSizeDp.value / PROGRESS_ICON_SIZE).dp
    // shadow comes before clip and background, so the elevation shadow is drawn around the circle
    // while the white fill is clipped to it.
    Box(
        modifier = modifier
            .size(iconSizeDp)
            .shadow(
                elevation = 4.dp,
                shape = CircleShape,
                spotColor = Color.Black.copy(alpha = 0.28f),
            )
            .clip(CircleShape)
            .background(PROGRESS_MILESTONE_BALL),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(id = R.drawable.task_progress_lightning),
            contentDescription = null,
            modifier = Modifier.size(lightningSize),
            tint = lightningColor,
        )
    }
}

/** 计划进度条：渐变进度 + 50% 与 100% 处的进度节点 */
@Composable
private fun TaskProgressBar(
    progressH: Dp,
    progressR: Dp,
    planProgress: Float,
    scale: Float,
) {
    // Node diameter; the outer box uses it as its height so both nodes fit vertically around the
    // thinner track.
    val iconSize = (PROGRESS_ICON_SIZE * scale).dp
    // Progress is clamped to 0..1; the middle node activates at 0.5, and the end node only when
    // the input is 1 or more.
    val p = planProgress.coerceIn(0f, 1f)
    val halfMilestoneActive = p >= 0.5f
    val fullMilestoneActive = p >= 1.0f

    val progressBarWidth = (PROGRESS_BAR_WIDTH * scale).dp
    // 填充比例不小于进度条高度/宽度，保证有进度时圆角端完整
    val minFraction = if (progressBarWidth > 0.dp) (progressH / progressBarWidth).coerceIn(0f, 1f) else 0f
    // At layoutScale 1 the minimum is 12/152 ≈ 0.079, so even p = 0 shows a fill as wide as it is
    // tall, a full circle at the start, while p = 0.6 shows 0.6 of the track.
    val dispProgress = max(p, minFraction).coerceIn(0f, 1f)
    // 终点节点中心 = 进度条右缘 - 圆角半径
    val milestoneEndAnchorCenter = progressBarWidth - progressR + (END_NODE_CENTER_X_ADJUST_DP * scale).dp
    Box(
        modifier = Modifier
            .width(progressBarWidth)
            .height(iconSize),
        contentAlignment = Alignment.CenterStart
    ) {
        // The track clips to its rounded shape, and the fill inside is clipped again so that its
        // right end is rounded too.
        Box(
            modifier = Modifier
                .width(progressBarWidth)
                .height(progressH)
                .clip(RoundedCornerShape(progressR))
                .background(PROGRESS_TRACK_UNFILLED),
            contentAlignment = Alignment.CenterStart
        ) {
            // fillMaxWidth with a fraction sizes the fill as a share of the track's width.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(fraction = dispProgress)
                    .clip(RoundedCornerShape(progressR))
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                PROGRESS_GRADIENT_START,
                                PROGRESS_GRADIENT_END
                            )
                        )
                    )
            )
        }

        // 节点按中心对位：offset = 中心 X − 节点半宽
        val halfIcon = iconSize / 2
        // The middle node is centred at half the bar width: its offset is 76 − 7 = 69dp at scale
        // 1.
        ProgressMilestoneIcon(
            isActive = halfMilestoneActive,
            iconSizeDp = iconSize,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = progressBarWidth * 0.5f - halfIcon)
        )
        // End node centre at scale 1 is 152 − 6 + 0 = 146dp; with a 7dp half icon its offset is
        // 139dp, so the node spans 139 to 153dp.
        ProgressMilestoneIcon(
            isActive = fullMilestoneActive,
            iconSizeDp = iconSize,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = milestoneEndAnchorCenter - halfIcon)
        )
    }
}

/**
 * Arranges three layers with its own ConstraintLayout: the edit button anchored contentBottomGap +
 * 20dp above the bottom, the background image reaching from just below the button's top to the
 * bottom, and the avatar stack bottom-aligned at contentBottomGap. zIndex values draw the button
 * above the avatar and the avatar above the background.
 */
@Composable
private fun TaskAvatarRightPane(
    circleSize: Dp,
    avatarSize: Dp,
    bgToEditTopGap: Dp,
    contentBottomGap: Dp,  // 距父布局底边的距离
    gradientAvatarBgHeight: Dp,
    editHeight: Dp,
    editHPadding: Dp,
    editMinWidth: Dp,
    editFontSize: TextUnit,
    targetAvatarModel: String?,
    modifier: Modifier = Modifier,
) {
    ConstraintLayout(modifier = modifier) {
        val (bg, avatar, edit) = createRefs()

        Box(
            modifier = Modifier
                .constrainAs(edit) {
                    // With the configuration scale at 0.96, contentBottomGap is 14.4dp, so the
                    // button's bottom sits 34.4dp above the pane's bottom, 20dp above the avatar's
                    // bottom edge and over the lower part of the avatar.
                    bottom.linkTo(parent.bottom, margin = contentBottomGap + 20.dp)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    width = Dimension.wrapContent
                    // The height is fixed at editHeight; the width wraps the content, with
                    // editMinWidth as a floor that includes the horizontal padding applied last in
                    // the chain.
                    height = Dimension.value(editHeight)
                }
                .zIndex(2f)
                .defaultMinSize(minWidth = editMinWidth)
                .clip(RoundedCornerShape(editHeight / 2f))
                .border(
                    1.dp,
                    ColorPalette.divider,
                    RoundedCornerShape(editHeight / 2f)
                )
                .background(
                    ColorPalette.white_alpha74,
                    RoundedCornerShape(editHeight / 2f)
                )
                .padding(horizontal = editHPadding),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = stringResource(R.string.task_edit_avatar),
                color = ColorPalette.textPrimary,
                fontSize = editFontSize,
                fontWeight = FontWeight.Normal
            )
        }

        Image(
            painter = painterResource(id = R.drawable.bg_task_avtar),
            contentDescription = null,
            modifier = Modifier
                .constrainAs(bg) {
                    // The top follows the button's top plus bgToEditTopGap, so moving the button
                    // also moves the background.
                    top.linkTo(edit.top, margin = bgToEditTopGap)
                    bottom.linkTo(parent.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    // 横向固定宽度、纵向按百分比
                    width = Dimension.value(circleSize + avatarSize + (25.dp * 2))
                    // The width is circleSize + avatarSize + 50dp, which is 427dp at layoutScale
                    // 1; that is wider than the 212dp pane, and the start and end links centre it.
                    // The height is half the pane's height, and fillMaxSize with Fit and
                    // BottomCenter keeps the image's aspect ratio at the bottom of that box.
                    height = Dimension.percent(0.5f)
                }
                .fillMaxSize(),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Fit
        )

        AvatarFaceStack(
            targetAvatarModel = targetAvatarModel,
            gradientAvatarBgHeight = gradientAvatarBgHeight,
            modifier = Modifier
                .constrainAs(avatar) {
                    // Shares the button's base gap without the extra 20dp, which is what makes the
                    // button overlap the avatar.
                    bottom.linkTo(parent.bottom, margin = contentBottomGap)
                    centerHorizontallyTo(parent) // 与 CenterHorizontally 对齐
                    width = Dimension.value(avatarSize)
                    height = Dimension.value(avatarSize)
                }
                .zIndex(1f)
        )
    }
}

/**
 * Stacks, in draw order, the avatar photo or default drawable, a full-size mask stretched with
 * FillBounds, and a bottom gradient strip of gradientAvatarBgHeight. For a remote avatar it keeps
 * the last shown model in state and draws that model beneath the new one until the new request
 * reaches Success.
 */
@Composable
private fun AvatarFaceStack(
    targetAvatarModel: String?,
    gradientAvatarBgHeight: Dp,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // 1. 默认头像 / 用户头像
        if (!targetAvatarModel.isNullOrBlank()) {
            // 当前展示的头像，用于新图加载出来前的过渡展示
            var lastAvatarModel by remember { mutableStateOf<String?>(targetAvatarModel) }

            // The painter restarts its request whenever the model string changes, for example on a
            // new cache_key. lastAvatarModel is remembered inside this branch, so a null or blank
            // target discards it; when a URL comes back, the state starts equal to that URL and no
            // previous layer is drawn.
            val currentPainter = rememberAsyncImagePainter(model = targetAvatarModel)
            val currentState = currentPainter.state

            // 新图尚未加载成功时，在底层叠一层当前展示的头像
            val shouldShowPrev = !lastAvatarModel.isNullOrBlank() &&
                lastAvatarModel != targetAvatarModel &&
                currentState !is AsyncImagePainter.State.Success

            // 尚无展示头像或当前头像加载成功时，更新展示的头像
            LaunchedEffect(targetAvatarModel, currentState) {
                // Example: A is shown and the target becomes B. While B is Loading or Error, last
                // stays A and A is drawn underneath; on Success, last becomes B and the lower
                // layer disappears, so a failed B leaves A visible.
                if (lastAvatarModel.isNullOrBlank()) {
                    lastAvatarModel = targetAvatarModel
                } else if (currentState is AsyncImagePainter.State.Success) {
                    lastAvatarModel = targetAvatarModel
                }
            }

            // 底层：此前展示的头像（过渡用）
            if (shouldShowPrev) {
                // A separate painter for the previous model, composed only while the transition
                // lasts.
                val prevPainter = rememberAsyncImagePainter(model = lastAvatarModel)
                Image(
                    painter = prevPainter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    alignment = Alignment.Center,
                    contentScale = ContentScale.Fit
                )
            }

            // 顶层：当前请求的头像
            Image(
                painter = currentPainter,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Fit
            )
        } else {
            // Default drawable, used when the model is null or blank.
            Image(
                painter = painterResource(id = R.drawable.img_default_avatar_2),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.Center,
                contentScale = ContentScale.Fit
            )
        }
        // 2. 面具（全屏铺照片上）
        Image(
            painter = painterResource(id = R.drawable.avtar_mask),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        // 3. 底部渐变直接叠在面具上
        Image(
            painter = painterResource(id = R.drawable.bg_gradient_avtar),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(gradientAvatarBgHeight),
            contentScale = ContentScale.FillBounds
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun PreviewAvatarSection() {
        // Uses the device configuration; progress of 60% activates only the middle node.
        AvatarSection(
            energyValue = 1234,
            planStatusText = "今天还有2个任务哦～",
            planProgress = 0.60f,
            avatarUrl = null,
            onEnergyClick = {},
            onAvatarClick = {}
        )

}

@Preview(name = "满血", showBackground = true, widthDp = 414, heightDp = 400)
@Composable
private fun PreviewAvatarSectionAllDone() {

        // At 414dp width layoutScale is exactly 1.0, and progress 1 with energy 9999 activates
        // both nodes.
        AvatarSection(
            energyValue = 9999,
            planStatusText = "太棒了！今天全部完成了！",
            planProgress = 1f,
            avatarUrl = null,
            onEnergyClick = {},
            onAvatarClick = {}
        )

}

@Preview(name = "小屏", showBackground = true, widthDp = 320, heightDp = 400)
@Composable
private fun PreviewAvatarSectionSmallScreen() {

        // A 320dp width gives 320/414 ≈ 0.773, so layoutScale clamps to 0.85 in this preview.
        AvatarSection(
            energyValue = 1234,
            planStatusText = "今天还有2个任务哦～",
            planProgress = 0.6f,
            avatarUrl = null,
            onEnergyClick = {},
            onAvatarClick = {}
        )

}
