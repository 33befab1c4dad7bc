package com.lorvoro.nook_client.page.profile

import android.Manifest
import android.graphics.Color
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
     * Content draws behind the system bars. The screen layout has to handle the insets itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 内容绘制到系统栏下方
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // 全屏沉浸：状态栏透明，图标保持深色（light status bars）
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // "Light" bars mean dark icons, which stay readable on the transparent status bar and
        // light navigation bar.
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    /**
     * 每次回到前台时重新拉取资料，UI 通过 collectAsState 自动刷新。
     */
    override fun onResume() {
        super.onResume()
        // This also runs after returning from the avatar page, so a new avatar shows without
        // explicit result handling.
        viewModel.loadProfile()
    }

    @Composable
    override fun ComposeContent() {
        // Every reload in the ViewModel pushes a new state here and recomposes the screen and any
        // open sheet's initial values.
        val uiState by viewModel.uiState.collectAsState()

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

        // Only used to get the application context for the location lookup.
        val context = LocalContext.current

        // Keyed on the open flag, so this runs each time the region sheet opens and clears any
        // address left from an earlier location lookup.
        LaunchedEffect(showRegionSheet) {
            if (showRegionSheet) {
                regionSheetBannerText = null
            }
        }

        val launcher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            val granted = result.values.all { it }
            if (granted) {
                // The helper gets the application context, not the Activity. A non-blank address
                // fills the sheet banner and is saved right away, even if the user then dismisses
                // the sheet.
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
                ToastUtils.showShort(R.string.profile_location_permission_required)
            }
        }

        NookclientTheme {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                UserProfileScreen(
                    uiState = uiState,
                    onBack = { finish() },
                    onEditAvatarClick = {
                        // 头像选择页通过 ARouter 打开
                        ARouter.getInstance()
                            .build("/app/player_avatar")
                            .navigation(this@UserProfileActivity)
                    },
                    onEditNicknameClick = { showNicknameSheet = true },
                    onEditBioClick = { showBioSheet = true },
                    onEditGenderClick = { showGenderSheet = true },
                    onEditMbtiClick = { showMbtiSheet = true },
                    onEditBirthdayClick = { showBirthdaySheet = true },
                    onEditSchoolClick = { showSchoolSheet = true },
                    onEditOccupationClick = { showOccupationSheet = true },
                    onEditRegionClick = { showRegionSheet = true },
                    onEditBirthplaceClick = { showBirthplaceSheet = true }
                )

                // An absent profile starts the field empty. Input is limited to 20 characters over
                // at most 2 lines.
                CommonInputBottomSheet(
                    visible = showNicknameSheet,
                    title = stringResource(R.string.profile_edit_nickname_title),
                    initialValue = uiState.userProfile?.nickname ?: "",
                    placeholder = stringResource(R.string.profile_field_name),
                    helperText = stringResource(R.string.profile_edit_nickname_helper),
                    maxLines = 2,
                    maxLength = 20,
                    onDismiss = { showNicknameSheet = false },
                    onSave = {
                        viewModel.onNicknameUpdated(it)
                        showNicknameSheet = false
                    }
                )

                // Bio allows up to 100 characters and has no helper text.
                CommonInputBottomSheet(
                    visible = showBioSheet,
                    title = stringResource(R.string.profile_edit_bio_title),
                    initialValue = uiState.userProfile?.bio ?: "",
                    placeholder = stringResource(R.string.profile_edit_bio_placeholder),
                    helperText = "",
                    maxLines = 0,
                    maxLength = 100,
                    onDismiss = { showBioSheet = false },
                    onSave = {
                        viewModel.onBioUpdated(it)
                        showBioSheet = false
                    }
                )

                // The gender, MBTI, birthday and region sheets are only composed while open. Their
                // remembered indices and initial values are therefore rebuilt from the current
                // profile each time they open. The text input sheets stay composed and toggle
                // `visible` instead.
                if (showGenderSheet) {
                    val maleText = stringResource(R.string.profile_gender_male)
                    val femaleText = stringResource(R.string.profile_gender_female)
                    // Keyed on the resolved strings, so a locale change rebuilds the list.
                    val genderList = remember(maleText, femaleText) { listOf(maleText, femaleText) }
                    // 性别 1 为男、2 为女；为 2 时选中第二项，其它值默认选中第一项
                    val currentGender = uiState.userProfile?.gender
                    // Gender 2 selects index 1. Null, 0, 1 or any other value falls back to index
                    // 0.
                    val genderIndex = remember(currentGender) { if (currentGender == 2) 1 else 0 }
                    MultiColumnPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_gender_title),
                        items = listOf(genderList),
                        selectedIndices = listOf(genderIndex),
                        enableItems = listOf(false),
                        sheetStyle = PickerSheetStyle.Onboarding,
                        contentSheetHeight = genderPickerSheetContentHeightDp,
                        onDismiss = { showGenderSheet = false },
                        onConfirm = {
                            val selected = it.getOrNull(0) ?: 0
                            val gender = when (selected) {
                                0 -> 1  // 男
                                1 -> 2  // 女
                                else -> 0
                            }
                            if (gender == 1 || gender == 2) {
                                viewModel.onGenderUpdated(gender)
                            }
                            showGenderSheet = false
                        },
                        titleFontWeight = FontWeight.Normal,
                        itemHeight = 40.dp,
                        cyclic = false
                    )
                }

                // School and occupation are single-line fields of at most 20 characters.
                CommonInputBottomSheet(
                    visible = showSchoolSheet,
                    title = stringResource(R.string.profile_edit_school_title),
                    initialValue = uiState.userProfile?.school ?: "",
                    placeholder = stringResource(R.string.profile_field_school),
                    helperText = "",
                    maxLines = 1,
                    maxLength = 20,
                    onDismiss = { showSchoolSheet = false },
                    onSave = {
                        viewModel.onSchoolUpdated(it)
                        showSchoolSheet = false
                    }
                )

                CommonInputBottomSheet(
                    visible = showOccupationSheet,
                    title = stringResource(R.string.profile_edit_occupation_title),
                    initialValue = uiState.userProfile?.occupation ?: "",
                    placeholder = stringResource(R.string.profile_field_occupation),
                    helperText = "",
                    maxLines = 1,
                    maxLength = 20,
                    onDismiss = { showOccupationSheet = false },
                    onSave = {
                        viewModel.onOccupationUpdated(it)
                        showOccupationSheet = false
                    }
                )
                // MBTI 选项使用常量列表
                if (showMbtiSheet) {
                    // Unkeyed: the constant list is read once per opening of this sheet.
                    val mbtiList = remember { MbtiProfileConstants.ORDERED_TYPES }
                    val currentMbti = uiState.userProfile?.mbti
                    // MBTI 值 1–16 对应列表索引 0–15
                    val mbtiIndex = remember(currentMbti) {
                        // Stored values 1..16 map to index value − 1, so 5 selects index 4. Null,
                        // 0 and anything outside 1..16 select index 0.
                        when (currentMbti) {
                            null, 0 -> 0
                            in 1..16 -> currentMbti - 1
                            else -> 0
                        }
                    }
                    MultiColumnPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_mbti_title),
                        items = listOf(mbtiList),
                        selectedIndices = listOf(mbtiIndex),
                        enableItems = listOf(false),
                        sheetStyle = PickerSheetStyle.Onboarding,
                        contentSheetHeight = mbtiPickerSheetContentHeightDp,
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
                                viewModel.onMbtiUpdated(mbtiDbValue)
                            }
                            showMbtiSheet = false
                        },
                        titleFontWeight = FontWeight.Normal
                    )
                }

                if (showBirthdaySheet) {
                    BirthdayPickerBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_birthday_picker_title),
                        initialValue = uiState.userProfile?.birthday,
                        startYear = 2000,
                        showYearLabel = true,
                        subtitle = stringResource(R.string.profile_birthday_subtitle),
                        showAgeDisplay = true,
                        showFooter = true,
                        sheetStyle = PickerSheetStyle.Onboarding,
                        contentSheetHeight = birthdayPickerSheetContentHeightDp,
                        onDismiss = { showBirthdaySheet = false },
                        onConfirm = {
                            viewModel.onBirthdayUpdated(it)
                            showBirthdaySheet = false
                        },
                        titleFontWeight = FontWeight.Normal
                    )
                }

                if (showRegionSheet) {
                    // 高度与新手引导地区弹层一致；定位得到的地址优先作为选中值和横幅文案
                    val currentLocationText = stringResource(R.string.profile_location_get_current)
                    // Until a location arrives, the banner shows the "get current location"
                    // prompt. A located address takes priority over the stored region as the
                    // selected value.
                    val bannerText = regionSheetBannerText ?: currentLocationText
                    ThreeLevelRegionBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_region_title),
                        onboardingSelectedValue = regionSheetBannerText ?: uiState.userProfile?.region,
                        onboardingBanner = bannerText,
                        onOnboardingLocationClick = { showPermissionDialog = true },
                        bannerTextColor = RegionBannerStyle.LocationBlue,
                        sheetStyle = PickerSheetStyle.Onboarding,
                        contentSheetHeight = onboardingRegionSheetHeightDp,
                        darkTitleToBannerSpacingDp = currentResidenceTitleToBannerSpacingDp,
                        darkBannerToTabsSpacingDp = currentResidenceBannerToTabsSpacingDp,
                        onDismiss = { showRegionSheet = false },
                        onConfirm = {
                            viewModel.onRegionUpdated(it)
                            showRegionSheet = false
                        },
                        titleFontWeight = FontWeight.Normal
                    )
                }

                // Confirm hides the dialog before launching the system permission request, so the
                // two never show together.
                TitleContentDialog(
                    visible = showPermissionDialog,
                    onDismiss = { showPermissionDialog = false },
                    title = stringResource(R.string.permission_dialog_title_location),
                    confirmText = stringResource(R.string.common_dialog_confirm),
                    cancelText = stringResource(R.string.common_dialog_cancel),
                    onConfirm = {
                        showPermissionDialog = false
                        launcher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                    },
                    onCancel = { showPermissionDialog = false }
                ) {
                    Text(text = stringResource(R.string.permission_dialog_content_location))
                }

                // Unlike the current-region sheet, birthplace has no location banner. It sets its
                // own title-to-tabs spacing instead of the banner spacings.
                if (showBirthplaceSheet) {
                    // 与所在地共用弹层高度，标题与页签间距单独设置
                    ThreeLevelRegionBottomSheet(
                        visible = true,
                        title = stringResource(R.string.profile_picker_birthplace_title),
                        onboardingSelectedValue = uiState.userProfile?.birthplace,
                        sheetStyle = PickerSheetStyle.Onboarding,
                        contentSheetHeight = onboardingRegionSheetHeightDp,
                        titleToTabsSpacingDp = birthplaceRegionSheetTitleToTabsSpacingDp,
                        anchoredContentManualListSelection = false,
                        onDismiss = { showBirthplaceSheet = false },
                        onConfirm = {
                            viewModel.onBirthplaceUpdated(it)
                            showBirthplaceSheet = false
                        },
                        titleFontWeight = FontWeight.Normal
                    )
                }
            }
        }
    }
}
