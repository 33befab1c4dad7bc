/*
 * Shows a user's profile and lets each field be edited through bottom sheets. UserProfileActivity
 * collects uiState from UserProfileViewModel and passes it into UserProfileScreen, which draws the
 * avatar section and a card of field rows. Row clicks only set visibility flags held in
 * ComposeContent. Each sheet's confirm sends the chosen value to the matching viewModel update
 * method and then clears its flag. The region sheet adds a path through a confirmation dialog, the
 * system location permission request and AmapLocationHelper, whose address feeds both the sheet
 * and the view model. The profile is reloaded on every onResume, and the avatar URL carries any
 * non-zero cache key from the state as a query parameter.
 */
package com.lorvoro.nook_client.page.profile

import android.Manifest
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.compose.runtime.collectAsState
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.location.AmapLocationHelper
import com.lorvoro.nook_client.page.online.data.model.MbtiProfileConstants
import com.lorvoro.nook_client.ui.components.BirthdayPickerBottomSheet
import com.lorvoro.nook_client.ui.components.CommonInputBottomSheet
import com.lorvoro.nook_client.ui.components.MultiColumnPickerBottomSheet
import com.lorvoro.nook_client.ui.components.PickerSheetStyle
import com.lorvoro.nook_client.ui.components.RegionBannerStyle
import com.lorvoro.nook_client.ui.components.ThreeLevelRegionBottomSheet
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.components.birthdayPickerSheetContentHeightDp
import com.lorvoro.nook_client.ui.components.birthplaceRegionSheetTitleToTabsSpacingDp
import com.lorvoro.nook_client.ui.components.currentResidenceBannerToTabsSpacingDp
import com.lorvoro.nook_client.ui.components.currentResidenceTitleToBannerSpacingDp
import com.lorvoro.nook_client.ui.components.genderPickerSheetContentHeightDp
import com.lorvoro.nook_client.ui.components.mbtiPickerSheetContentHeightDp
import com.lorvoro.nook_client.ui.components.onboardingRegionSheetHeightDp
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.lorvoro.nook_client.page.online.data.model.UserProfile
import com.lorvoro.nook_client.page.online.data.model.displayAvatarUrl
import com.lorvoro.nook_client.page.online.data.model.toMbtiDisplayLetters
import com.lorvoro.nook_client.ui.components.MineFlowTitleBar

/**
 * 用户资料页 Activity
 * 负责处理用户资料的展示和编辑交互
 */
class UserProfileActivity : BaseActivity() {

    /**
     * 通过 by viewModels() 委托获取 ViewModel 实例
     */
    private val viewModel: UserProfileViewModel by viewModels()

    /**
     * Sets up an edge-to-edge window, with content laid out under the system bars. That is why
     * UserProfileScreen pads itself by the status bar insets. The UI itself is declared in the
     * ComposeContent override below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 内容绘制到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 全屏沉浸：状态栏透明，图标保持深色（light status bars）
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // The navigation bar gets a solid palette color instead of transparency. Both bars are
        // then flagged as light appearance, so the system draws dark icons on them.
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    /**
     * 每次回到前台时重新拉取资料，UI 通过 collectAsState 自动刷新。
     */
    override fun onResume() {
        super.onResume()
        // This also picks up changes made on pages opened from here, such as the avatar route or
        // the questionnaire route, once the user comes back. UserProfileScreen shows its spinner
        // only while no profile is held yet, so these reloads keep the old content on screen.
        viewModel.loadProfile()
    }

    @Composable
    override fun ComposeContent() {
        // Every field row and every sheet's initial value read from this one state snapshot. Each
        // new emission recomposes the screen and re-seeds the sheets' initial values.
        val uiState by viewModel.uiState.collectAsState()

        // Each flag controls one overlay. They use remember rather than rememberSaveable, so an
        // activity recreation such as a rotation closes whichever sheet or dialog was open.
        // Nothing makes the flags exclusive, which is what lets the permission dialog appear above
        // the open region sheet.
        var showNicknameSheet by remember { mutableStateOf(false) }
        var showBioSheet by remember { mutableStateOf(false) }
        var showGenderSheet by remember { mutableStateOf(false) }
        var showMbtiSheet by remember { mutableStateOf(false) }
        var showSchoolSheet by remember { mutableStateOf(false) }
        var showOccupationSheet by remember { mutableStateOf(false) }
        var showBirthdaySheet by remember { mutableStateOf(false) }
        var showRegionSheet by remember { mutableStateOf(false) }
        var showBirthplaceSheet by remember { mutableStateOf(false) }
        var showPermissionDialog by remember { mutableStateOf(false) }
        /** 定位成功后在地区弹层横幅中显示的地址，每次打开地区弹层时重置 */
        var regionSheetBannerText by remember { mutableStateOf<String?>(null) }

        val context = LocalContext.current

        // Keyed on the flag, so the effect reruns on each open and each close. Only the opening
        // case clears the banner, which drops an address located during an earlier opening and
        // returns the banner to its prompt text.
        LaunchedEffect(showRegionSheet) {
            if (showRegionSheet) {
                regionSheetBannerText = null
            }
        }

        // Registered on every composition, as the activity result API requires. It is launched
        // only from the permission dialog's confirm button.
        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = result.values.any { it }
            if (granted) {
                // The application context is passed rather than the activity. A non-blank address
                // becomes the region sheet's banner and preselected address. It is also saved
                // through onRegionUpdated at once, without waiting for the sheet's confirm, and a
                // toast reports it. A null or blank result only shows the failure toast.
                AmapLocationHelper.requestCurrentAddress(context.applicationContext) { display ->
                    if (!display.isNullOrBlank()) {
                        regionSheetBannerText = display
                        viewModel.onRegionUpdated(display)
                        ToastUtils.showShort(R.string.profile_toast_region_updated)
                    } else {
                        ToastUtils.showShort(R.string.profile_location_fetch_failed)
                    }
                }
            } else {
                // Denying both permissions leaves the banner text and the stored region unchanged.
                ToastUtils.showShort(R.string.profile_location_permission_required)
            }
        }

        // The theme wraps the whole Box. The sheets and the dialog are its later children, so they
        // are drawn above the screen in the same theme.
        NookclientTheme {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // The screen holds no sheet state; each click callback only raises a flag here,
                // and the matching overlay below reads it. The avatar click navigates by route
                // path through ARouter, using this activity as the context.
                UserProfileScreen(
                    state = uiState,
                    onBack = { finish() },
                    onEditAvatarClick = {
                        // 头像选择页通过 ARouter 打开
                        ARouter.getInstance()
                            .build("/app/player_avatar")
                            .navigation(this@UserProfileActivity)
                    },
                    onNicknameClick = { showNicknameSheet = true },
                    onBioClick = { showBioSheet = true },
                    onGenderClick = { showGenderSheet = true },
                    onMbtiClick = { showMbtiSheet = true },
                    onBirthdayClick = { showBirthdaySheet = true },
                    onSchoolClick = { showSchoolSheet = true },
                    onOccupationClick = { showOccupationSheet = true },
                    onRegionClick = { showRegionSheet = true },
                    onBirthplaceClick = { showBirthplaceSheet = true }
                )

                // An absent profile starts the field empty. Input is limited to 20 characters.
                CommonInputBottomSheet(
                    visible = showNicknameSheet,
                    title = stringResource(R.string.profile_edit_nickname_title),
                    initialText = uiState.userProfile?.nickname ?: "",
                    placeholder = stringResource(R.string.profile_field_name),
                    helperText = stringResource(R.string.profile_edit_nickname_helper),
                    maxLength = 20,
                    onDismiss = { showNicknameSheet = false },
                    onConfirm = {
                        viewModel.onNicknameUpdated(it)
                        showNicknameSheet = false
                    }
                )

                // Bio allows up to 100 characters and shows no helper line. A null profile or null
                // bio starts the field empty.
                CommonInputBottomSheet(
                    visible = showBioSheet,
                    title = stringResource(R.string.profile_edit_bio_title),
                    initialText = uiState.userProfile?.bio ?: "",
                    placeholder = stringResource(R.string.profile_edit_bio_placeholder),
                    helperText = "",
                    maxLength = 100,
                    onDismiss = { showBioSheet = false },
                    onConfirm = {
                        viewModel.onBioUpdated(it)
                        showBioSheet = false
                    }
                )

                // The text sheets above stay composed and receive visible. The picker sheets are
                // composed only while their flag is true, so their initial selection is recomputed
                // each time they open.
                if (showGenderSheet) {
                    val maleText = stringResource(R.string.profile_gender_male)
                    val femaleText = stringResource(R.string.profile_gender_female)
                    // Keyed on the two strings, so a locale change rebuilds the list. The
                    // male-then-female order is what the index mapping below relies on.
                    val genderList = remember(maleText, femaleText) { listOf(maleText, femaleText) }
                    // 性别 1 为男、2 为女；为 2 时选中第二项，其它值默认选中第一项
                    val currentGender = uiState.userProfile?.gender
                    val genderIndex = remember(currentGender) { if (currentGender == 2) 1 else 0 }
                    // One column with looping off. The confirm result holds one selected index per
                    // column.
                    MultiColumnPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_gender_title),
                        columns = listOf(genderList),
                        initialSelection = listOf(genderIndex),
                        loopEnabled = listOf(false),
                        style = PickerSheetStyle.Onboarding,
                        fixedContentHeight = genderPickerSheetContentHeightDp,
                        onDismiss = { showGenderSheet = false },
                        onConfirm = {
                            val selected = it.getOrNull(0) ?: 0
                            val gender = when (selected) {
                                // Maps the picked row back to the stored code: row 0 saves 1 and
                                // row 1 saves 2. An empty result list falls back to row 0 and so
                                // saves 1.
                                0 -> 1  // 男
                                1 -> 2  // 女
                                else -> 0
                            }
                            if (gender == 1 || gender == 2) {
                                // Because of this guard, no code other than 1 or 2 reaches the
                                // view model; the sheet closes either way.
                                viewModel.onGenderUpdated(gender)
                            }
                            showGenderSheet = false
                        },
                        sheetTitleFontWeight = FontWeight.Normal
                    )
                }

                // School and occupation are fields of at most 20 characters.
                CommonInputBottomSheet(
                    visible = showSchoolSheet,
                    title = stringResource(R.string.profile_edit_school_title),
                    initialText = uiState.userProfile?.school ?: "",
                    placeholder = stringResource(R.string.profile_field_school),
                    helperText = "",
                    maxLength = 20,
                    onDismiss = { showSchoolSheet = false },
                    onConfirm = {
                        viewModel.onSchoolUpdated(it)
                        showSchoolSheet = false
                    }
                )

                CommonInputBottomSheet(
                    visible = showOccupationSheet,
                    title = stringResource(R.string.profile_edit_occupation_title),
                    initialText = uiState.userProfile?.occupation ?: "",
                    placeholder = stringResource(R.string.profile_field_occupation),
                    helperText = "",
                    maxLength = 20,
                    onDismiss = { showOccupationSheet = false },
                    onConfirm = {
                        viewModel.onOccupationUpdated(it)
                        showOccupationSheet = false
                    }
                )
                // MBTI 选项使用常量列表
                if (showMbtiSheet) {
                    // Remembered without keys, so the constant list is read once per opening of
                    // the sheet.
                    val mbtiList = remember { MbtiProfileConstants.ORDERED_TYPES }
                    val currentMbti = uiState.userProfile?.mbti
                    // MBTI 值 1–16 对应列表索引 0–15
                    val mbtiIndex = remember(currentMbti) {
                        // For example, a stored 5 opens on index 4. A null, 0, negative or
                        // above-16 value opens on index 0.
                        when (currentMbti) {
                            null, 0 -> 0
                            in 1..16 -> currentMbti - 1
                            else -> 0
                        }
                    }
                    // The banner does not change the selection. It opens the questionnaire route
                    // with a fixed id and type, and showMbtiSheet stays true while that page is
                    // shown.
                    MultiColumnPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_mbti_title),
                        columns = listOf(mbtiList),
                        initialSelection = listOf(mbtiIndex),
                        loopEnabled = listOf(false),
                        style = PickerSheetStyle.Onboarding,
                        fixedContentHeight = mbtiPickerSheetContentHeightDp,
                        bannerText = stringResource(R.string.profile_picker_mbti_banner),
                        onBannerClick = {
                            ARouter.getInstance()
                                .build("/app/evaluation/options")
                                .withLong("questionnaire_id", 13L)
                                .withString("questionnaire_type", "jung_eight_dimension")
                                .navigation(this@UserProfileActivity)
                        },
                        onDismiss = { showMbtiSheet = false },
                        onConfirm = {
                            var selected = it.getOrNull(0) ?: 0
                            // 确保 selected 在有效范围内
                            if (selected in mbtiList.indices) {
                                // 列表索引 0–15 -> MBTI 值 1–16
                                val mbtiDbValue = selected + 1
                                // Index 4 saves 5. An index outside mbtiList.indices saves
                                // nothing, but the sheet still closes.
                                viewModel.onMbtiUpdated(mbtiDbValue)
                            }
                            showMbtiSheet = false
                        },
                        sheetTitleFontWeight = FontWeight.Normal
                    )
                }

                // The stored birthday string, possibly null, is handed over as is, along with 2000
                // as defaultYear. The picker's result goes straight to onBirthdayUpdated.
                if (showBirthdaySheet) {
                    BirthdayPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_birthday_picker_title),
                        initialBirthday = uiState.userProfile?.birthday,
                        defaultYear = 2000,
                        subtitleText = stringResource(R.string.profile_birthday_subtitle),
                        style = PickerSheetStyle.Onboarding,
                        fixedContentHeight = birthdayPickerSheetContentHeightDp,
                        onDismiss = { showBirthdaySheet = false },
                        onConfirm = {
                            viewModel.onBirthdayUpdated(it)
                            showBirthdaySheet = false
                        },
                        sheetTitleFontWeight = FontWeight.Normal
                    )
                }

                if (showRegionSheet) {
                    // 高度与新手引导地区弹层一致；定位得到的地址优先作为选中值和横幅文案
                    val currentLocationText = stringResource(R.string.profile_location_get_current)
                    // Until something is located, the banner shows the prompt string; after a
                    // successful lookup it shows the address itself. The initial address prefers
                    // that located address over the stored region, so a lookup also preselects it.
                    val bannerText = regionSheetBannerText ?: currentLocationText
                    // Clicking the banner only opens the permission dialog. The permission request
                    // and lookup run from that dialog, and their result flows back here through
                    // regionSheetBannerText.
                    ThreeLevelRegionBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_region_title),
                        initialAddress = regionSheetBannerText ?: uiState.userProfile?.region,
                        bannerText = bannerText,
                        onBannerClick = { showPermissionDialog = true },
                        bannerStyle = RegionBannerStyle.LocationBlue,
                        style = PickerSheetStyle.Onboarding,
                        onboardingSheetHeightDp = onboardingRegionSheetHeightDp,
                        onboardingTitleToBannerSpacingDp = currentResidenceTitleToBannerSpacingDp,
                        onboardingBannerToTabsSpacingDp = currentResidenceBannerToTabsSpacingDp,
                        onDismiss = { showRegionSheet = false },
                        onConfirm = {
                            viewModel.onRegionUpdated(it)
                            showRegionSheet = false
                        },
                        sheetTitleFontWeight = FontWeight.Normal
                    )
                }

                // Shown on top of the region sheet, which stays open. Confirm closes the dialog
                // before launching the system request. Cancel or an outside dismissal closes it
                // without asking.
                TitleContentDialog(
                    visible = showPermissionDialog,
                    onDismissRequest = { showPermissionDialog = false },
                    title = stringResource(R.string.permission_dialog_title_location),
                    confirmText = stringResource(R.string.common_dialog_confirm),
                    dismissText = stringResource(R.string.common_dialog_cancel),
                    onConfirm = {
                        showPermissionDialog = false
                        launcher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    },
                    onDismissClick = { showPermissionDialog = false }
                ) {
                    Text(text = stringResource(R.string.permission_dialog_content_location))
                }

                // Uses the same three-level picker as the region sheet, but without a banner or
                // location lookup, starting from the stored birthplace.
                if (showBirthplaceSheet) {
                    // 与所在地共用弹层高度，标题与页签间距单独设置
                    ThreeLevelRegionBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_birthplace_title),
                        initialAddress = uiState.userProfile?.birthplace,
                        style = PickerSheetStyle.Onboarding,
                        onboardingSheetHeightDp = onboardingRegionSheetHeightDp,
                        onboardingTitleToTabsSpacingDp = birthplaceRegionSheetTitleToTabsSpacingDp,
                        onDismiss = { showBirthplaceSheet = false },
                        onConfirm = {
                            viewModel.onBirthplaceUpdated(it)
                            showBirthplaceSheet = false
                        },
                        sheetTitleFontWeight = FontWeight.Normal
                    )
                }
            }
        }
    }
}


/**
 * The pill's size is shared by its drawing code and by ProfileAvatarSection, which derives from
 * the height how far the pill overlaps the avatar.
 */
private val ProfileEditAvatarPillWidth = 72.dp
private val ProfileEditAvatarPillHeight = 28.dp

/**
 * Maps zodiac codes 1 to 12 to their string resources. Any other value, null included, gives an
 * empty string, which ProfileInfoItem then shows as the unfilled placeholder.
 */
@Composable
private fun constellationText(zodiac: Int?): String =
    when (zodiac) {
        1 -> stringResource(R.string.profile_constellation_aries)
        2 -> stringResource(R.string.profile_constellation_taurus)
        3 -> stringResource(R.string.profile_constellation_gemini)
        4 -> stringResource(R.string.profile_constellation_cancer)
        5 -> stringResource(R.string.profile_constellation_leo)
        6 -> stringResource(R.string.profile_constellation_virgo)
        7 -> stringResource(R.string.profile_constellation_libra)
        8 -> stringResource(R.string.profile_constellation_scorpio)
        9 -> stringResource(R.string.profile_constellation_sagittarius)
        10 -> stringResource(R.string.profile_constellation_capricorn)
        11 -> stringResource(R.string.profile_constellation_aquarius)
        12 -> stringResource(R.string.profile_constellation_pisces)
        else -> ""
    }

/**
 * Stateless: renders the title bar above either a spinner or the scrollable avatar section and
 * card, and forwards every click to its caller.
 */
@Composable
internal fun UserProfileScreen(
    state: UserProfileUiState,
    onBack: () -> Unit,
    onEditAvatarClick: () -> Unit,
    onNicknameClick: () -> Unit,
    onBioClick: () -> Unit,
    onGenderClick: () -> Unit,
    onMbtiClick: () -> Unit,
    onBirthdayClick: () -> Unit,
    onSchoolClick: () -> Unit,
    onOccupationClick: () -> Unit,
    onRegionClick: () -> Unit,
    onBirthplaceClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Status bar insets are applied here because the activity draws under the system bars.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        MineFlowTitleBar(
            title = stringResource(R.string.profile_title),
            onBack = onBack,
            titleFontSize = 16.sp,
            titleColor = ColorPalette.textPrimary,
            titleFontWeight = FontWeight.Medium
        )
        // The spinner replaces the content only on the first load. Once a profile exists, later
        // reloads with isLoading true keep it on screen. If loading ends with no profile, the
        // content still renders, with every field unfilled.
        if (state.isLoading && state.userProfile == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(top = 20.dp, bottom = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // avatarCacheKey travels with the state, so the avatar URL can change even when
                // the stored URL does not.
                ProfileAvatarSection(
                    profile = state.userProfile,
                    avatarCacheKey = state.avatarCacheKey,
                    onEditAvatarClick = onEditAvatarClick
                )
                // A fixed 20dp gap follows the section, whose own height already includes the
                // lower half of the pill.
                Spacer(modifier = Modifier.height(20.dp))
                ProfileCard(
                    profile = state.userProfile,
                    onNicknameClick = onNicknameClick,
                    onBioClick = onBioClick,
                    onGenderClick = onGenderClick,
                    onBirthdayClick = onBirthdayClick,
                    onSchoolClick = onSchoolClick,
                    onOccupationClick = onOccupationClick,
                    onMbtiClick = onMbtiClick,
                    onRegionClick = onRegionClick,
                    onBirthplaceClick = onBirthplaceClick
                )
            }
        }
    }
}

/**
 * Draws a circle of the given size, filled with either a radial gradient or a flat color. When a
 * URL is present, the remote image is cropped over it.
 */
@Composable
fun ProfileAvatarAsyncImageFill(
    avatarUrl: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    imageBackgroundColor: Color = ColorPalette.profileAvatarImageBackgroundBase,
    useRadialGradientBackground: Boolean = false,
) {
    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {

        // Gradient geometry is in pixels, so the dp size is converted with the current density.
        // The radial gradient is centred in the circle with a radius of half its width, so its end
        // color reaches the edge. For a 102dp image at density 3, that is 306px wide, with centre
        // and radius both 153px.
        val containerSizePx = LocalDensity.current.run { size.toPx() }
        val containerRadiusPx = containerSizePx / 2f

        val backgroundBrush = if (useRadialGradientBackground) {

            Brush.radialGradient(
                colors = listOf(
                    Color(0xFFD1DCFF),
                    Color(0xFFFFFFFF)
                ),
                center = Offset(containerRadiusPx, containerRadiusPx),
                radius = containerRadiusPx
            )
        } else {
            // A linear gradient made of the same color twice gives a flat fill, while keeping both
            // branches of type Brush.
            Brush.linearGradient(listOf(imageBackgroundColor, imageBackgroundColor))
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(backgroundBrush, CircleShape),
            contentAlignment = Alignment.TopStart
        ) {
            // A null or blank URL skips the image request entirely and leaves only the background
            // circle as the empty avatar.
            if (!avatarUrl.isNullOrBlank()) {
                AsyncImage(
                    model = avatarUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

/**
 * Builds the avatar from nested circles: a translucent outer ring, an opaque inner ring, and the
 * image at the centre.
 */
@Composable
fun ProfileAvatar(
    avatarUrl: String?,
    avatarSize: Dp,
    outerRingWidth: Dp = 4.dp,
    innerRingWidth: Dp = 2.dp,
    useRadialGradientBackground: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Each ring width is taken off both sides. With the section's 120dp avatar, 6dp outer ring and
    // 3dp inner ring, this gives 120 − 12 = 108dp for the inner circle and 108 − 6 = 102dp for the
    // image. coerceAtLeast keeps oversized ring widths from producing negative sizes.
    val innerCircleSize = (avatarSize - 2 * outerRingWidth).coerceAtLeast(0.dp)
    val imageSize = (innerCircleSize - 2 * innerRingWidth).coerceAtLeast(0.dp)
    Box(
        modifier = modifier.size(avatarSize),
        contentAlignment = Alignment.Center
    ) {
        // The outer circle shows the inner-ring color at 20% alpha. The band that the smaller
        // inner circle leaves uncovered forms the outer ring.
        Box(
            modifier = Modifier
                .size(avatarSize)
                .clip(CircleShape)
                .background(ColorPalette.profileAvatarInnerRing.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                Box(
                    modifier = Modifier
                        .size(innerCircleSize)
                        .clip(CircleShape)
                        .background(ColorPalette.profileAvatarInnerRing),
                    contentAlignment = Alignment.Center
                ) {
                    ProfileAvatarAsyncImageFill(
                        avatarUrl = avatarUrl,
                        size = imageSize,
                        useRadialGradientBackground = useRadialGradientBackground
                    )
                }
            }
        }
    }
}

/**
 * Returns null for a null or blank URL. Otherwise it appends the key as a query parameter, but
 * only when the key is non-zero, so a new key gives the image loader a new URL to fetch. For
 * example, a.png with key 5 gives a.png?cache_key=5, and key 0 returns a.png unchanged.
 */
private fun avatarUrlWithCacheBuster(url: String?, cacheKey: Long): String? {
    if (url.isNullOrBlank()) return null
    return if (cacheKey != 0L) "$url?cache_key=$cacheKey" else url
}

/**
 * Draws a pill-shaped button behind its label in three canvas passes: a shadowed fill, then a
 * clipped tint and highlight, then a 1dp border.
 */
@Composable
private fun ProfileEditAvatarPill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val contentDescription = stringResource(R.string.task_edit_avatar)
    // Using half the height as the corner radius makes the ends fully round: a 28dp height gives
    // 14dp.
    val pillCornerRadius = ProfileEditAvatarPillHeight / 2
    Box(
        modifier = modifier
            .size(ProfileEditAvatarPillWidth, ProfileEditAvatarPillHeight)
            .drawBehind {
                val pillRadius = pillCornerRadius.toPx()
                val fileRoundRect = RectF(0f, 0f, size.width, size.height)

                drawIntoCanvas { canvas ->
                    val nativeCanvas = canvas.nativeCanvas
                    // The native Paint's shadow layer blurs 26dp around the fill and is shifted
                    // 2dp downward.
                    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color(255, 255, 255, 188).toArgb()  // #FFFFFFBC
                        setShadowLayer(26.dp.toPx(), 0f, 2.dp.toPx(), 0xFFE5E5EB.toInt())
                    }
                    nativeCanvas.drawRoundRect(fileRoundRect, pillRadius, pillRadius, shadowPaint)
                }

                val clipPath = Path().apply {
                    addRoundRect(RectF(fileRoundRect), pillRadius, pillRadius, Path.Direction.CW)
                }
                // The canvas state is saved before clipping and restored afterwards. This keeps
                // both gradients inside the rounded shape while leaving the border drawn after
                // them unclipped.
                drawIntoCanvas { canvas ->
                    val nativeCanvas = canvas.nativeCanvas
                    val layer = nativeCanvas.save()
                    nativeCanvas.clipPath(clipPath)

                    val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // The tint runs vertically from the top edge down to 0.3413 of the height.
                        // Below that point, CLAMP keeps the gradient's transparent end color.
                        shader = LinearGradient(
                            fileRoundRect.centerX(), fileRoundRect.top,
                            fileRoundRect.centerX(), fileRoundRect.top + size.height * 0.3413f,
                            intArrayOf(0x1AFFFFFF, 0x00FFFFFF),
                            floatArrayOf(0f, 1f),
                            Shader.TileMode.CLAMP
                        )
                    }
                    nativeCanvas.drawRoundRect(fileRoundRect, pillRadius, pillRadius, tintPaint)
                    // The highlight gradient starts 6dp above the pill and runs for 21dp, so
                    // inside the pill it begins partly faded and ends 15dp below the top. minOf
                    // caps the drawn rectangle at the pill's bottom for pills shorter than 21dp,
                    // and the clip trims it to the round ends.
                    val hlHeight = 21.dp.toPx()
                    val hlTop = fileRoundRect.top + (-6).dp.toPx()
                    val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = LinearGradient(
                            fileRoundRect.centerX(), hlTop,
                            fileRoundRect.centerX(), hlTop + hlHeight,
                            intArrayOf(0xFFF9FAF9.toInt(), 0x00F9FAF9),
                            floatArrayOf(0f, 1f),
                            Shader.TileMode.CLAMP
                        )
                    }
                    nativeCanvas.drawRect(
                        fileRoundRect.left, fileRoundRect.top,
                        fileRoundRect.right, minOf(fileRoundRect.top + hlHeight, fileRoundRect.bottom),
                        highlightPaint
                    )

                    nativeCanvas.restoreToCount(layer)
                }

                drawIntoCanvas { canvas ->
                    val nativeCanvas = canvas.nativeCanvas
                    // A stroke is centred on its outline, so half of the 1dp border lies just
                    // outside the pill's bounds.
                    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        style = Paint.Style.STROKE
                        strokeWidth = 1.dp.toPx()
                        color = Color.White.toArgb()  // #FFFFFFFF
                    }
                    nativeCanvas.drawRoundRect(fileRoundRect, pillRadius, pillRadius, borderPaint)
                }
            }
            .semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The label fills the pill's width on a single centred line. The pill's accessible
        // description is set separately through merged semantics on the Box.
        Text(
            text = stringResource(R.string.task_edit_avatar),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 12.sp,
                lineHeight = 16.sp,
                fontWeight = FontWeight.Normal,  // 400
                color = Color(0xFF424242)
            ),
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

/**
 * Stacks the avatar and the pill in one Box, so the pill straddles the avatar's bottom edge.
 */
@Composable
private fun ProfileAvatarSection(
    profile: UserProfile?,
    avatarCacheKey: Long,
    onEditAvatarClick: () -> Unit
) {
    val avatarSize = 120.dp
    val tabHeight = ProfileEditAvatarPillHeight
    val tabRadius = tabHeight / 2
    // With a 120dp avatar and a 28dp pill, the radius is 14dp, so the pill's top sits at 106dp and
    // its centre at 120dp, exactly on the avatar's bottom edge. The Box height of 14 + 120 = 134dp
    // ends where the pill ends.
    val tabOffsetFromTop = avatarSize - tabRadius
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(tabRadius + avatarSize),
        contentAlignment = Alignment.TopCenter
    ) {
        // displayAvatarUrl is called on a possibly null profile. Its result passes through the
        // cache-key helper before loading.
        ProfileAvatar(
            avatarUrl = avatarUrlWithCacheBuster(profile.displayAvatarUrl(), avatarCacheKey),
            avatarSize = avatarSize,
            outerRingWidth = 6.dp,
            innerRingWidth = 3.dp
        )

        // Aligned to the top centre and pushed down by tabOffsetFromTop. It comes after the avatar
        // in the Box, so it is drawn over it.
        ProfileEditAvatarPill(
            onClick = onEditAvatarClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = tabOffsetFromTop)
        )
    }
}

/**
 * Lays out the profile rows in a rounded, translucent card. Each group holds a row and a divider
 * 16dp below it, and the outer column adds another 16dp between groups. The last row has no
 * divider.
 */
@Composable
private fun ProfileCard(
    profile: UserProfile?,
    onNicknameClick: () -> Unit,
    onBioClick: () -> Unit, // 未使用
    onGenderClick: () -> Unit,
    onBirthdayClick: () -> Unit,
    onSchoolClick: () -> Unit,
    onOccupationClick: () -> Unit,
    onMbtiClick: () -> Unit,
    onRegionClick: () -> Unit,
    onBirthplaceClick: () -> Unit
) {
    val cardRadius = 28.dp
    // ctx holds the clipboard manager, which only the Nook number row uses to copy its value.
    val ctx = LocalClipboardManager.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .drawBehind {
                // The shadow is drawn in drawBehind ahead of the clip modifier, so the rounded
                // clip does not cut it off and it can spread into the card's side padding. The
                // background and border that follow are clipped.
                val r = cardRadius.toPx()
                val rect = RectF(0f, 0f, size.width, size.height)
                drawIntoCanvas { canvas ->
                    val nativeCanvas = canvas.nativeCanvas
                    // #FFFFFFBC
                    val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color(255, 255, 255, 188).toArgb()  // #FFFFFFBC
                        setShadowLayer(26.dp.toPx(), 0f, 2.dp.toPx(), 0xFFE5E5EB.toInt())
                    }
                    nativeCanvas.drawRoundRect(rect, r, r, shadowPaint)
                }
            }
            .clip(RoundedCornerShape(cardRadius))
            .background(ColorPalette.white_alpha74)  // background: rgba(255,255,255,0.74)
            .border(
                width = 1.dp,
                color = Color.White,  // #FFFFFF
                shape = RoundedCornerShape(cardRadius)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 个人信息分类
            // 昵称
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_name),
                    value = profile?.nickname ?: "",
                    showArrow = true,
                    onClick = onNicknameClick
                )
                ProfileDivider()
            }

            // Nook号 - 带复制功能
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // This row has no edit sheet. A click copies a non-blank Nook number and shows a
                // toast; a blank number does nothing. Its copy icon still reserves the value's end
                // padding.
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_nook_number),
                    value = profile?.nookNumber ?: "",
                    showArrow = false, // 有自定义图标
                    onClick = {
                        val text = profile?.nookNumber ?: ""
                        if (text.isNotBlank()) {
                            ctx.setText(AnnotatedString(text))
                            ToastUtils.showShort(R.string.chatbot_toast_copied)
                        }
                    },
                    trailingIconRes = R.drawable.ic_number_copy
                )
                ProfileDivider()
            }

            // 性别
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Only codes 1 and 2 have labels. Any other code gives an empty string, which
                // shows as the unfilled placeholder.
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_gender),
                    value = when (profile?.gender) {
                        1 -> stringResource(R.string.profile_gender_male) // 男
                        2 -> stringResource(R.string.profile_gender_female) // 女
                        else -> "" // 未填写显示空字符串
                    },
                    showArrow = true,
                    onClick = onGenderClick
                )
                ProfileDivider()
            }

            // 生日
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_birthday),
                    value = profile?.birthday ?: "",
                    showArrow = true,
                    onClick = onBirthdayClick
                )
                ProfileDivider()
            }

            // 故乡
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_birthplace),
                    value = profile?.birthplace ?: "",
                    showArrow = true,
                    onClick = onBirthplaceClick
                )
                ProfileDivider()
            }

            // 所在地
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_region),
                    value = profile?.region ?: "",
                    showArrow = true,
                    onClick = onRegionClick
                )
                ProfileDivider()
            }

            // 星座
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Read only: a null onClick disables the click, and showArrow false with no custom
                // icon means no trailing icon.
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_constellation),
                    value = constellationText(profile?.zodiac),
                    showArrow = false,
                    onClick = null
                )
                ProfileDivider()
            }

            // MBTI
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // The letter conversion is an extension on the nullable Int, so it is called
                // directly even when profile is null.
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_mbti),
                    value = profile?.mbti.toMbtiDisplayLetters(),
                    showArrow = true,
                    onClick = onMbtiClick
                )
                ProfileDivider()
            }

            // 职业信息分类
            // 学校
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                ProfileInfoItem(
                    title = stringResource(R.string.profile_field_school),
                    value = profile?.school ?: "",
                    showArrow = true,
                    onClick = onSchoolClick
                )
                ProfileDivider()
            }

            // 职业
            ProfileInfoItem(
                title = stringResource(R.string.profile_field_occupation),
                value = profile?.occupation ?: "",
                showArrow = true,
                onClick = onOccupationClick
            )
        }
    }
}

/**
 * Draws one label/value row. The children overlap inside a Box rather than a Row, so the value's
 * fixed 97dp start padding sets the column where every value begins.
 */
@Composable
private fun ProfileInfoItem(
    title: String,
    value: String,
    showArrow: Boolean,
    onClick: (() -> Unit)?,
    trailingIconRes: Int? = null
) {
    // A blank value, including a whitespace-only one, is replaced by the unfilled string and drawn
    // in the label color.
    val isEmpty = value.isBlank()
    val displayValue = if (isEmpty) stringResource(R.string.profile_value_unfilled) else value
    // Also true for the Nook number row, whose showArrow is false but which has a copy icon. When
    // true, the value keeps 32dp clear at its end for the 16dp icon.
    val hasTrailing = (trailingIconRes != null) || showArrow
    // When onClick is null, the click is disabled rather than ignored. No row shows a press
    // indication.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = onClick != null,
                onClick = { onClick?.invoke() }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // 左侧标题文本
        Text(
            text = title,
            modifier = Modifier.align(Alignment.CenterStart),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Normal,
                color = ColorPalette.profileFieldLabel
            )
        )

        // 中间值文本
        // left: 97px，只在需要显示箭头时才留出空位
        Text(
            text = displayValue,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(
                    start = 97.dp,
                    end = if (hasTrailing) 32.dp else 0.dp
                ),
            style = MaterialTheme.typography.bodyMedium.copy(
                fontSize = 16.sp,
                lineHeight = 24.sp,
                fontWeight = FontWeight.Normal,
                color = if (isEmpty) ColorPalette.profileFieldLabel else ColorPalette.textPrimary
            ),
            textAlign = TextAlign.Start,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // 右侧图标（如果提供了自定义图标则显示，否则根据 showArrow 显示箭头）
        if (trailingIconRes != null) {
            // A custom icon takes precedence over the arrow, so a row given both shows only the
            // custom icon. Color.Unspecified draws that icon in its own colors.
            Icon(
                painter = painterResource(id = trailingIconRes),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(16.dp),
                tint = Color.Unspecified // 保持原始颜色，不应用tint
            )
        } else if (showArrow) {
            Icon(
                painter = painterResource(id = R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(16.dp),
                tint = ColorPalette.systemNoticeContent_alpha80
            )
        }
    }
}

/**
 * A 0.5dp full-width line, placed under each row by the surrounding column's spacing.
 */
@Composable
private fun ProfileDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(0.5.dp)
            .background(ColorPalette.profileItemDivider)
    )
}
