/*
 * Shows a modal bottom sheet with up to five side-by-side scrolling wheels, one per list of
 * labels, and reports the chosen row index of each. The public composable owns the selection list:
 * it clamps the initial indices, passes every change through the optional coercion, forwards it to
 * onSelectionChange and hands the current list to onConfirm. MultiColumnPickerContent stacks
 * header, optional banner, wheels, optional warning and confirm button, and decides the wheel
 * height. MultiColumnPickerWheels draws a fixed highlight plate under the columns, and each
 * ColumnPickerColumn scrolls to its selected row, snaps to the nearest row when scrolling stops
 * and reports it upward. Selection flows down as indices and back up as (column, row) callbacks,
 * and each new index flowing down scrolls the wheel again.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlin.math.abs
import kotlin.math.min

/** MBTI 选择弹层内容区高度。 */
val mbtiPickerSheetContentHeightDp = 422.dp

/** 性别选择弹层内容区高度。 */
val genderPickerSheetContentHeightDp = 287.dp

/** Onboarding 仅带 banner 时，滚筒上下的留白。 */
private val MbtiOnboardingWheelVerticalInsetDp = 42.dp

/** 快速创建提醒时间滚筒：非选中行与冒号的灰色。 */
private val QuickCreateReminderWheelMuted = Color(0xFF383838)

/**
 * 多列滚轮底部弹层（最多取前 5 列，可按列开启循环）。
 *
 * - [bannerText]／[onBannerClick] 同时给出时，在滚筒上方显示可点击的蓝色胶囊 banner（字 [ColorPalette.systemBlue0A84FF]，底 [ColorPalette.surfaceBlueE8F1FC]）。
 * - [PickerSheetStyle.Onboarding] 且带 [fixedContentHeight] 时，滚筒占满内容区剩余高度；否则滚筒高度固定（Default 180dp，提醒时间 216dp；Onboarding 147dp）。
 *
 * @param sheetTitleFontWeight 弹窗标题字重。
 * @param subtitleText 为空或空白时不显示副标题。
 * @param confirmEnabled 为 false 时确认按钮不触发 [onConfirm]。
 * @param footerWarningText 非空白时，在滚筒与确认按钮之间显示一行提示。
 * @param footerWarningSlotReserved 为 true 时即使无提示文案也预留 36dp 高的提示区。
 * @param confirmButtonLabel 非 null 时替换确认按钮文案。
 */
@Composable
fun MultiColumnPickerBottomSheet(
    visible: Boolean,
    title: String,
    columns: List<List<String>>,
    initialSelection: List<Int>,
    loopEnabled: List<Boolean> = emptyList(),
    subtitleText: String? = null,
    bannerText: String? = null,
    onBannerClick: (() -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
    showCloseButton: Boolean = true,
    dismissibleByDrag: Boolean = true,
    style: PickerSheetStyle = PickerSheetStyle.Default,
    fixedContentHeight: Dp? = null,
    onLeadingBack: (() -> Unit)? = null,
    leadingBackContentDescription: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (List<Int>) -> Unit,
    onSelectionChange: (List<Int>) -> Unit = {},
    /** 对选中索引做修正后再写回。 */
    selectionCoercion: ((List<Int>) -> List<Int>)? = null,
    sheetTitleFontWeight: FontWeight = FontWeight.Medium,
    onboardingWheelHighlightCornerRadius: Dp = 145.dp,
    /**
     * 为 true 时，非选中行按与选中行的距离降低透明度。
     */
    dimAdjacentPickerRows: Boolean = true,
    /**
     * 非 Onboarding、且非提醒时间胶囊时选中区的圆角；不大于 0 时为直角。
     */
    defaultWheelHighlightCornerRadius: Dp = 0.dp,
    /** 副标题颜色。 */
    subtitleTextColor: Color? = null,
    /** false 时不触发 [onConfirm]。 */
    confirmEnabled: Boolean = true,
    /**
     * 滚筒外观；提醒时间样式使用灰色行字与两列之间的冒号。
     */
    wheelChrome: MultiColumnPickerWheelChrome = MultiColumnPickerWheelChrome.Standard,
    /** 非 null 且非空白时，滚筒与确认按钮之间的一行提示文案。 */
    footerWarningText: String? = null,
    footerWarningColor: Color = Color(0x80FF0000),
    /** 为 true 时始终预留提示区高度，切换文案时布局不跳动。 */
    footerWarningSlotReserved: Boolean = false,
    /** 非 null 时替换确认按钮文案。 */
    confirmButtonLabel: String? = null,
    useTallDarkRoundedConfirmButton: Boolean = false,
) {
    // While hidden nothing below is composed, so the remembered selection is dropped and starts
    // again from the initial selection the next time visible is true.
    if (!visible) return

    // Columns after the fifth are dropped, and everything below indexes by these columns, so extra
    // entries in loopEnabled or initialSelection are ignored.
    val normalizedColumns = remember(columns) { columns.take(5) }
    // Missing loop flags default to false; for example loopEnabled = [true] with three columns
    // gives [true, false, false].
    val normalizedLoop = remember(loopEnabled, normalizedColumns) {
        normalizedColumns.indices.map { loopEnabled.getOrElse(it) { false } }
    }
    // Clamps each initial index into its column: with column sizes [2, 2] and initialSelection
    // [5], column 0 becomes 1 and column 1, having no entry, becomes 0. An empty column gives
    // maxIndex 0, so its index is 0.
    val normalizedInitial = remember(initialSelection, normalizedColumns) {
        normalizedColumns.indices.map { col ->
            val maxIndex = (normalizedColumns[col].size - 1).coerceAtLeast(0)
            initialSelection.getOrElse(col) { 0 }.coerceIn(0, maxIndex)
        }
    }
    // Only the expanded and hidden states are used; when dismissibleByDrag is false the change to
    // Hidden is refused, so a drag cannot close the sheet.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { dismissibleByDrag || it != SheetValue.Hidden },
    )
    // Live selection for the whole sheet; the effect below overwrites it with the coerced value
    // after the first composition.
    var selectedIndices by remember { mutableStateOf(normalizedInitial) }

    // Whenever the clamped initial list changes, the selection is reset to it (after coercion),
    // discarding any scrolling done so far; this reset does not call onSelectionChange.
    LaunchedEffect(visible, normalizedInitial) {
        if (!visible) return@LaunchedEffect
        selectedIndices = selectionCoercion?.invoke(normalizedInitial) ?: normalizedInitial
    }
    LaunchedEffect(sheetState.currentValue) {
        if (sheetState.currentValue == SheetValue.Expanded) {
            // 展开后无需额外处理。
        }
    }

    // The scrim tint depends only on the style and is passed to the modal below.
    val scrimColor = pickerSheetScrimColor(style)

    // Replaces one column's index, runs the whole list through the coercion, stores it and reports
    // the stored result to onSelectionChange. An out-of-range column leaves the list unchanged but
    // it is still coerced and reported. Because the stored list flows back down to the wheels, a
    // coercion that alters a row makes that wheel scroll to the corrected row.
    fun setSelection(colIndex: Int, rowIndex: Int) {
        val next = selectedIndices.toMutableList().also {
            if (colIndex in it.indices) it[colIndex] = rowIndex
        }
        selectedIndices = selectionCoercion?.invoke(next) ?: next
        onSelectionChange(selectedIndices)
    }

    // The modal's dismiss request reaches onDismiss only when dismissibleByDrag is true; the
    // onDismiss given to the content below is passed on without that check.
    ProfileFloatingSheetModal(
        sheetState = sheetState,
        onDismissRequest = { if (dismissibleByDrag) onDismiss() },
        sheetGesturesEnabled = dismissibleByDrag,
        scrimColor = scrimColor,
    ) {
        // The confirm lambda checks confirmEnabled again, so onConfirm does not fire while
        // disabled even if the button still calls it, and it passes the selection as currently
        // stored.
        MultiColumnPickerContent(
            title = title,
            subtitleText = subtitleText,
            bannerText = bannerText,
            onBannerClick = onBannerClick,
            leadingContent = leadingContent,
            showCloseButton = showCloseButton,
            onLeadingBack = onLeadingBack,
            leadingBackContentDescription = leadingBackContentDescription,
            columns = normalizedColumns,
            loopEnabled = normalizedLoop,
            selectedIndices = selectedIndices,
            style = style,
            fixedContentHeight = fixedContentHeight,
            sheetTitleFontWeight = sheetTitleFontWeight,
            onboardingWheelHighlightCornerRadius = onboardingWheelHighlightCornerRadius,
            dimAdjacentPickerRows = dimAdjacentPickerRows,
            defaultWheelHighlightCornerRadius = defaultWheelHighlightCornerRadius,
            subtitleTextColor = subtitleTextColor,
            confirmEnabled = confirmEnabled,
            wheelChrome = wheelChrome,
            footerWarningText = footerWarningText,
            footerWarningColor = footerWarningColor,
            footerWarningSlotReserved = footerWarningSlotReserved,
            confirmButtonLabel = confirmButtonLabel,
            useTallDarkRoundedConfirmButton = useTallDarkRoundedConfirmButton,
            onSelectedChange = { col, row -> setSelection(col, row) },
            onDismiss = onDismiss,
            onConfirm = {
                if (!confirmEnabled) return@MultiColumnPickerContent
                onConfirm(selectedIndices)
            },
        )
    }
}

/**
 * Lays out the body from top to bottom: header, spacing that depends on whether a subtitle exists,
 * optional leading content, optional banner, wheels, optional warning and confirm button. With the
 * Onboarding style and a fixed height the wheels take whatever height is left; otherwise they get
 * a fixed height and the column wraps its content.
 */
@Composable
private fun MultiColumnPickerContent(
    title: String,
    subtitleText: String?,
    bannerText: String?,
    onBannerClick: (() -> Unit)?,
    leadingContent: (@Composable () -> Unit)?,
    showCloseButton: Boolean,
    onLeadingBack: (() -> Unit)?,
    leadingBackContentDescription: String?,
    columns: List<List<String>>,
    loopEnabled: List<Boolean>,
    selectedIndices: List<Int>,
    style: PickerSheetStyle,
    fixedContentHeight: Dp?,
    sheetTitleFontWeight: FontWeight,
    onboardingWheelHighlightCornerRadius: Dp,
    dimAdjacentPickerRows: Boolean,
    defaultWheelHighlightCornerRadius: Dp,
    subtitleTextColor: Color?,
    confirmEnabled: Boolean,
    wheelChrome: MultiColumnPickerWheelChrome,
    footerWarningText: String?,
    footerWarningColor: Color,
    footerWarningSlotReserved: Boolean,
    confirmButtonLabel: String?,
    useTallDarkRoundedConfirmButton: Boolean,
    onSelectedChange: (column: Int, row: Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Fill-height mode needs both conditions, because the wheels then use weight(1f) against the
    // fixed column height.
    val isOnboardingFillHeight = style == PickerSheetStyle.Onboarding && fixedContentHeight != null
    // Blank strings count as absent, both for the warning and for the subtitle handed to the
    // header.
    val footerW = footerWarningText?.takeIf { it.isNotBlank() }
    val subtitle = subtitleText?.takeIf { it.isNotBlank() }
    // Onboarding 下只有 banner、没有副标题和返回按钮时，省略副标题区。
    val omitSubtitleForBannerOnly = style == PickerSheetStyle.Onboarding &&
        !bannerText.isNullOrBlank() && onBannerClick != null && onLeadingBack == null &&
        subtitleText.isNullOrBlank()
    // Fill-height mode keeps 36dp under the confirm button; every other layout uses 16dp.
    val contentPadding = if (isOnboardingFillHeight) {
        PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 36.dp)
    } else {
        PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (fixedContentHeight != null) Modifier.height(fixedContentHeight) else Modifier)
            .padding(contentPadding),
    ) {
        // The banner-only flag also switches the header to its alternate title layout.
        ProfilePickerSheetChromeHeader(
            spec = style.toPickerChromeSpec(),
            style = style,
            title = title,
            subtitleText = subtitle,
            subtitleVariant = ProfilePickerSubtitleVariant.PickerColumn,
            subtitleTextColor = subtitleTextColor,
            sheetTitleFontWeight = sheetTitleFontWeight,
            showCloseButton = showCloseButton,
            onDismiss = onDismiss,
            onLeadingBack = onLeadingBack,
            leadingBackContentDescription = leadingBackContentDescription,
            mbtiOnboardingTitleLayout = omitSubtitleForBannerOnly,
        )
        // At most one of these two spacers appears: no subtitle outside banner-only mode gives 4dp
        // for Onboarding or 16dp otherwise; a subtitle gives 23dp or 16dp; banner-only mode adds
        // neither, since that flag already requires a blank subtitle.
        if (!omitSubtitleForBannerOnly && subtitleText.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(if (style == PickerSheetStyle.Onboarding) 4.dp else 16.dp))
        }
        if (!subtitleText.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(if (style == PickerSheetStyle.Onboarding) 23.dp else 16.dp))
        }
        // Caller content sits between header and banner, with 16dp below it.
        if (leadingContent != null) {
            leadingContent()
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The banner needs both text and a click handler; text alone shows nothing.
        if (!bannerText.isNullOrBlank() && onBannerClick != null) {
            // A 999dp radius on a 40dp-high box gives fully round ends, and the same shape is used
            // for clip and border so they match.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(ColorPalette.surfaceBlueE8F1FC)
                    .border(
                        width = 1.dp,
                        color = ColorPalette.systemBlue0A84FF,
                        shape = RoundedCornerShape(999.dp),
                    )
                    .clickable { onBannerClick() }
                    .padding(start = 13.dp, end = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Decorative icons carry no content description, and an unspecified tint keeps
                    // the drawable's own colours.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_mbti),
                        contentDescription = null,
                        modifier = Modifier.size(width = 13.dp, height = 13.dp),
                        tint = Color.Unspecified,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The weighted text fills the middle, pushing the arrow to the right edge.
                    Text(
                        modifier = Modifier.weight(1f),
                        text = bannerText,
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = ColorPalette.systemBlue0A84FF,
                            fontSize = 16.sp,
                        ),
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.ic_arrow_blue_right),
                        contentDescription = null,
                        modifier = Modifier.size(width = 14.dp, height = 12.dp),
                        tint = Color.Unspecified,
                    )
                }
            }
            // Space under the banner: 0dp in fill-height banner-only mode, where the 42dp inset
            // above the wheels follows instead, 23dp in other fill-height layouts and 16dp
            // otherwise.
            Spacer(
                modifier = Modifier.height(
                    if (isOnboardingFillHeight && omitSubtitleForBannerOnly) {
                        0.dp
                    } else {
                        if (isOnboardingFillHeight) 23.dp else 16.dp
                    },
                ),
            )
        }
        if (isOnboardingFillHeight) {
            if (omitSubtitleForBannerOnly) {
                // 滚筒上下各留出固定留白，其余高度给滚筒。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    Spacer(modifier = Modifier.height(MbtiOnboardingWheelVerticalInsetDp))
                    // BoxWithConstraints measures the height left after both insets and passes it
                    // to the wheels as pickerHeight, so the wheels shrink or grow with the sheet
                    // height.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    ) {
                        MultiColumnPickerWheels(
                            style = style,
                            pickerHeight = maxHeight,
                            columns = columns,
                            loopEnabled = loopEnabled,
                            selectedIndices = selectedIndices,
                            onboardingWheelHighlightCornerRadius = onboardingWheelHighlightCornerRadius,
                            defaultWheelHighlightCornerRadius = defaultWheelHighlightCornerRadius,
                            wheelChrome = wheelChrome,
                            dimAdjacentPickerRows = dimAdjacentPickerRows,
                            onSelectedChange = onSelectedChange,
                        )
                    }
                    Spacer(modifier = Modifier.height(MbtiOnboardingWheelVerticalInsetDp))
                }
            } else {
                // Without the banner-only layout the wheels take all remaining height, followed by
                // a fixed 39dp gap.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    MultiColumnPickerWheels(
                        style = style,
                        pickerHeight = maxHeight,
                        columns = columns,
                        loopEnabled = loopEnabled,
                        selectedIndices = selectedIndices,
                        onboardingWheelHighlightCornerRadius = onboardingWheelHighlightCornerRadius,
                        defaultWheelHighlightCornerRadius = defaultWheelHighlightCornerRadius,
                        wheelChrome = wheelChrome,
                        dimAdjacentPickerRows = dimAdjacentPickerRows,
                        onSelectedChange = onSelectedChange,
                    )
                }
                Spacer(modifier = Modifier.height(39.dp))
            }
        } else {
            // Fixed wheel heights: 216dp for the Default style with reminder-time chrome, 180dp
            // for other Default wheels and 147dp for Onboarding without a fixed sheet height. A
            // 24dp gap follows.
            MultiColumnPickerWheels(
                style = style,
                pickerHeight = if (style == PickerSheetStyle.Default) {
                    if (wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime) {
                        216.dp
                    } else {
                        180.dp
                    }
                } else {
                    147.dp
                },
                columns = columns,
                loopEnabled = loopEnabled,
                selectedIndices = selectedIndices,
                onboardingWheelHighlightCornerRadius = onboardingWheelHighlightCornerRadius,
                defaultWheelHighlightCornerRadius = defaultWheelHighlightCornerRadius,
                wheelChrome = wheelChrome,
                dimAdjacentPickerRows = dimAdjacentPickerRows,
                onSelectedChange = onSelectedChange,
            )
            Spacer(modifier = Modifier.height(24.dp))
        }
        // A reserved slot always takes 8 + 36 + 16 = 60dp whether text is present or not, so
        // toggling the warning does not move the button; the text inside is limited to two lines
        // with an ellipsis.
        if (footerWarningSlotReserved) {
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp),
                contentAlignment = Alignment.Center,
            ) {
                if (footerW != null) {
                    Text(
                        text = footerW,
                        modifier = Modifier.fillMaxWidth(),
                        color = footerWarningColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        } else if (footerW != null) {
            // Without a reserved slot the warning adds height only when present, and its text has
            // no line limit.
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = footerW,
                modifier = Modifier.fillMaxWidth(),
                color = footerWarningColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // The button's enabled state follows confirmEnabled, and the onConfirm it calls is the
        // lambda already gated in the caller.
        ProfilePickerSheetChromeSaveButton(
            style = style,
            onConfirm = onConfirm,
            enabled = confirmEnabled,
            buttonLabel = confirmButtonLabel,
            useTallDarkRoundedPrimary = useTallDarkRoundedConfirmButton,
        )
    }
}

/**
 * Draws a white box of pickerHeight, a highlight plate one row high centred in it, and the columns
 * in equal-width slots over the plate. The plate stays still while the lists scroll; it lines up
 * with the selected row because each column pads its list so the first visible row, with zero
 * offset, sits in the vertical centre.
 */
@Composable
private fun MultiColumnPickerWheels(
    style: PickerSheetStyle,
    pickerHeight: Dp,
    columns: List<List<String>>,
    loopEnabled: List<Boolean>,
    selectedIndices: List<Int>,
    onboardingWheelHighlightCornerRadius: Dp,
    defaultWheelHighlightCornerRadius: Dp,
    wheelChrome: MultiColumnPickerWheelChrome,
    dimAdjacentPickerRows: Boolean,
    onSelectedChange: (column: Int, row: Int) -> Unit,
) {
    // Reminder-time chrome only counts here in the Default style; with Onboarding the plate shape,
    // colour and height fall back to the Onboarding values.
    val quickCreateReminder = wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime &&
        style == PickerSheetStyle.Default
    // Plate height: 42dp for reminder time, 40dp for Default and 36dp otherwise.
    val wheelRowHeight = when {
        quickCreateReminder -> 42.dp
        style == PickerSheetStyle.Default -> 40.dp
        else -> 36.dp
    }
    // 选中区形状：提醒时间为胶囊，Default 用默认圆角，Onboarding 用引导圆角。
    val selectionShape = when {
        quickCreateReminder -> RoundedCornerShape(999.dp)
        style == PickerSheetStyle.Default -> {
            // A zero or negative radius gives square corners.
            if (defaultWheelHighlightCornerRadius > 0.dp) {
                RoundedCornerShape(defaultWheelHighlightCornerRadius)
            } else {
                RoundedCornerShape(0.dp)
            }
        }
        else -> RoundedCornerShape(onboardingWheelHighlightCornerRadius)
    }
    // Plate colour follows the same three cases: reminder time, Default at 70% alpha, and a light
    // grey otherwise.
    val wrapPlate = when {
        quickCreateReminder -> ColorPalette.taskQuickCreateCalendarTodayCellBg
        style == PickerSheetStyle.Default -> ColorPalette.inputPopupFieldBackground.copy(alpha = 0.7f)
        else -> Color(0xFFF7F7F7)
    }
    // Only Default wheels get 24dp rounded outer corners.
    val wheelShape = when {
        style == PickerSheetStyle.Default -> RoundedCornerShape(24.dp)
        else -> RoundedCornerShape(0.dp)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(pickerHeight)
            .clip(wheelShape)
            .background(Color(0xFFFFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Drawn before the Row so it sits beneath the labels.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(wheelRowHeight)
                .clip(selectionShape)
                .background(wrapPlate),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(pickerHeight)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each column gets equal weight; its callback adds the column index before passing the
            // row up.
            columns.forEachIndexed { colIndex, labels ->
                ColumnPickerColumn(
                    modifier = Modifier.weight(1f),
                    items = labels,
                    loop = loopEnabled.getOrElse(colIndex) { false },
                    selectedIndex = selectedIndices.getOrElse(colIndex) { 0 },
                    style = style,
                    pickerHeight = pickerHeight,
                    wheelChrome = wheelChrome,
                    dimAdjacentPickerRows = dimAdjacentPickerRows,
                    onSelectedChange = { idx -> onSelectedChange(colIndex, idx) },
                )
                // Separators go only between columns: a 20dp colon when reminder-time chrome in
                // the Default style shows exactly two columns, otherwise a 4dp gap.
                if (colIndex != columns.lastIndex) {
                    if (quickCreateReminder && columns.size == 2) {
                        Box(
                            modifier = Modifier.width(20.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = ":",
                                color = QuickCreateReminderWheelMuted,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Normal,
                                lineHeight = 18.sp,
                            )
                        }
                    } else {
                        Spacer(modifier = Modifier.width(4.dp))
                    }
                }
            }
        }
    }
}

/**
 * One wheel: a LazyColumn of fixed-height rows, repeated when looping, with two effects. One
 * scrolls to the selected row whenever it changes; the other snaps to the nearest row after any
 * scroll ends and reports that row's label index.
 */
@Composable
private fun ColumnPickerColumn(
    modifier: Modifier,
    items: List<String>,
    loop: Boolean,
    selectedIndex: Int,
    style: PickerSheetStyle,
    pickerHeight: Dp,
    wheelChrome: MultiColumnPickerWheelChrome,
    dimAdjacentPickerRows: Boolean,
    onSelectedChange: (Int) -> Unit,
) {
    // Row height depends only on the chrome, 42dp or 40dp, not on the style.
    val itemHeight = when (wheelChrome) {
        MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime -> 42.dp
        MultiColumnPickerWheelChrome.Standard -> 40.dp
    }
    val listState = rememberLazyListState()
    // Half the spare height pads top and bottom, so row i is centred when it is the first visible
    // item with zero offset; for example 180dp with 40dp rows gives 70dp, and 70 + 40 + 70 = 180.
    val verticalPadding = (pickerHeight - itemHeight) / 2
    val dataSize = items.size
    // A looping column repeats its labels 100 times; for example 12 labels become 1200 rows. An
    // empty column gives 0 rows.
    val repeatCount = if (loop && dataSize > 0) 100 else 1
    val totalItems = dataSize * repeatCount

    // 滚动到选中项；循环列定位到中间一轮。
    LaunchedEffect(items, selectedIndex, loop) {
        // An empty column has nothing to scroll to.
        if (dataSize == 0) return@LaunchedEffect
        // Looping columns jump to the same label in the middle round so the user can scroll far
        // either way; for example 12 labels and selectedIndex 3 give 50 * 12 + 3 = 603. Any change
        // of selectedIndex, from a tap or a coercion, therefore recentres a looping wheel.
        val target = if (loop) {
            val centerCycle = repeatCount / 2
            centerCycle * dataSize + selectedIndex.coerceIn(0, dataSize - 1)
        } else {
            selectedIndex.coerceIn(0, dataSize - 1)
        }
        // scrollToItem jumps without animation.
        listState.scrollToItem(target)
    }

    // 滚动停止后吸附到最近一行，并回调选中项。
    val density = LocalDensity.current
    // Reading the flag here restarts the snap effect each time scrolling starts or stops.
    val isScrolling = listState.isScrollInProgress
    LaunchedEffect(isScrolling, dataSize, loop) {
        if (dataSize == 0) return@LaunchedEffect
        // The effect acts only once scrolling has stopped.
        if (listState.isScrollInProgress) return@LaunchedEffect
        val itemPx = with(density) { itemHeight.toPx() }
        val firstIndex = listState.firstVisibleItemIndex
        val firstScrollPx = listState.firstVisibleItemScrollOffset
        // Rounds to the nearer row: with 40dp rows at density 2.5 (100px), first index 603 and
        // offset 60px, which exceeds 50px, give 604, while offset 40px keeps 603. The result is
        // clamped into the list.
        val target = (firstIndex + if (firstScrollPx > itemPx / 2) 1 else 0)
            .coerceIn(0, (totalItems - 1).coerceAtLeast(0))
        // A row already in place is not animated again: that scroll would end, fire this effect
        // and snap once more, every frame, for as long as the sheet is open.
        if (target != firstIndex || firstScrollPx != 0) listState.animateScrollToItem(target)
        // Maps back to a label index: row 604 in a 12-label loop gives 604 % 12 = 4. It is
        // reported even if unchanged, so onSelectionChange can fire with the same list after any
        // scroll.
        val snapped = if (loop && dataSize > 0) target % dataSize else target.coerceIn(0, dataSize - 1)
        onSelectedChange(snapped)
    }

    // Content padding, not item spacing, lets the first and last rows reach the centre.
    LazyColumn(
        modifier = modifier,
        state = listState,
        contentPadding = PaddingValues(vertical = verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (totalItems == 0) return@LazyColumn
        // Each row maps back to its label by modulo; in a non-looping column that is its own
        // index.
        items(totalItems) { globalIndex ->
            val realIndex = if (dataSize == 0) 0 else globalIndex % dataSize
            // In a looping column every copy of the selected label counts as selected, not only
            // the one in the middle round.
            val isSelected = realIndex == selectedIndex
            // Distance drives the dimming; looping columns measure the shorter way round, for
            // example 12 labels, row 11 and selection 0 give min(11, 1) = 1.
            val distance = if (dataSize == 0) 0 else {
                val d = abs(realIndex - selectedIndex)
                if (loop && dataSize > 1) min(d, dataSize - d) else d
            }
            // A tap reports the row without scrolling; the wheel moves once the new index comes
            // back down as selectedIndex.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .clickable {
                        onSelectedChange(realIndex)
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Reminder time and Onboarding use 18sp labels; Default uses 16sp with the theme's
                // line height.
                val labelFontSize = when {
                    wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime -> 18.sp
                    style == PickerSheetStyle.Default -> 16.sp
                    else -> 18.sp
                }
                val wheelLineHeight = when {
                    wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime -> 18.sp
                    style == PickerSheetStyle.Default -> MaterialTheme.typography.bodyMedium.lineHeight
                    else -> 18.sp
                }
                // Labels never wrap and are clipped to a single line.
                Text(
                    text = items[realIndex],
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = pickerWheelRowTextColor(
                            wheelChrome = wheelChrome,
                            dimAdjacentPickerRows = dimAdjacentPickerRows,
                            style = style,
                            isSelected = isSelected,
                            distanceFromSelected = distance,
                        ),
                        fontSize = labelFontSize,
                        fontWeight = when {
                            // Reminder-time rows are never bold; otherwise the selected row is
                            // SemiBold in Default and Medium in Onboarding.
                            wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime ->
                                FontWeight.Normal
                            style == PickerSheetStyle.Default -> {
                                if (isSelected) FontWeight.SemiBold else FontWeight.Normal
                            }
                            else -> {
                                if (isSelected) FontWeight.Medium else FontWeight.Normal
                            }
                        },
                        lineHeight = wheelLineHeight,
                    ),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Picks a row colour in three tiers: reminder-time chrome with dimming uses near-black for the
 * selected row and the muted grey at 30% or 10% alpha; other dimming uses the primary text colour
 * at full, 30% or 10% alpha by distance; without dimming only selected versus not selected
 * matters, and the style picks the colours.
 */
private fun pickerWheelRowTextColor(
    wheelChrome: MultiColumnPickerWheelChrome,
    dimAdjacentPickerRows: Boolean,
    style: PickerSheetStyle,
    isSelected: Boolean,
    distanceFromSelected: Int,
): Color {
    if (wheelChrome == MultiColumnPickerWheelChrome.TaskQuickCreateReminderTime &&
        dimAdjacentPickerRows
    ) {
        return when {
            isSelected -> Color(0xFF1A1A1A)
            distanceFromSelected == 1 -> QuickCreateReminderWheelMuted.copy(alpha = 0.3f)
            else -> QuickCreateReminderWheelMuted.copy(alpha = 0.1f)
        }
    }
    if (dimAdjacentPickerRows) {
        val p = ColorPalette.textPrimary
        return when {
            isSelected -> p
            distanceFromSelected == 1 -> p.copy(alpha = 0.3f)
            else -> p.copy(alpha = 0.1f)
        }
    }
    // Reminder-time chrome without dimming also ends up here and follows the style's colours.
    return when (style) {
        PickerSheetStyle.Default -> {
            if (isSelected) ColorPalette.profileTextPrimary else ColorPalette.profileTextPlaceholder
        }
        else -> {
            if (isSelected) ColorPalette.textPrimary else ColorPalette.profileTextPlaceholder
        }
    }
}

/**
 * Default-style preview with four two-label columns, all starting at index 0.
 */
@Preview(showBackground = true, showSystemUi = false)
@Composable
private fun MultiColumnPickerBottomSheetPreview() {
    NookclientTheme {
        MultiColumnPickerBottomSheet(
            visible = true,
            title = "MBTI",
            columns = listOf(
                listOf("E", "I"),
                listOf("S", "N"),
                listOf("T", "F"),
                listOf("J", "P"),
            ),
            initialSelection = listOf(0, 0, 0, 0),
            onDismiss = {},
            onConfirm = {},
        )
    }
}

/**
 * Onboarding preview without fixedContentHeight, so the wheel uses the fixed 147dp height, and
 * without a banner.
 */
@Preview(showBackground = true, showSystemUi = false)
@Composable
private fun OnboardingGenderPickerBottomSheetPreview() {
    NookclientTheme {
        MultiColumnPickerBottomSheet(
            visible = true,
            title = "Gender",
            columns = listOf(listOf("Male", "Female")),
            initialSelection = listOf(0),
            style = PickerSheetStyle.Onboarding,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
