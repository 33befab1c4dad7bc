/*
 * Country and region dialing codes are shown for picking in Compose, inside a fragment hosted by
 * the login activity. The fragment makes a CountryCodeViewModel, starts loading the codes once,
 * and hands the screen two callbacks: one sends the chosen code to LoginActivity and the other
 * goes back. CountryCodeScreen reads the view model's uiState and shows a spinner while it is
 * loading. Once loading ends, it shows blank-free entries with four pinned codes first and the
 * rest sorted by Chinese name. IndexBar and getPositionForSection work together to scroll to a
 * grouped section, and SectionHeader draws a section label.
 */
package com.lorvoro.nook_client.login.ui

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvoro.nook_client.baselib.base.BaseFragment
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.login.viewmodel.CountryCodeViewModel
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.login.data.model.CountryCode
import com.lorvoro.nook_client.login.ui.components.LoginDarkBackground
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * The fragment owns the view model for its own lifetime and only wires the Compose tree to the
 * host activity.
 */
class CountryCodeFragment : BaseFragment() {

    // Fragment 作用域的 ViewModel，由自定义工厂直接创建
    private val viewModel: CountryCodeViewModel by viewModels {
        // The factory ignores modelClass and always builds a CountryCodeViewModel, so this cast
        // only holds for that type.
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                return CountryCodeViewModel() as T
            }
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        val uiState by viewModel.uiState.collectAsState()

        // 使用 LaunchedEffect 加载数据
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs this block once each time the content enters composition.
            // Any exception from loading is logged here and then dropped, so the screen keeps
            // whatever state the view model last emitted.
            try {
                LogUtil.d("CountryCodeFragment", "开始加载国家代码数据")
                viewModel.loadCountryCodes(context)
            } catch (e: Exception) {
                LogUtil.e("CountryCodeFragment", "加载数据异常", e)
                e.printStackTrace()
            }
        }

        val listState = rememberLazyListState()

        // The callbacks capture the fragment. If the host activity is not a LoginActivity, the
        // safe cast gives null and a selection does nothing.
        NookclientTheme {
            CountryCodeScreen(
                viewModel = viewModel,
                onCountryCodeSelected = { code ->
                    // 通过宿主 Activity 回传选择的国家代码
                    (activity as? LoginActivity)?.onCountryCodeSelected(code)
                },
                onNavigateBack = { requireActivity().onBackPressedDispatcher.onBackPressed() }
            )
        }
    }


}

/**
 * 国家代码选择页面
 * 按中文名称排序展示国家代码，中国、香港、澳门、台湾固定在列表顶部
 */
@Composable
fun CountryCodeScreen(
    viewModel: CountryCodeViewModel,
    onCountryCodeSelected: (String) -> Unit,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsState()
    // The scroll position is kept across recompositions, and the LazyColumn below is driven by
    // this state.
    val listState = rememberLazyListState()
    
    Box(modifier = Modifier.fillMaxSize()) {
        LoginDarkBackground()
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.statusBars)
        ) {
            CountryCodeAppBar(
                title = stringResource(R.string.country_code_title),
                onBackClick = onNavigateBack
            )
            
            // While loading, the list and its filtering are skipped entirely, and only the
            // centered progress indicator fills the space below the app bar.
            if (uiState.isLoading) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(color = ColorPalette.theme)
                }
            } else {
                // 拦截水平方向滚动，防止误触发
                val nestedScrollConnection = remember {
                    // The connection is remembered with no keys, so the same object serves every
                    // recomposition while this branch stays on screen.
                    object : NestedScrollConnection {
                        /**
                         * A user drag is cut off here when it is mostly horizontal and more than
                         * 10 px. Returning the x part marks it as consumed before the list sees
                         * it. For example, available (30, 5) returns (30, 0), while (8, 2) returns
                         * Zero because 8 is under the threshold, and (5, 30) returns Zero because
                         * it is mostly vertical.
                         */
                        override fun onPreScroll(
                            available: androidx.compose.ui.geometry.Offset,
                            source: NestedScrollSource
                        ): androidx.compose.ui.geometry.Offset {
                            // 只允许垂直方向的滚动，拦截水平方向的滚动
                            return if (abs(available.x) > abs(available.y) && 
                                abs(available.x) > 10f && // 阈值，防止误触发
                                source == NestedScrollSource.UserInput
                            ) {
                                // 拦截水平方向的滚动
                                androidx.compose.ui.geometry.Offset(x = available.x, y = 0f)
                            } else {
                                // 不拦截垂直方向的滚动
                                androidx.compose.ui.geometry.Offset.Zero
                            }
                        }
                    }
                }

                // 中国(+86)、香港(+852)、澳门(+853)、台湾(+886) 固定在顶部
                val pinnedCountryCodes = listOf("86", "852", "853", "886")
                // Entries with a null or blank name or code are dropped first, so every row later
                // has both values.
                val merged = uiState.countryCodes
                    .filter { !it.cn.isNullOrBlank() && !it.code.isNullOrBlank() }
                // Pinned entries keep the order they have in uiState.countryCodes, not the order
                // of pinnedCountryCodes. A code stored as "+86" would not match the bare "86"
                // here.
                val pinnedList = merged.filter { pinnedCountryCodes.contains(it.code) }
                // compareValues on two Strings uses String.compareTo, which compares UTF-16 char
                // values one at a time. A missing name is treated as an empty string, though the
                // filter above has already removed those.
                val remaining = merged.filter { !pinnedCountryCodes.contains(it.code) }
                    .sortedWith { a, b -> compareValues(a.cn ?: "", b.cn ?: "") }

                // Concatenation puts every pinned entry before every sorted entry.
                val allCountryCodes = pinnedList + remaining

                // LazyColumn needs unique item keys. The code_name key therefore needs each code
                // and name pair to be distinct among the shown entries.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .nestedScroll(nestedScrollConnection),
                    state = listState,
                    contentPadding = PaddingValues(0.dp)
                ) {
                    // 所有国家组件作为同一层级，不显示分组头部
                    items(
                        items = allCountryCodes,
                        key = { countryCode ->
                            "${countryCode.code ?: ""}_${countryCode.cn ?: ""}"
                        }
                    ) { countryCode ->
                        CountryCodeCell(
                            countryCode = countryCode,
                            onClick = {
                                countryCode.code?.let { 
                                    // A tap sends the raw code string as stored, without the "+"
                                    // that the cell adds for display.
                                    onCountryCodeSelected(it) 
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 国家代码页面顶部应用栏（带返回键）。
 * 左侧圆形返回按钮 + 居中标题。
 */
@Composable
fun CountryCodeAppBar(
    title: String,
    onBackClick: () -> Unit
) {
    // The Box overlays its two children. The back button sits at the start edge and the title is
    // centered on the full width, not on the space left after the button.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        NookCircleBackButton(
            onClick = onBackClick,
            modifier = Modifier.align(Alignment.CenterStart)
        )
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = ColorPalette.profileTextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * 分组头部（当前列表不显示分组头，未使用）
 */
@Composable
fun SectionHeader(tag: String) {
    // This is a fixed 40 dp band with a tinted background and a 16 dp start inset for the label.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(ColorPalette.nokiSectionContainerBackground)
            .padding(start = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            text = tag,
            color = ColorPalette.textOnDark,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * 国家/地区代码条目。
 * 左侧显示国家名称（中文），右侧显示带 + 的区号。
 */
@Composable
fun CountryCodeCell(
    countryCode: CountryCode,
    onClick: () -> Unit
) {
    // A null or blank name falls back to the localized unknown string, so the row always has a
    // label.
    val countryName = countryCode.cn?.takeIf { it.isNotBlank() }
        ?: stringResource(R.string.country_code_unknown)
    // A blank code becomes an empty string here instead of staying null.
    val rawCode = countryCode.code?.takeIf { it.isNotBlank() }.orEmpty()
    // A "+" is added only when it is missing. "86" becomes "+86", "+86" stays "+86", and an empty
    // code shows as a lone "+".
    val formattedCode = if (rawCode.startsWith("+")) rawCode else "+$rawCode"

    // The whole 48 dp row is the tap target. SpaceBetween pushes the name to the left and the code
    // to the right edge of the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clickable(onClick = onClick)
            .padding(start = 25.dp, end = 40.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = countryName,
            color = ColorPalette.profileTextPrimary,
            fontSize = 16.sp
        )
        Text(
            text = formattedCode,
            color = ColorPalette.profileTextSecondary,
            fontSize = 16.sp
        )
    }
    // A 0.5 dp divider is emitted after the row, as a sibling in the caller's layout, so each item
    // takes two children.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(ColorPalette.divider)
            .padding(start = 25.dp, end = 40.dp)
    )
}

/**
 * 右侧字母索引栏，点击字母跳转到对应分组
 */
@Composable
fun IndexBar(
    tags: List<String>,
    listState: LazyListState,
    groupedCodes: Map<String, List<CountryCode>>,
    modifier: Modifier = Modifier
) {
    // The scope is tied to this composable, so a scroll still running is cancelled if the bar
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()
    
    // This is a 24 dp wide column, full height, with the letters stacked and centered vertically.
    Column(
        modifier = modifier
            .width(24.dp)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each tag becomes one clickable letter. Its target index is computed when it is tapped,
        // not when it is composed.
        tags.forEach { tag ->
            // 使用Text显示字母索引
            Text(
                text = tag,
                modifier = Modifier
                    .clip(CircleShape)
                    .size(24.dp)
                    .clickable {
                        // 点击跳转
                        coroutineScope.launch {
                            // 计算当前字母在列表中的位置
                            val targetPosition = getPositionForSection(groupedCodes, tags, tag)
                            // The scroll only happens when the computed index lies inside the
                            // list's current item count, so an index past the end is ignored.
                            if (targetPosition < listState.layoutInfo.totalItemsCount) {
                                listState.animateScrollToItem(targetPosition)
                            }
                        }
                    }
                    .background(
                        if (tag.isNotEmpty()) {
                            // A non-empty tag gets a translucent white circle behind it, and an
                            // empty tag is left transparent.
                            Color.White.copy(alpha = 0.3f)
                        } else {
                            Color.Transparent
                        }
                    )
                    .padding(vertical = 2.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * 获取指定分组在列表中的位置（未找到时返回 0）
 */
private fun getPositionForSection(
    groupedCodes: Map<String, List<CountryCode>>,
    sortedTags: List<String>,
    targetTag: String
): Int {
    // The index assumes the list holds, for each tag in order, one header item followed by that
    // tag's entries.
    var position = 0
    // Tags are walked in the given order, so sortedTags must match the order the sections appear
    // in the list.
    for (tag in sortedTags) {
        if (tag == targetTag) {
            return position
        }
        // Each tag before the target adds one header plus its entry count. A tag missing from the
        // map still adds 1. For example, with tags A, B, C and groups A:3 and B:2, the position of
        // C is (1+3)+(1+2) = 7.
        position += 1 + (groupedCodes[tag]?.size ?: 0)
    }
    // A tag that is not in the list gives 0, which scrolls to the top.
    return 0
}
