/*
 * Shows a modal bottom sheet for picking a province, a city and, optionally, a district from a
 * region tree that is read from a bundled JSON asset. The composable keeps its state in remembered
 * values: one list per level, a three-slot selected path and the index of the level being shown.
 * Effects load the data first, then place the selection from an initial address string through
 * parseAddressToPath and matchNodeByAddress, and then scroll the list to the chosen node. Tapping
 * a row fills that slot, clears deeper slots and moves down a level; tabs let the user go back up
 * under canTapTab. The save button joins the chosen names with spaces and reports them only when
 * canSave allows.
 */
package com.lorvoro.nook_client.ui.components

import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.readText
import kotlin.io.use

/**
 * Tag for the debug trace that records how the initial address was resolved.
 */
private const val REGION_SHEET_LOG_TAG = "ThreeLevelRegionSheet"

/**
 * 加载中国城市数据
 */
private suspend fun loadChinaCityData(context: Context): List<RegionNode> = withContext(Dispatchers.IO) {
    // Any failure to read or parse the asset gives an empty list instead of an exception, so the
    // sheet shows no rows and the positioning effect returns early.
    try {
        val jsonString = context.assets.open("china_city.json").bufferedReader().use { it.readText() }
        // The anonymous TypeToken subclass keeps the generic List<RegionNode> type at runtime, so
        // Gson builds RegionNode elements rather than untyped maps.
        val type = object : TypeToken<List<RegionNode>>() {}.type
        Gson().fromJson(jsonString, type)
    } catch (e: Exception) {
        emptyList()
    }
}

/** 入驻页地区底板高度。 */
val onboardingRegionSheetHeightDp: Dp = 480.dp

/** 出生地：标题与 tab 之间的间距。 */
val birthplaceRegionSheetTitleToTabsSpacingDp: Dp = 18.dp

/** 所在地页：图钉标题行与「当前位置」横幅的间距。 */
val currentResidenceTitleToBannerSpacingDp: Dp = 14.dp

/** 所在地页：当前位置横幅与省/市/区 tab 行的间距。 */
val currentResidenceBannerToTabsSpacingDp: Dp = 33.dp

/** 图钉图标尺寸 17×20。 */
private val RegionLocationBannerIconWidth: Dp = 17.dp

/**
 * Paired with the width above; only the LocationBlue banner uses this non-square size, and the
 * dark style uses 18.dp.
 */
private val RegionLocationBannerIconHeight: Dp = 20.dp

/** 图钉样式横幅：左右 padding 11 / 16，图标与正文间距 8。 */
private val RegionLocationBannerPaddingStart: Dp = 11.dp

private val RegionLocationBannerPaddingEnd: Dp = 16.dp

private val RegionLocationBannerIconTextGap: Dp = 8.dp

/**
 * 三级联动地址选择底板（省/市/区）
 *
 * 数据来源于 assets/china_city.json，包含 3 级行政区划（省、市、区）。
 * 地址展示格式：省 市 区
 *
 * @param visible 是否显示
 * @param title 标题
 * @param subtitleText 副标题（为空白时不显示）
 * @param initialAddress 初始地址（格式：省 市 区，例如"北京市 北京市 东城区"）
 * - 若为空：从首层（顶级省级）开始选择
 * - 若非空：尝试解析并定位到对应各级地址，格式如 "北京市 东城区" 或 "浙江省 杭州市"
 * @param bannerText 横幅文案（可选，有值+onBannerClick时显示）
 * @param onBannerClick 横幅点击回调（可选，无值时不显示横幅）
 * @param bannerStyle 横幅样式（[RegionBannerStyle.LocationBlue] 为图钉样式）
 * @param dismissibleByDrag 是否允许关闭底板；否时拒绝切换到 Hidden，且忽略关闭请求
 * @param style 底板样式（决定高度与间距）
 * @param onLeadingBack 标题栏返回回调（可选）
 * @param leadingBackContentDescription 返回按钮的无障碍描述
 * @param onDismiss 关闭回调
 * @param onConfirm 确定回调（返回格式化地址字符串）
 * @param includeDistrict 是否包含区/县一级
 */
@Composable
fun ThreeLevelRegionBottomSheet(
    visible: Boolean,
    title: String,
    subtitleText: String? = null,
    initialAddress: String?,
    bannerText: String? = null,
    onBannerClick: (() -> Unit)? = null,
    bannerStyle: RegionBannerStyle = RegionBannerStyle.DefaultDark,
    showCloseButton: Boolean = true,
    dismissibleByDrag: Boolean = true,
    style: PickerSheetStyle = PickerSheetStyle.Default,
    onLeadingBack: (() -> Unit)? = null,
    leadingBackContentDescription: String? = null,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    sheetTitleFontWeight: FontWeight = FontWeight.Medium,
    /**
     * 仅当 [style] 为 [PickerSheetStyle.Onboarding] 时使用；传 `null` 时为 504.dp。
     */
    onboardingSheetHeightDp: Dp? = null,
    /**
     * 仅当 [style] 为 [PickerSheetStyle.Onboarding] 时：标题与下方内容之间的 [Spacer]；`null` 时使用默认间距。
     */
    onboardingTitleToTabsSpacingDp: Dp? = null,
    /**
     * 仅当 [style] 为 [PickerSheetStyle.Onboarding] 且显示横幅时：标题与横幅之间的 [Spacer]。
     */
    onboardingTitleToBannerSpacingDp: Dp? = null,
    /**
     * 仅当 [style] 为 [PickerSheetStyle.Onboarding] 时：横幅与省/市/区 tab 行之间的 [Spacer]。
     */
    onboardingBannerToTabsSpacingDp: Dp? = null,

    includeDistrict: Boolean = true
) {
    // Returning before any remember call means all picker state leaves composition while hidden,
    // so each reopening starts at level 0 and reloads the asset.
    if (!visible) return

    val context = LocalContext.current
    // skipPartiallyExpanded makes the sheet open straight to full height, and confirmValueChange
    // can veto any move to Hidden.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { newValue ->
            when {
                // With dismissibleByDrag false, a request to go to Hidden returns false and is
                // refused, while Expanded is still allowed; with it true, every change is
                // accepted.
                !dismissibleByDrag -> newValue != SheetValue.Hidden
                else -> true
            }
        },
    )

    // 加载数据
    var allRegions by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    // level1List holds the root (province) nodes, level2List the children of the chosen province
    // and level3List the children of the chosen city; each is replaced as a whole, never edited in
    // place.
    var level1List by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    var level2List by remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    var level3List by remember { mutableStateOf<List<RegionNode>>(emptyList()) }

    // 当前选中的各级
    var selectedPath by remember { mutableStateOf<Array<RegionNode?>>(arrayOfNulls(3)) }

    // 当前展示哪一级列表（0/1/2）
    var level by remember { mutableStateOf(0) }

    // One scroll state serves all three levels, so a level switch keeps the old offset unless the
    // scroll effect below moves it.
    val regionListState = rememberLazyListState()

    // 加载数据
    LaunchedEffect(Unit) {
        // Runs once each time the sheet enters composition; the read and parse run on the IO
        // dispatcher inside loadChinaCityData.
        val regions = loadChinaCityData(context)
        allRegions = regions
        // allRegions keeps the full tree apart from level1List, so the positioning effect can
        // reset the first level from it.
        level1List = regions
    }

    // 数据加载完成后再根据 initialAddress 定位（initialAddress 可能早于数据加载传入，需在此联动）
    LaunchedEffect(allRegions, initialAddress, includeDistrict) {
        // Keyed on allRegions, this effect runs again when the data arrives, so an initialAddress
        // passed before loading still takes effect; until then it does nothing.
        if (allRegions.isEmpty()) return@LaunchedEffect

        // 有 initialAddress：解析地址并定位到对应各级
        if (!initialAddress.isNullOrBlank()) {
            // The returned Array is destructured by position as province, city and district; any
            // of them may be null.
            val (prov, city, district) = parseAddressToPath(initialAddress, allRegions)

            level1List = allRegions
            if (prov != null) {
                level2List = prov.children ?: emptyList()
                // The district list is filled only when a city was matched; otherwise it stays
                // empty.
                level3List = if (city != null) city.children ?: emptyList() else emptyList()
            } else {
                level2List = emptyList()
                level3List = emptyList()
            }

            // Without districts, a matched district is dropped and the visible level is capped at
            // 1, e.g. three matched parts give the path [prov, city, null] and level 1.
            if (includeDistrict) {
                selectedPath = arrayOf(prov, city, district)
                // The list opened is the deepest matched level, so a fully matched address opens
                // on the district list; if no province matched, the path is all null and level 0
                // shows.
                level = when {
                    district != null -> 2
                    city != null -> 1
                    else -> 0
                }
            } else {
                selectedPath = arrayOf(prov, city, null)
                level = if (city != null) 1 else 0
            }
            // Debug trace of the raw address, the matched names and the level that results.
            Log.d(
                REGION_SHEET_LOG_TAG,
                "initialAddress联动: raw=\"$initialAddress\" includeDistrict=$includeDistrict -> " +
                    "省=${prov?.name} 市=${city?.name} 区=${district?.name} currentLevel=$level",
            )
        }
        // 无 initialAddress：保持首层，不做默认选中
    }

    // 滚动到当前层已选中的节点
    LaunchedEffect(level, initialAddress, selectedPath[0]?.name, selectedPath[1]?.name, selectedPath[2]?.name) {
        // Keys use the selected names rather than the array, because selectedPath becomes a new
        // array on every change; the list is read from the same helper as the rendered rows, so
        // the indices agree.
        val list = currentList(includeDistrict, level, level1List, level2List, level3List)
        val target = selectedPath.getOrNull(level)
        if (target != null && list.isNotEmpty()) {
            // First matches name and postalCode together, with a null code treated as an empty
            // string, then falls back to the first node with the same name; -1 from both means no
            // scroll.
            val index = list.indexOfFirst { node ->
                node.name == target.name && (node.postalCode ?: "") == (target.postalCode ?: "")
            }.takeIf { it >= 0 } ?: list.indexOfFirst { it.name == target.name }
            if (index >= 0) regionListState.scrollToItem(index)
        }
    }

    // 选中某级节点：清空下级；有子级时进入下一级并刷新下级列表
    fun onItemClick(node: RegionNode) {
        // Writing a fresh copy back to the state is what triggers recomposition; changing the
        // existing array in place would leave the state reference unchanged.
        val newSelected = selectedPath.copyOf()
        newSelected[level] = node
        // 清除下级选择
        for (i in level + 1 until 3) {
            newSelected[i] = null
        }
        selectedPath = newSelected

        // Without districts, a pick on the city level stays on that level; a pick on the province
        // level still advances to cities.
        if (includeDistrict || level != 1) {
            val hasChildren = !node.children.isNullOrEmpty()
            // A node with no children, or any pick on level 2, keeps the current level, so the
            // user stays on the list with the check mark moved.
            if (level < 2 && hasChildren) {
                level += 1
                when (level) {
                    1 -> {
                        // A new province replaces the city list and empties the district list, so
                        // no stale districts are left for the next step.
                        level2List = node.children ?: emptyList()
                        level3List = emptyList()
                    }
                    2 -> level3List = node.children ?: emptyList()
                }
            }
        }
    }

    // The dismiss callback passed here calls onDismiss only when dismissibleByDrag is true, so
    // scrim taps and back requests are ignored otherwise.
    ProfileFloatingSheetModal(
        sheetState,
        { if (dismissibleByDrag) onDismiss() },
        dismissibleByDrag,
        pickerSheetScrimColor(style),
    ) {
        val isOnboarding = style == PickerSheetStyle.Onboarding
        // Onboarding uses the caller's height or 504.dp; Default is fixed at 418.dp, and the list
        // below fills whatever height is left.
        val h = when (style) {
            PickerSheetStyle.Onboarding -> onboardingSheetHeightDp ?: 504.dp
            PickerSheetStyle.Default -> 418.dp
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(h),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 16.dp,
                        end = 16.dp,
                        bottom = if (isOnboarding) 36.dp else 16.dp,
                    ),
            ) {
                // A blank subtitle counts as none, which picks the no-subtitle spacing below and
                // keeps the header from showing an empty line.
                val subtitle = if (!subtitleText.isNullOrBlank()) subtitleText else null
                val hasBanner = !bannerText.isNullOrBlank() && onBannerClick != null
                // The spacing overrides apply only in Onboarding style; in Default they are
                // ignored, and the 0.dp fallbacks are read only when the matching flag is true.
                val useTitleToTabs = isOnboarding && onboardingTitleToTabsSpacingDp != null
                val titleToTabs = onboardingTitleToTabsSpacingDp ?: 0.dp
                val useTitleToBanner = isOnboarding && hasBanner && onboardingTitleToBannerSpacingDp != null
                val titleToBanner = onboardingTitleToBannerSpacingDp ?: 0.dp

                ProfilePickerSheetChromeHeader(
                    spec = style.toPickerChromeSpec(),
                    style = style,
                    title = title,
                    subtitleText = subtitle,
                    subtitleVariant = ProfilePickerSubtitleVariant.RegionSheet,
                    sheetTitleFontWeight = sheetTitleFontWeight,
                    showCloseButton = showCloseButton,
                    onDismiss = onDismiss,
                    onLeadingBack = onLeadingBack,
                    leadingBackContentDescription = leadingBackContentDescription,
                    mbtiOnboardingTitleLayout = false,
                )

                // 标题下方间距（无副标题）
                if (subtitle == null) {
                    // The tab override wins over the banner override: with both set to 18.dp and
                    // 14.dp in Onboarding, the gap is 18.dp; with neither it is 4.dp, and Default
                    // uses 16.dp.
                    Spacer(
                        Modifier.height(
                            when {
                                useTitleToTabs -> titleToTabs
                                useTitleToBanner -> titleToBanner
                                isOnboarding -> 4.dp
                                else -> 16.dp
                            },
                        ),
                    )
                }

                // 副标题下
                if (subtitle != null) {
                    // With a subtitle, the title-to-banner override is never used; only the tab
                    // override, 23.dp for Onboarding or 16.dp otherwise, applies.
                    Spacer(
                        Modifier.height(
                            if (useTitleToTabs) titleToTabs else if (isOnboarding) 23.dp else 16.dp,
                        ),
                    )
                }

                // 横幅点击（有 onBannerClick 时显示）：图标 + 间距 + 文案
                if (!bannerText.isNullOrBlank() && onBannerClick != null) {
                    // LocationBlue draws a light fill, a 1.dp theme border, a pin icon and
                    // theme-coloured text; the other style draws a dark fill with a white arrow
                    // and white text.
                    val isLocationBlue = bannerStyle == RegionBannerStyle.LocationBlue
                    val theme = ColorPalette.theme
                    val selectedFill = ColorPalette.cardSelectedFill
                    val bannerIconRes =
                        if (isLocationBlue) R.drawable.ic_location_pin else R.drawable.ic_arrow_right
                    // A 999.dp radius on a 40.dp-high box gives fully rounded ends; clip comes
                    // before background so the fill follows the shape, and padding comes last so
                    // the whole pill is tappable.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (!isLocationBlue) ColorPalette.profileTextPrimary else selectedFill)
                            .border(
                                if (isLocationBlue) 1.dp else 0.dp,
                                if (isLocationBlue) theme else Color.Transparent,
                                RoundedCornerShape(999.dp),
                            )
                            .clickable { onBannerClick() }
                            .padding(
                                start = if (isLocationBlue) RegionLocationBannerPaddingStart else 16.dp,
                                end = if (isLocationBlue) RegionLocationBannerPaddingEnd else 16.dp,
                            ),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                painter = painterResource(bannerIconRes),
                                contentDescription = null,
                                modifier = if (isLocationBlue) {
                                    Modifier.size(RegionLocationBannerIconWidth, RegionLocationBannerIconHeight)
                                } else {
                                    Modifier.size(18.dp)
                                },
                                tint = if (isLocationBlue) theme else Color.White,
                            )
                            Spacer(Modifier.width(if (isLocationBlue) RegionLocationBannerIconTextGap else 8.dp))
                            Text(
                                text = bannerText,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = if (!isLocationBlue) Color.White else theme,
                                    fontSize = if (isLocationBlue) 14.sp else 13.sp,
                                    fontWeight = if (isLocationBlue) FontWeight.Medium else FontWeight.Normal,
                                ),
                            )
                        }
                    }
                    // Gap from banner to tabs: the Onboarding override if given, else 23.dp for
                    // Onboarding and 16.dp for Default.
                    Spacer(
                        Modifier.height(
                            if (isOnboarding && onboardingBannerToTabsSpacingDp != null) {
                                onboardingBannerToTabsSpacingDp
                            } else if (isOnboarding) {
                                23.dp
                            } else {
                                16.dp
                            },
                        ),
                    )
                }
                // 省市区横向排列：单行 + 分隔线，仅当前 tab 带底线，允许点击
                run {
                    // Each tab shows the name chosen at that level or, when the slot is empty, the
                    // level's placeholder label.
                    val tabLabels = listOf(
                        selectedPath[0]?.name ?: stringResource(R.string.region_level_province),
                        selectedPath[1]?.name ?: stringResource(R.string.region_level_city),
                        selectedPath[2]?.name ?: stringResource(R.string.region_level_district),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Only province and city tabs are drawn when districts are excluded.
                        val tabCount = if (includeDistrict) 3 else 2
                        for (levelIdx in 0 until tabCount) {
                            val isActiveTab = level == levelIdx
                            // A tab is enabled only when the level above it has a selection, so
                            // the user can never open a list whose parent is unset.
                            val canTap = canTapTab(includeDistrict, selectedPath, levelIdx)
                            val hasSelection = selectedPath[levelIdx] != null
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = canTap,
                                    ) {
                                        // A tab switch changes only the visible level; it keeps
                                        // the selection and the cached lists, so the deeper lists
                                        // still match the chosen parents.
                                        if (canTap) level = levelIdx
                                    },
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(
                                    text = tabLabels[levelIdx],
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium.copy(
                                        color = when {
                                            // Colour priority: untappable tabs are greyed first,
                                            // then the active tab or a tab with a selection takes
                                            // the theme colour.
                                            !canTap -> ColorPalette.profileTextPlaceholder
                                            isActiveTab -> ColorPalette.theme
                                            hasSelection -> ColorPalette.theme
                                            else -> ColorPalette.profileTextPrimary
                                        },
                                        fontSize = 14.sp,
                                        fontWeight = if (!isActiveTab && !hasSelection) FontWeight.Normal else FontWeight.Medium,
                                    ),
                                )
                                Spacer(Modifier.height(4.dp))
                                // Every tab keeps a 2.dp underline slot, transparent when
                                // inactive, so the labels don't shift when the active tab changes.
                                Box(
                                    modifier = Modifier
                                        .height(2.dp)
                                        .width(32.dp)
                                        .background(
                                            if (isActiveTab) ColorPalette.theme else Color.Transparent,
                                        ),
                                )
                            }
                        }
                    }
                    // tab 下方的水平分割线
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .height(1.dp)
                            .background(ColorPalette.onboardingEnvironmentTabDivider),
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }
                // Rows come from the same helper the scroll effect uses, so the scroll index
                // points at the right row.
                val items = currentList(includeDistrict, level, level1List, level2List, level3List)
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    state = regionListState,
                ) {
                    // The level prefix keeps keys apart across levels; within one level, each
                    // node's name and postalCode pair must be unique, because LazyColumn needs
                    // distinct keys.
                    items(
                        items,
                        key = { item -> "${level}_${item.name}_${item.postalCode ?: ""}" },
                    ) { node ->
                        val isSelected = selectedPath.getOrNull(level) == node
                        // A tap on any part of the row goes to onItemClick, which also decides
                        // whether to move down a level.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onItemClick(node) }
                                .padding(horizontal = 16.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = node.name,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = if (isSelected) ColorPalette.theme else ColorPalette.profileTextPrimary,
                                ),
                            )
                            // The check mark goes only on the row equal to the node chosen at the
                            // visible level.
                            if (isSelected) {
                                Text(
                                    text = "✓",
                                    style = MaterialTheme.typography.bodyMedium.copy(color = ColorPalette.theme),
                                )
                            }
                        }
                    }
                }
                // Space above the save button: 39.dp in Onboarding and 24.dp in Default.
                Spacer(Modifier.height(if (style == PickerSheetStyle.Onboarding) 39.dp else 24.dp))
                // When canSave fails the tap is ignored and onConfirm is not called, so the sheet
                // stays open with its current selection.
                ProfilePickerSheetChromeSaveButton(
                    style = style,
                    onConfirm = {
                        val addr = currentAddressString(includeDistrict, selectedPath)
                        if (!canSave(includeDistrict, selectedPath)) return@ProfilePickerSheetChromeSaveButton
                        onConfirm(addr)
                    },
                )
            }
        }
    }
}

/**
 * 解析地址字符串到节点路径（省、市、区/县）
 * 支持 "北京市 东城区"、"浙江省 杭州市"、"上海市 黄浦区" 等空格分隔格式
 */
private fun parseAddressToPath(address: String, list: List<RegionNode>): Array<RegionNode?> {
    // Each level is searched only among the children of the match above it, so a missing province
    // leaves both deeper slots null.
    val path = arrayOfNulls<RegionNode>(3)
    // Blank pieces are dropped so that repeated spaces don't shift later segments into the wrong
    // level.
    val parts = address.split(" ").map { it.trim() }.filter { it.isNotEmpty() }

    val prov = matchNodeByAddress(list, address, parts.getOrNull(0))
    path[0] = prov
    // With a two-part address, the third segment is null, so the district can be found only by the
    // whole-address containment check in matchNodeByAddress.
    val city = matchNodeByAddress(prov?.children ?: emptyList(), address, parts.getOrNull(1))
    path[1] = city
    path[2] = matchNodeByAddress(city?.children ?: emptyList(), address, parts.getOrNull(2))
    return path
}

/**
 * Removes administrative suffixes one after another, so longer ones go before their shorter tails:
 * "广西壮族自治区" becomes "广西" at the 壮族自治区 step. Each replace removes the text anywhere in the string,
 * not just at the end.
 */
private fun normalizeRegionName(s: String): String {
    return s.trim()
        .replace("特别行政区", "")
        .replace("维吾尔自治区", "")
        .replace("壮族自治区", "")
        .replace("回族自治区", "")
        .replace("自治区", "")
        .replace("自治州", "")
        .replace("地区", "")
        .replace("盟", "")
        .replace("省", "")
        .replace("市", "")
        .replace("区", "")
        .replace("县", "")
        .replace("旗", "")
        .replace("州", "")
}

/**
 * Tries three matches in order: the exact name of this segment, then the normalized name, then any
 * node whose raw name, or normalized name of two or more characters, occurs anywhere in the whole
 * address. The last check also runs when the segment is null or blank, so an address with fewer
 * than three parts can still fill deeper levels from text elsewhere in the string.
 */
private fun matchNodeByAddress(list: List<RegionNode>, address: String, part: String?): RegionNode? {
    val trimmedPart = part?.trim() ?: ""
    // Normalised once per call and used only by the containment fallback below.
    val normalizedAddress = normalizeRegionName(address)
    if (!trimmedPart.isBlank()) {
        // 优先精确匹配 name
        list.find { it.name == trimmedPart }?.let { return it }
        // 再尝试标准化后匹配
        val normalizedPart = normalizeRegionName(trimmedPart)
        // Both sides are normalised, so a segment written with or without its suffix matches the
        // same node.
        list.find { normalizeRegionName(it.name) == normalizedPart }?.let { return it }
    }
    // 再尝试地址中是否包含节点名
    return list.find {
        // find returns the first node in list order, so when several sibling names occur in the
        // address the earliest one wins; the length check stops a one-character normalised name
        // from matching too loosely.
        address.contains(it.name) ||
            normalizeRegionName(it.name).let { n -> n.length > 1 && normalizedAddress.contains(n) }
    }
}

// ====== 底板点击规则 ======

/**
 * @param includeDistrict 是否显示并允许切换到「区」层
 */
private fun canTapTab(includeDistrict: Boolean, selected: Array<RegionNode?>, levelIdx: Int): Boolean {
    // A district tab is never tappable when districts are excluded, whatever is selected.
    if (!includeDistrict && levelIdx > 1) return false
    // The province tab is always open; every deeper tab needs a selection at the level just above
    // it.
    return when (levelIdx) {
        0 -> true
        1 -> selected[0] != null
        2 -> includeDistrict && selected[1] != null
        else -> false
    }
}
// ====== 当前列表数据 ======

private fun currentList(
    includeDistrict: Boolean,
    currentLevel: Int,
    level1List: List<RegionNode>,
    level2List: List<RegionNode>,
    level3List: List<RegionNode>,
): List<RegionNode> = when (currentLevel) {
    // Level 2 with includeDistrict false gives an empty list rather than stale districts.
    0 -> level1List
    1 -> level2List
    else -> if (includeDistrict) level3List else emptyList()
}
// ====== 保存地址 ======

/** 返回格式：省 市 区 或 省 市（不拼接 postalCode） */
private fun currentAddressString(includeDistrict: Boolean, selected: Array<RegionNode?>): String {
    // Non-null slots are joined in order; since deeper slots are cleared whenever a level changes,
    // nulls only trail, e.g. [province, city, null] gives "province city".
    val nodes = if (includeDistrict) {
        selected.filterNotNull()
    } else {
        // The district slot is ignored even when set, so the result has at most two names.
        listOfNotNull(selected.getOrNull(0), selected.getOrNull(1))
    }
    return nodes.joinToString(" ") { it.name }
}

private fun canSave(includeDistrict: Boolean, selected: Array<RegionNode?>): Boolean {
    // A blank string means nothing is chosen. With districts, any non-empty path saves, even a
    // province alone; without districts, both province and city are required.
    if (currentAddressString(includeDistrict, selected).isBlank()) return false
    if (!includeDistrict) {
        return selected[0] != null && selected[1] != null
    }
    return true
}

/**
 * Design-time preview of the Onboarding style on a narrow 184×760 canvas.
 */
@Preview(showBackground = true, widthDp = 184, heightDp = 760)
@Composable
private fun ThreeLevelRegionBottomSheetOnboardingPreview() {
    // With initialAddress null there is nothing to position, so the sheet opens on the first level
    // with nothing selected.
    NookclientTheme {
        ThreeLevelRegionBottomSheet(
            visible = true,
            title = "选择地区",
            initialAddress = null,
            style = PickerSheetStyle.Onboarding,
            onDismiss = {},
            onConfirm = {},
        )
    }
}
