package com.lorvoro.nook_client.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Centralized color palette for NOOK App
 *
 * This object contains the color definitions used throughout the app.
 */
object ColorPalette {

    // ==================== Base Colors ====================

    /** Pure white */
    private val _white = Color(0xFFFFFFFF)
    /**
     * Every literal in this object is a 0xAARRGGBB Long, so the first byte is alpha. The private
     * fields are set once, when ColorPalette is first touched. The `copy(alpha = …)` getters build
     * a new Color on each read. Several colors read _white: textOnDark, profileCardBackground,
     * every white_alpha* getter, the menu border and the square overlays. Changing _white shifts
     * all of them.
     */
    val white: Color get() = _white

    /** Pure black */
    private val _black = Color(0xFF000000)
    /**
     * _black backs every black_alpha* getter, the square scrims, and _squarePageBackground, which
     * copies it during initialization.
     */
    val black: Color get() = _black

    // ==================== Primary Brand Colors ====================

    /** Primary brand color #FE9903 */
    private val _theme = Color(0xFFFE9903)
    /**
     * primaryBlue, taskQuickCreateInputAccent, chatRoundTagButtonBlue and systemNoticeIconBg all
     * return this same value. So primaryBlue_alpha33 and theme_alpha33 are the same color: 0.20f
     * of 255 is 51.
     */
    val theme: Color get() = _theme

    /** Alias for theme color */
    val primaryBlue: Color get() = _theme

    /** Page background #F3F3F1 */
    private val _background = Color(0xFFF3F3F1)
    /**
     * systemNoticeBackground returns this value, so the notice list follows any change to the page
     * background.
     */
    val background: Color get() = _background

    /** Android window / status / navigation bar #F0F0F5 */
    private val _windowNavBarLight = Color(0xFFF0F0F5)
    val windowNavBarLight: Color get() = _windowNavBarLight

    // ==================== Navigation Colors ====================

    /** Task detail title bar card background #F9FCFF */
    private val _taskDetailTitleCard = Color(0xFFF9FCFF)
    val taskDetailTitleCard: Color get() = _taskDetailTitleCard

    /** Inactive icon color #A4A4A4 */
    private val _iconInactive = Color(0xFFA4A4A4)
    val iconInactive: Color get() = _iconInactive

    // ==================== Divider Colors ====================

    /** Divider line color #E1E1E1 */
    private val _divider = Color(0xFFE1E1E1)
    val divider: Color get() = _divider

    // ==================== Text Colors ====================

    /** Main text color #424242 */
    private val _textPrimary = Color(0xFF424242)
    /**
     * textPrimary_alpha60 and textPrimary_alpha99 both use 0.6f, which is 153/255, so they yield
     * the same color. evalSmtiDimensionValue and textPrimary_alpha12/80 also derive from this
     * field.
     */
    val textPrimary: Color get() = _textPrimary

    /** Auxiliary text color #898989 */
    private val _textAuxiliary = Color(0xFF898989)
    /**
     * systemNoticeTime reads textAuxiliary, so the two stay equal.
     */
    val textAuxiliary: Color get() = _textAuxiliary

    /** Pure white text - Text on colored backgrounds */
    val textOnDark: Color get() = _white

    // ==================== Status Colors ====================

    /** Success #34C759 */
    private val _success = Color(0xFF34C759)
    val success: Color get() = _success

    /** Warning #FF9500 */
    private val _warning = Color(0xFFFF9500)
    val warning: Color get() = _warning

    /** Error #FF3B30 */
    private val _error = Color(0xFFFF3B30)
    val error: Color get() = _error

    /** Destructive action #EE2D2D */
    private val _destructive = Color(0xFFEE2D2D)
    val destructive: Color get() = _destructive

    /** Dark charcoal #333333 */
    private val _gray333333 = Color(0xFF333333)

    // ==================== Transparency Variants ====================

    /** Primary text at 12% opacity */
    val textPrimary_alpha12: Color get() = _textPrimary.copy(alpha = 0.12f)

    /** Primary text at 60% opacity */
    val textPrimary_alpha60: Color get() = _textPrimary.copy(alpha = 0.6f)

    /** Pure white at 60% opacity */
    val white_alpha60: Color get() = _white.copy(alpha = 0.60f)

    /** Pure white at 74% opacity */
    val white_alpha74: Color get() = _white.copy(alpha = 0.74f)

    /** Pure white at 80% opacity */
    val white_alpha80: Color get() = _white.copy(alpha = 0.8f)

    // ==================== Onboarding Colors ====================

    /** Selected card fill #EFF6FF */
    private val _cardSelectedFill = Color(0xFFEFF6FF)
    val cardSelectedFill: Color get() = _cardSelectedFill

    /** Feature analysis card background #EEF0FF */
    private val _evalFeatureAnalysisCardBackground = Color(0xFFEEF0FF)
    val evalFeatureAnalysisCardBackground: Color get() = _evalFeatureAnalysisCardBackground

    /** Feature analysis row title #005CA8 */
    private val _evalFeatureAnalysisTitle = Color(0xFF005CA8)
    val evalFeatureAnalysisTitle: Color get() = _evalFeatureAnalysisTitle

    /** SMTI dimension label #67769E */
    private val _evalSmtiDimensionLabel = Color(0xFF67769E)
    val evalSmtiDimensionLabel: Color get() = _evalSmtiDimensionLabel

    /** SMTI dimension value: primary text at 50% opacity */
    val evalSmtiDimensionValue: Color get() = _textPrimary.copy(alpha = 0.5f)

    /** SMTI dimension bar background #E1E7FF */
    private val _evalSmtiDimensionBarBackground = Color(0xFFE1E7FF)
    val evalSmtiDimensionBarBackground: Color get() = _evalSmtiDimensionBarBackground

    /** SMTI dimension bar fill #2E95FF */
    private val _evalSmtiDimensionBarFill = Color(0xFF2E95FF)
    val evalSmtiDimensionBarFill: Color get() = _evalSmtiDimensionBarFill

    /**
     * onboardingPickerHighlight is this gray at 0.8f alpha, which is 204/255. Changing the base
     * changes the picker highlight too.
     */
    private val _surfaceGrayF5F5F5 = Color(0xFFF5F5F5)
    val surfaceGrayF5F5F5: Color get() = _surfaceGrayF5F5F5

    /** Share poster hashtag #6372FF */
    private val _evalSharePosterHashtag = Color(0xFF6372FF)
    val evalSharePosterHashtag: Color get() = _evalSharePosterHashtag

    /** Progress bar unfilled segment #D3D3D3 */
    private val _progressBarUnfilled = Color(0xFFD3D3D3)
    val progressBarUnfilled: Color get() = _progressBarUnfilled

    /** Plan card subtitle #94A3B8 */
    private val _planSubtitle = Color(0xFF94A3B8)
    val planSubtitle: Color get() = _planSubtitle

    /** Plan card time value text #64748B */
    private val _planTimeValue = Color(0xFF64748B)
    val planTimeValue: Color get() = _planTimeValue

    /** Plan card time pill background #EBF2F9 */
    private val _planTimePillBg = Color(0xFFEBF2F9)
    val planTimePillBg: Color get() = _planTimePillBg

    /** Plan card reward value/icon green #16A34A */
    private val _planRewardGreen = Color(0xFF16A34A)
    val planRewardGreen: Color get() = _planRewardGreen

    /** Plan card reward pill background #ECFDF5 */
    private val _planRewardPillBg = Color(0xFFECFDF5)
    val planRewardPillBg: Color get() = _planRewardPillBg

    /** Task list long-press quick menu card panel #848385 */
    private val _taskLongPressMenuPanel = Color(0xFF848385)
    val taskLongPressMenuPanel: Color get() = _taskLongPressMenuPanel

    /** Task list long-press quick menu: pressed row background #505050 */
    private val _taskLongPressMenuRowPressed = Color(0xFF505050)
    val taskLongPressMenuRowPressed: Color get() = _taskLongPressMenuRowPressed

    /** Task long-press quick menu border (#FFFFFF at 20% opacity) */
    val taskLongPressMenuBorder: Color get() = _white.copy(alpha = 0.2f)

    /** Task long-press quick menu ripple (on dark menu) */
    val taskLongPressMenuRipple: Color get() = textOnDark.copy(alpha = 0.14f)

    /** Task quick create panel: first item icon background #D3D2FF */
    private val _taskQuickCreateItem1IconBg = Color(0xFFD3D2FF)
    val taskQuickCreateItem1IconBg: Color get() = _taskQuickCreateItem1IconBg

    /** Task quick create panel: second item icon background #B8DEFF */
    private val _taskQuickCreateItem2IconBg = Color(0xFFB8DEFF)
    val taskQuickCreateItem2IconBg: Color get() = _taskQuickCreateItem2IconBg

    /** Task quick create panel: icon and primary text #6B6B6B */
    private val _taskQuickCreateIconTint = Color(0xFF6B6B6B)
    /**
     * The quick-create subtitle (0.60f) and input placeholder (0.5f) are alpha copies of this
     * tint. They keep its RGB and differ from it only in opacity.
     */
    val taskQuickCreateIconTint: Color get() = _taskQuickCreateIconTint

    /** Task quick create panel: subtitle (icon tint at 60% opacity) */
    val taskQuickCreateSubtitle: Color get() = _taskQuickCreateIconTint.copy(alpha = 0.60f)

    /** Task quick create panel: input text and send button accent */
    val taskQuickCreateInputAccent: Color get() = _theme

    /** Task quick create panel: chip selected background #FFFAEF */
    private val _taskQuickCreateChipSelectedBg = Color(0xFFFFFAEF)
    val taskQuickCreateChipSelectedBg: Color get() = _taskQuickCreateChipSelectedBg

    /** Task quick create panel: chip unselected background #ECECEC */
    private val _taskQuickCreateChipUnselectedBg = Color(0xFFECECEC)
    val taskQuickCreateChipUnselectedBg: Color get() = _taskQuickCreateChipUnselectedBg

    /** Task quick create panel: input clear button circle background (0x663B3B3B) */
    private val _taskQuickCreateInputClearCircleBg = Color(0x663B3B3B)
    /**
     * The literal carries its own alpha, 0x66 = 102/255 = 0.4. The RGB is #3B3B3B.
     */
    val taskQuickCreateInputClearCircleBg: Color get() = _taskQuickCreateInputClearCircleBg

    /** Task quick create panel: summary chip background #EDEDED */
    private val _taskQuickCreateSummaryChipBg = Color(0xFFEDEDED)
    val taskQuickCreateSummaryChipBg: Color get() = _taskQuickCreateSummaryChipBg

    /** Task quick create panel: character count text #B7B7B7 */
    private val _taskQuickCreateCharCount = Color(0xFFB7B7B7)
    val taskQuickCreateCharCount: Color get() = _taskQuickCreateCharCount

    /** Task quick create panel: send button circle background #9E9E9E */
    private val _taskQuickCreateSendCircle = Color(0xFF9E9E9E)
    /**
     * This #9E9E9E is a separate field from _nokiTaskAnalysisBorder, which has the same value.
     * Editing one does not move the other.
     */
    val taskQuickCreateSendCircle: Color get() = _taskQuickCreateSendCircle

    /** Task quick create panel: calendar weekday text #8F9098 */
    private val _taskQuickCreateCalendarWeekday = Color(0xFF8F9098)
    val taskQuickCreateCalendarWeekday: Color get() = _taskQuickCreateCalendarWeekday

    /** Task quick create panel: calendar today cell background #EFF1FB */
    private val _taskQuickCreateCalendarTodayCellBg = Color(0xFFEFF1FB)
    val taskQuickCreateCalendarTodayCellBg: Color get() = _taskQuickCreateCalendarTodayCellBg

    /** Task quick create panel: calendar confirm button border #8B8B8B at ~47% opacity */
    val taskQuickCreateCalendarConfirmBorder: Color get() = Color(0xFF8B8B8B).copy(alpha = 0.4667f)

    /** Task quick create panel: input placeholder (icon tint at 50% opacity) */
    val taskQuickCreateInputPlaceholder: Color get() = _taskQuickCreateIconTint.copy(alpha = 0.5f)

    /** Task quick create panel: dividers */
    val taskQuickCreatePanelDivider: Color get() = _neutral383838.copy(alpha = 0.05f)

    /** Switch off state: track background #E5E5EA */
    private val _switchTrackUnchecked = Color(0xFFE5E5EA)
    val switchTrackUnchecked: Color get() = _switchTrackUnchecked

    /** Energy tag pill background #F9F0FF */
    private val _energyTagPillBg = Color(0xFFF9F0FF)
    val energyTagPillBg: Color get() = _energyTagPillBg

    /** Energy tag text #9B2FE4 */
    private val _energyTagPillText = Color(0xFF9B2FE4)
    val energyTagPillText: Color get() = _energyTagPillText

    /** Energy radar polygon #4C9BFF */
    private val _energyRadarPolygon = Color(0xFF4C9BFF)
    val energyRadarPolygon: Color get() = _energyRadarPolygon

    /** Energy radar labels #0083FA */
    private val _energyRadarLabel = Color(0xFF0083FA)
    val energyRadarLabel: Color get() = _energyRadarLabel

    /** NOKI assistant screen background #1C1C1E */
    private val _nokiBackground = Color(0xFF1C1C1E)
    val nokiBackground: Color get() = _nokiBackground

    /** NOKI card background #2C2C2E */
    private val _nokiCardBackground = Color(0xFF2C2C2E)
    val nokiCardBackground: Color get() = _nokiCardBackground

    /** NOKI bottom input area background #282828 */
    private val _nokiInputBackgroundRef = Color(0xFF282828)
    val nokiInputBackgroundRef: Color get() = _nokiInputBackgroundRef

    /** NOKI bottom input placeholder #A0A0A0 */
    private val _nokiInputPlaceholder = Color(0xFFA0A0A0)
    val nokiInputPlaceholder: Color get() = _nokiInputPlaceholder

    /** NOKI bottom input border #404040 */
    private val _nokiInputBorder = Color(0xFF404040)
    val nokiInputBorder: Color get() = _nokiInputBorder

    /** NOKI bottom input + button background #36383E */
    private val _nokiInputAddButtonBg = Color(0xFF36383E)
    val nokiInputAddButtonBg: Color get() = _nokiInputAddButtonBg

    /** NOKI send button focused border #505358 */
    private val _nokiSendButtonBorderFocused = Color(0xFF505358)
    val nokiSendButtonBorderFocused: Color get() = _nokiSendButtonBorderFocused

    /** NOKI section container background #252528 */
    private val _nokiSectionContainerBackground = Color(0xFF252528)
    val nokiSectionContainerBackground: Color get() = _nokiSectionContainerBackground

    /** NOKI user message bubble background #343434 */
    private val _nokiUserMessageBubbleBg = Color(0xFF343434)
    val nokiUserMessageBubbleBg: Color get() = _nokiUserMessageBubbleBg

    /** NOKI analysis card border #9E9E9E */
    private val _nokiTaskAnalysisBorder = Color(0xFF9E9E9E)
    /**
     * This #9E9E9E stands apart from _taskQuickCreateSendCircle, which shares the value but not
     * the field.
     */
    val nokiTaskAnalysisBorder: Color get() = _nokiTaskAnalysisBorder

    /** NOKI planning card border #4A90D9 */
    private val _nokiTaskPlanningBorder = Color(0xFF4A90D9)
    val nokiTaskPlanningBorder: Color get() = _nokiTaskPlanningBorder

    /** NOKI analysis card check #4CAF50 */
    private val _nokiTaskAnalysisCheck = Color(0xFF4CAF50)
    val nokiTaskAnalysisCheck: Color get() = _nokiTaskAnalysisCheck

    /** NOKI skill tag color #E8B84C */
    private val _nokiSkillTagColor = Color(0xFFE8B84C)
    val nokiSkillTagColor: Color get() = _nokiSkillTagColor

    /** NOKI planning card divider #3A3A3C */
    private val _nokiTaskPlanningDivider = Color(0xFF3A3A3C)
    val nokiTaskPlanningDivider: Color get() = _nokiTaskPlanningDivider

    /** NOKI planning card action button background #333333 */
    val nokiTaskPlanningActionButtonBg: Color get() = _gray333333

    // ==================== Profile (My / Settings) ====================

    /** Upper part of My/Settings background #D2E6FF */
    private val _profileBackgroundTop = Color(0xFFD2E6FF)
    val profileBackgroundTop: Color get() = _profileBackgroundTop

    /**
     * This returns _white directly, so the profile card tracks the base white rather than its own
     * value.
     */
    val profileCardBackground: Color get() = _white

    /** Avatar inner ring #1152D4 */
    private val _profileAvatarInnerRing = Color(0xFF1152D4)
    val profileAvatarInnerRing: Color get() = _profileAvatarInnerRing

    /**
     * This reads _neutralD9D9D9, which is declared far below. That only works because this is a
     * getter evaluated after the object has finished initializing. A stored initializer here would
     * read the field before it is assigned.
     */
    val profileAvatarImageBackgroundBase: Color get() = _neutralD9D9D9

    /** Profile item bottom divider #E5E5EB */
    private val _profileItemDivider = Color(0xFFE5E5EB)
    val profileItemDivider: Color get() = _profileItemDivider

    /** My page system section card shadow (same as [profileItemDivider]) */
    val mySystemSectionCardShadow: Color get() = profileItemDivider

    /** Main text #111827 */
    private val _profileTextPrimary = Color(0xFF111827)
    val profileTextPrimary: Color get() = _profileTextPrimary

    /** Secondary text #6B7280 */
    private val _profileTextSecondary = Color(0xFF6B7280)
    val profileTextSecondary: Color get() = _profileTextSecondary

    /** Placeholder / auxiliary text #9CA3AF */
    private val _profileTextPlaceholder = Color(0xFF9CA3AF)
    val profileTextPlaceholder: Color get() = _profileTextPlaceholder

    /** Field small label #8E8E91 */
    private val _profileFieldLabel = Color(0xFF8E8E91)
    val profileFieldLabel: Color get() = _profileFieldLabel

    /** Account deletion link text #C0C0C0 */
    private val _settingsAccountDeletionLink = Color(0xFFC0C0C0)
    val settingsAccountDeletionLink: Color get() = _settingsAccountDeletionLink

    // ==================== System Notice List ====================

    /** System notice list background (same as page background) */
    val systemNoticeBackground: Color get() = background

    /** System notice list item title #0F172A */
    val systemNoticeListItemTitle: Color get() = surfaceSlate0F172A

    /** Icon background circle color (theme at 10% opacity) */
    val systemNoticeIconBg: Color get() = theme.copy(alpha = 0.1f)

    /** System notice title #1A1A1A */
    private val _systemNoticeTitle = Color(0xFF1A1A1A)
    /**
     * inputPopupClearBackground is this title color at 0.2f, which is 51/255.
     * secondLoginAvatarImageBackground in turn returns that, so both follow this value.
     */
    val systemNoticeTitle: Color get() = _systemNoticeTitle

    /** System notice time (auxiliary text) */
    val systemNoticeTime: Color get() = textAuxiliary

    /** System notice text #777777 */
    private val _systemNoticeContent = Color(0xFF777777)
    /**
     * systemNoticeContent_alpha80 is this color at 0.502f, which is 128/255.
     */
    val systemNoticeContent: Color get() = _systemNoticeContent

    /** System notice divider #F1F5F9 */
    private val _systemNoticeDivider = Color(0xFFF1F5F9)
    /**
     * borderSlateF1F5F9 returns this same field, so the divider and that border cannot drift
     * apart.
     */
    val systemNoticeDivider: Color get() = _systemNoticeDivider

    /** Input popup close button background #F3F4F6 */
    private val _inputPopupCloseBackground = Color(0xFFF3F4F6)
    val inputPopupCloseBackground: Color get() = _inputPopupCloseBackground

    /** Input popup field background #F1F1F1 */
    private val _inputPopupFieldBackground = Color(0xFFF1F1F1)
    val inputPopupFieldBackground: Color get() = _inputPopupFieldBackground

    /** Input popup clear button background (system notice title at 20% opacity) */
    val inputPopupClearBackground: Color get() = _systemNoticeTitle.copy(alpha = 0.2f)

    /**
     * This returns #1A1A1A at 20% opacity, through inputPopupClearBackground. It changes whenever
     * that getter or _systemNoticeTitle changes.
     */
    val secondLoginAvatarImageBackground: Color get() = inputPopupClearBackground

    /** Input popup primary button #111111 */
    private val _inputPopupPrimaryButton = Color(0xFF111111)
    val inputPopupPrimaryButton: Color get() = _inputPopupPrimaryButton

    /** My entry history card gradient start #FFF7DC */
    private val _myEntryHistoryCardGradientStart = Color(0xFFFFF7DC)
    val myEntryHistoryCardGradientStart: Color get() = _myEntryHistoryCardGradientStart

    /** My entry history card border #ECE7D4 */
    private val _myEntryHistoryCardBorder = Color(0xFFECE7D4)
    val myEntryHistoryCardBorder: Color get() = _myEntryHistoryCardBorder

    /** My entry history icon tint #D28C22 */
    private val _myEntryHistoryIconTint = Color(0xFFD28C22)
    val myEntryHistoryIconTint: Color get() = _myEntryHistoryIconTint

    /** My entry history card background #FFFBF0 */
    private val _myEntryHistoryCardBg = Color(0xFFFFFBF0)
    val myEntryHistoryCardBg: Color get() = _myEntryHistoryCardBg

    /** My entry favorites card gradient start #ECF1FF */
    private val _myEntryFavoritesCardGradientStart = Color(0xFFECF1FF)
    val myEntryFavoritesCardGradientStart: Color get() = _myEntryFavoritesCardGradientStart

    /** My entry favorites card border #DBEAFE */
    val myEntryFavoritesCardBorder: Color get() = surfaceBlueDBEAFE

    /** My entry favorites card background #F7FAFF */
    private val _myEntryFavoritesCardBg = Color(0xFFF7FAFF)
    val myEntryFavoritesCardBg: Color get() = _myEntryFavoritesCardBg

    /** My entry favorites icon tint #4080F0 */
    private val _myEntryFavoritesIconTint = Color(0xFF4080F0)
    val myEntryFavoritesIconTint: Color get() = _myEntryFavoritesIconTint

    /** My entry card subtitle #808080 */
    private val _myEntrySubtitle = Color(0xFF808080)
    val myEntrySubtitle: Color get() = _myEntrySubtitle

    // ==================== Extended Gray Scale ====================

    /** Neutral gray #383838 */
    private val _neutral383838 = Color(0xFF383838)
    /**
     * taskQuickCreatePanelDivider, declared earlier, reads this field at 0.05f alpha. That is
     * fine, since it is a getter and not an initializer.
     */
    val neutral383838: Color get() = _neutral383838

    /** Online accent #8297FF */
    private val _onlineAccent = Color(0xFF8297FF)
    /**
     * onlineAccent_alphaCC is this color at 0.8f, which is 204/255.
     */
    val onlineAccent: Color get() = _onlineAccent

    /** Near-black gray #222222 */
    private val _neutralNearBlack = Color(0xFF222222)
    /**
     * scrimNearBlackE6 is this color at 0.902f, which is 230/255.
     */
    val neutralNearBlack: Color get() = _neutralNearBlack

    /** Secondary body / caption text #6F6F6F */
    private val _textSecondaryMuted = Color(0xFF6F6F6F)
    /**
     * textSecondaryMuted_alpha60 is this color at 0.6f, which is 153/255.
     */
    val textSecondaryMuted: Color get() = _textSecondaryMuted

    /** Same muted as [textSecondaryMuted] at 60% opacity */
    val textSecondaryMuted_alpha60: Color get() = textSecondaryMuted.copy(alpha = 0.6f)

    /** Very light gray text #D2D2D2 */
    private val _textCaptionLightGray = Color(0xFFD2D2D2)
    val textCaptionLightGray: Color get() = _textCaptionLightGray

    /** Dark charcoal #333333 */
    val textCharcoal333: Color get() = _gray333333

    /** Black at ~12% opacity */
    val black_alpha12: Color get() = black.copy(alpha = 0.122f)

    /** Black at 20% opacity */
    val black_alpha20: Color get() = black.copy(alpha = 0.20f)

    /** Black at 50% opacity */
    val black_alpha50: Color get() = black.copy(alpha = 0.5f)

    /** Black at 45% opacity */
    val black_alpha45: Color get() = black.copy(alpha = 0.45f)

    /** Neutral light gray #F7F7F7 */
    private val _surfaceNeutralF7 = Color(0xFFF7F7F7)
    val surfaceNeutralF7: Color get() = _surfaceNeutralF7

    /** Picker center highlight #F5F5F5 at 80% opacity */
    val onboardingPickerHighlight: Color get() = surfaceGrayF5F5F5.copy(alpha = 0.8f)

    /** Light neutral #F9F9F9 */
    private val _surfaceF9F9 = Color(0xFFF9F9F9)
    /**
     * chatGlassGradientStops uses this as its 0.58 stop. The stop offsets run in ascending order
     * from 0.0 to 1.0, and new stops need to keep that order. The list is rebuilt on every read of
     * the getter.
     */
    val surfaceF9F9: Color get() = _surfaceF9F9

    /** Very light gray #E6E6E6 */
    private val _neutralE6 = Color(0xFFE6E6E6)
    val neutralE6: Color get() = _neutralE6

    /** Light gray #E0E0E0 */
    private val _neutralE0 = Color(0xFFE0E0E0)
    val neutralE0: Color get() = _neutralE0

    /** Mid gray #888888 */
    private val _neutral888 = Color(0xFF888888)
    val neutral888: Color get() = _neutral888

    /** Mid gray #999999 */
    private val _neutral999 = Color(0xFF999999)
    val neutral999: Color get() = _neutral999

    /** Light gray #CBCBCB */
    private val _neutralCb = Color(0xFFCBCBCB)
    /**
     * neutralCb_alpha80 is this gray at 0.8f, which is 204/255.
     */
    val neutralCb: Color get() = _neutralCb

    /** neutralCb at 80% opacity */
    val neutralCb_alpha80: Color get() = neutralCb.copy(alpha = 0.8f)

    /** Primary text at 80% opacity */
    val textPrimary_alpha80: Color get() = textPrimary.copy(alpha = 0.8f)

    /** Gradient stops for the chat glass background */
    val chatGlassGradientStops: List<Pair<Float, Color>>
        get() = listOf(
            0.0f to Color(0x00ECECEC),
            0.11f to Color(0x00DADADA),
            0.22f to Color(0xFFFFFEFE),
            0.34f to Color(0xFFFFFFFF),
            0.43f to Color(0xFFFFFFFF),
            0.58f to _surfaceF9F9,
            0.67f to Color(0x00DADADA),
            1f to Color(0x00ECECEC)
        )

    /** Black at 10% opacity */
    val black_alpha1A: Color get() = black.copy(alpha = 0.1020f)

    /** Primary blue at 20% opacity */
    val primaryBlue_alpha33: Color get() = primaryBlue.copy(alpha = 0.20f)

    /** Theme at ~41% opacity */
    val theme_alpha69: Color get() = theme.copy(alpha = 0.4118f)

    /** #454545 at 30.2% opacity */
    val textBody545_alpha4D: Color get() = _textBody545.copy(alpha = 0.3020f)

    /**
     * This is the theme color itself, not a blue literal. It changes whenever _theme does.
     */
    val chatRoundTagButtonBlue: Color get() = theme

    /** Theme tint background #FFF7EB */
    private val _themeTintBg = Color(0xFFFFF7EB)
    val themeTintBg: Color get() = _themeTintBg

    /** Theme at 20% opacity */
    val theme_alpha33: Color get() = theme.copy(alpha = 0.20f)

    /** Chat suggestion card background #8FBFFF at ~12% opacity */
    val chatSuggestionCardBg: Color get() = Color(0xFF8FBFFF).copy(alpha = 0.1216f)

    /** Chat suggestion item background #B3B9FF at ~12% opacity */
    val chatSuggestionItemBg: Color get() = Color(0xFFB3B9FF).copy(alpha = 0.1216f)

    /** Body text #666666 */
    private val _textBody666 = Color(0xFF666666)
    val textBody666: Color get() = _textBody666

    /** Body text #2D2D2D */
    private val _textBody2D = Color(0xFF2D2D2D)
    val textBody2D: Color get() = _textBody2D

    /** Chat task recommendation card #273353 at 20% opacity */
    val chatTaskRecommendCardBg: Color get() = Color(0xFF273353).copy(alpha = 0.2f)

    /** Chat task recommendation item #93BDFF at ~8% opacity */
    val chatTaskRecommendItemBg: Color get() = Color(0xFF93BDFF).copy(alpha = 0.0784f)

    /** [onlineAccent] at 80% opacity */
    val onlineAccent_alphaCC: Color get() = onlineAccent.copy(alpha = 0.8f)

    /** White at 10.2% opacity */
    val white_alpha1A: Color get() = white.copy(alpha = 0.1020f)

    /**
     * textBody545_alpha4D, declared above, reads this field at 0.3020f, which is 77/255. Because
     * that is a getter, declaring the field after it is safe.
     */
    private val _textBody545 = Color(0xFF454545)

    // ==================== Square page ====================

    /** Square page root background (black) */
    private val _squarePageBackground = _black
    /**
     * Here the initializer copies _black while the object is being set up. Property initializers
     * run in declaration order, so this line must stay below _black.
     */
    val squarePageBackground: Color get() = _squarePageBackground

    /** Video overlay: white at ~6% opacity */
    val squareVideoOverlayWhite: Color get() = _white.copy(alpha = 0.0588f)

    /**
     * There is no public getter for this coral. It is exposed only as squareLiveTintStrong, at
     * 0.2f alpha.
     */
    private val _squareLiveCoral = Color(0xFFB64B4B)

    /** Live coral #B64B4B at 20% opacity */
    val squareLiveTintStrong: Color get() = _squareLiveCoral.copy(alpha = 0.2f)

    /** Floating surface #232327 */
    private val _squareFloatingSurface = Color(0xFF232327)
    val squareFloatingSurface: Color get() = _squareFloatingSurface

    /** Chip background #444444 */
    private val _squareChipBackground = Color(0xFF444444)
    val squareChipBackground: Color get() = _squareChipBackground

    /** Gold #FFD54F */
    private val _squareGold = Color(0xFFFFD54F)
    val squareGold: Color get() = _squareGold

    /** Caption on dark: white at ~90% opacity */
    val squareCaptionOnDark: Color get() = _white.copy(alpha = 0.898f)

    /** Accent coral #FF7043 */
    private val _squareAccentCoral = Color(0xFFFF7043)
    val squareAccentCoral: Color get() = _squareAccentCoral

    /** Muted text #5C5C5C */
    private val _squareTextMuted5C = Color(0xFF5C5C5C)
    val squareTextMuted5C: Color get() = _squareTextMuted5C

    /** Gradient top #393939 */
    private val _squareGradientTop = Color(0xFF393939)
    val squareGradientTop: Color get() = _squareGradientTop

    /** Gradient bottom #232323 */
    private val _squareGradientBottom = Color(0xFF232323)
    val squareGradientBottom: Color get() = _squareGradientBottom

    /** Secondary text on dark: white at ~70% opacity */
    val squareSecondaryOnDark: Color get() = _white.copy(alpha = 0.698f)

    /** Avatar ring #AC7F9A */
    private val _squareAvatarRingMauve = Color(0xFFAC7F9A)
    val squareAvatarRingMauve: Color get() = _squareAvatarRingMauve

    /** Small icon muted gray #605D5D */
    private val _squareIconMuted = Color(0xFF605D5D)
    val squareIconMuted: Color get() = _squareIconMuted

    /** Meta line gray #9C9C9C */
    private val _squareMetaGray = Color(0xFF9C9C9C)
    val squareMetaGray: Color get() = _squareMetaGray

    /** Like active #E57373 */
    private val _squareLikeActive = Color(0xFFE57373)
    val squareLikeActive: Color get() = _squareLikeActive

    /** Mention gold #FFCA2C */
    private val _squareMentionGold = Color(0xFFFFCA2C)
    val squareMentionGold: Color get() = _squareMentionGold

    /** Dimming scrim: black at ~70% opacity */
    val squareDimScrim: Color get() = _black.copy(alpha = 0.698f)

    /** Label scrim: black at ~35% opacity */
    val squareLabelScrim: Color get() = _black.copy(alpha = 0.349f)

    // ==================== Onboarding ====================

    /** neutralA3 #A3A3A3 */
    private val _neutralA3 = Color(0xFFA3A3A3)
    val neutralA3: Color get() = _neutralA3

    /** #222224 */
    private val _surfaceNearBlack222224 = Color(0xFF222224)
    val surfaceNearBlack222224: Color get() = _surfaceNearBlack222224

    /** #101010 */
    private val _surfaceNearBlack101010 = Color(0xFF101010)
    val surfaceNearBlack101010: Color get() = _surfaceNearBlack101010

    /** Save button fill (#101010) */
    private val _onboardingSaveButtonBackground = _surfaceNearBlack101010
    /**
     * The backing field above is initialized from _surfaceNearBlack101010. It must stay below that
     * declaration, or it would read the field before assignment.
     */
    val onboardingSaveButtonBackground: Color get() = _onboardingSaveButtonBackground

    /** Environment tab divider (0x1F818181) */
    private val _onboardingEnvironmentTabDivider = Color(0x1F818181)
    /**
     * Alpha is encoded in the literal: 0x1F = 31/255 ≈ 0.12. The RGB is #818181.
     */
    val onboardingEnvironmentTabDivider: Color get() = _onboardingEnvironmentTabDivider

    /**
     * shadow111014_alpha1A is this color at 0.102f, which is 26/255.
     */
    private val _textAlmostBlack111014 = Color(0xFF111014)
    val textAlmostBlack111014: Color get() = _textAlmostBlack111014

    private val _chipBackgroundFFF0DB = Color(0xFFFFF0DB)
    val chipBackgroundFFF0DB: Color get() = _chipBackgroundFFF0DB

    /** Task highlight card background #FDF3E4 */
    private val _taskHighlightCardBg = Color(0xFFFDF3E4)
    val taskHighlightCardBg: Color get() = _taskHighlightCardBg

    /** Task highlight card border #FFC769 */
    private val _taskHighlightCardBorder = Color(0xFFFFC769)
    val taskHighlightCardBorder: Color get() = _taskHighlightCardBorder

    /** Task list separator #C7C7C7 */
    private val _taskListSeparator = Color(0xFFC7C7C7)
    val taskListSeparator: Color get() = _taskListSeparator

    private val _surfaceSlateF8FA = Color(0xFFF8FAFC)
    val surfaceSlateF8FA: Color get() = _surfaceSlateF8FA

    private val _accentBlueBright3B82 = Color(0xFF3B82F6)
    val accentBlueBright3B82: Color get() = _accentBlueBright3B82

    /** Theme at 40% opacity */
    val theme_alpha66: Color get() = _theme.copy(alpha = 0.4f)

    /** Pale blue #E2E8F0 at ~50% opacity */
    val overlayPaleBlue80: Color get() = Color(0xFFE2E8F0).copy(alpha = 0.502f)

    /** Near-black at ~90% opacity */
    val scrimNearBlackE6: Color get() = _neutralNearBlack.copy(alpha = 0.902f)

    /**
     * systemNoticeListItemTitle, declared earlier, returns this value through the public getter.
     */
    private val _surfaceSlate0F172A = Color(0xFF0F172A)
    val surfaceSlate0F172A: Color get() = _surfaceSlate0F172A

    /**
     * profileAvatarImageBackgroundBase returns this same gray.
     */
    private val _neutralD9D9D9 = Color(0xFFD9D9D9)
    val neutralD9D9D9: Color get() = _neutralD9D9D9

    /** #1D9BF0 */
    private val _socialTwitterBlue = Color(0xFF1D9BF0)
    val socialTwitterBlue: Color get() = _socialTwitterBlue

    private val _surfaceDark323234 = Color(0xFF323234)
    val surfaceDark323234: Color get() = _surfaceDark323234

    private val _neutralA6A6A6 = Color(0xFFA6A6A6)
    val neutralA6A6A6: Color get() = _neutralA6A6A6

    private val _textBody595959 = Color(0xFF595959)
    val textBody595959: Color get() = _textBody595959

    private val _accentAmberF59E0B = Color(0xFFF59E0B)
    val accentAmberF59E0B: Color get() = _accentAmberF59E0B

    private val _surfaceBlueE8F1FC = Color(0xFFE8F1FC)
    val surfaceBlueE8F1FC: Color get() = _surfaceBlueE8F1FC

    /**
     * myEntryFavoritesCardBorder returns this value, so the favorites border follows it.
     */
    private val _surfaceBlueDBEAFE = Color(0xFFDBEAFE)
    val surfaceBlueDBEAFE: Color get() = _surfaceBlueDBEAFE

    private val _tintBlueE5EFFF = Color(0xFFE5EFFF)
    val tintBlueE5EFFF: Color get() = _tintBlueE5EFFF

    private val _errorRedE53935 = Color(0xFFE53935)
    val errorRedE53935: Color get() = _errorRedE53935

    private val _successTeal36B37E = Color(0xFF36B37E)
    val successTeal36B37E: Color get() = _successTeal36B37E

    private val _systemBlue0A84FF = Color(0xFF0A84FF)
    val systemBlue0A84FF: Color get() = _systemBlue0A84FF

    private val _materialOnSurface1C1B1F = Color(0xFF1C1B1F)
    val materialOnSurface1C1B1F: Color get() = _materialOnSurface1C1B1F

    private val _materialPinkSurfaceFFFBFE = Color(0xFFFFFBFE)
    val materialPinkSurfaceFFFBFE: Color get() = _materialPinkSurfaceFFFBFE

    /**
     * border8B8B8B_alpha78 copies this gray at 0.4706f, which is 120/255.
     * taskQuickCreateCalendarConfirmBorder builds its own #8B8B8B at 0.4667f, which is 119/255. It
     * does not read this field and will not follow edits here.
     */
    private val _neutral8B8B8B = Color(0xFF8B8B8B)
    val neutral8B8B8B: Color get() = _neutral8B8B8B

    /** Black at 5% opacity */
    val black_alpha05: Color get() = _black.copy(alpha = 0.05f)

    private val _surfaceBlueE9E9EB = Color(0xFFE9E9EB)
    val surfaceBlueE9E9EB: Color get() = _surfaceBlueE9E9EB

    private val _slateCBD5E1 = Color(0xFFCBD5E1)
    val slateCBD5E1: Color get() = _slateCBD5E1

    private val _accentSky90C1FF = Color(0xFF90C1FF)
    val accentSky90C1FF: Color get() = _accentSky90C1FF

    /** #F1F5F9 (same as [systemNoticeDivider]) */
    val borderSlateF1F5F9: Color get() = _systemNoticeDivider

    private val _textSlate475569 = Color(0xFF475569)
    val textSlate475569: Color get() = _textSlate475569

    private val _textSlate334155 = Color(0xFF334155)
    val textSlate334155: Color get() = _textSlate334155

    private val _iosGray636366 = Color(0xFF636366)
    val iosGray636366: Color get() = _iosGray636366

    private val _taskListGray8F969F = Color(0xFF8F969F)
    val taskListGray8F969F: Color get() = _taskListGray8F969F

    private val _emerald059669 = Color(0xFF059669)
    val emerald059669: Color get() = _emerald059669

    private val _surfaceGrayF0F0F0 = Color(0xFFF0F0F0)
    val surfaceGrayF0F0F0: Color get() = _surfaceGrayF0F0F0

    private val _neutralBFBFBF = Color(0xFFBFBFBF)
    val neutralBFBFBF: Color get() = _neutralBFBFBF

    private val _surfaceNearBlack262626 = Color(0xFF262626)
    val surfaceNearBlack262626: Color get() = _surfaceNearBlack262626

    private val _indigo6366F1 = Color(0xFF6366F1)
    val indigo6366F1: Color get() = _indigo6366F1

    private val _successTintDBFEDB = Color(0xFFDBFEDB)
    val successTintDBFEDB: Color get() = _successTintDBFEDB

    private val _successSurfaceEAFFEF = Color(0xFFEAFFEF)
    val successSurfaceEAFFEF: Color get() = _successSurfaceEAFFEF

    /** Black at ~90% opacity */
    val black_alphaE6: Color get() = _black.copy(alpha = 0.902f)

    /** Primary text at 60% opacity */
    val textPrimary_alpha99: Color get() = _textPrimary.copy(alpha = 0.6f)

    private val _neutralA8A8A8 = Color(0xFFA8A8A8)
    val neutralA8A8A8: Color get() = _neutralA8A8A8

    private val _neutralA7A7A7 = Color(0xFFA7A7A7)
    val neutralA7A7A7: Color get() = _neutralA7A7A7

    /** #636A75 at ~15% opacity */
    val shadow636A75_alpha26: Color get() = Color(0xFF636A75).copy(alpha = 0.149f)

    /** Black at ~6% opacity */
    val black_alpha0F: Color get() = _black.copy(alpha = 0.0588f)

    /** Black at ~4% opacity */
    val black_alpha0A: Color get() = _black.copy(alpha = 0.0392f)

    /** Black at ~30% opacity */
    val black_alpha4D: Color get() = _black.copy(alpha = 0.302f)

    /** White at ~74% opacity */
    val white_alphaBD: Color get() = _white.copy(alpha = 0.7412f)

    /**
     * The _clear variant keeps this RGB and sets alpha to 0. A gradient between the two then
     * changes only opacity. The _alphaCC variant uses 0.8f, which is 204/255.
     */
    private val _chartBlue77B0FF = Color(0xFF77B0FF)
    val chartBlue77B0FF: Color get() = _chartBlue77B0FF

    /** #77B0FF fully transparent */
    val chartBlue77B0FF_clear: Color get() = _chartBlue77B0FF.copy(alpha = 0.0f)

    /** #77B0FF at 80% opacity */
    val chartBlue77B0FF_alphaCC: Color get() = _chartBlue77B0FF.copy(alpha = 0.8f)

    private val _onboardingBrand4894FF = Color(0xFF4894FF)
    val onboardingBrand4894FF: Color get() = _onboardingBrand4894FF

    private val _surfaceNeutralF6F6F6 = Color(0xFFF6F6F6)
    val surfaceNeutralF6F6F6: Color get() = _surfaceNeutralF6F6F6

    /** Off-white / very light panel #F3F3F3 */
    private val _surfaceNeutralF3F3F3 = Color(0xFFF3F3F3)
    val surfaceNeutralF3F3F3: Color get() = _surfaceNeutralF3F3F3

    /** Tint blue #99C6FF */
    private val _tintBlue99C6FF = Color(0xFF99C6FF)
    val tintBlue99C6FF: Color get() = _tintBlue99C6FF

    /** Favorites card border neutral #D9DDE3 */
    private val _favoritesBorderD9DDE3 = Color(0xFFD9DDE3)
    val favoritesBorderD9DDE3: Color get() = _favoritesBorderD9DDE3

    /** Dark slate body text #4B5563 */
    private val _textSlate4B5563 = Color(0xFF4B5563)
    val textSlate4B5563: Color get() = _textSlate4B5563

    /** Light slate gray #D1D5DB */
    private val _surfaceSlateD1D5DB = Color(0xFFD1D5DB)
    val surfaceSlateD1D5DB: Color get() = _surfaceSlateD1D5DB

    /** System notice content at ~50% opacity */
    val systemNoticeContent_alpha80: Color get() = _systemNoticeContent.copy(alpha = 0.502f)

    /** #787880 at ~16% opacity */
    val moreActionPressed29787880: Color get() = Color(0xFF787880).copy(alpha = 0.1608f)

    /**
     * White at 0.502f, which is 128/255.
     */
    val white_alpha128: Color get() = _white.copy(alpha = 0.502f)

    /** Black at 80% opacity */
    val black_alphaCC: Color get() = _black.copy(alpha = 0.8f)

    /** #111014 at 10.2% opacity */
    val shadow111014_alpha1A: Color get() = _textAlmostBlack111014.copy(alpha = 0.102f)

    /** #8B8B8B at ~47% opacity */
    val border8B8B8B_alpha78: Color get() = _neutral8B8B8B.copy(alpha = 0.4706f)

    /** #252323 at ~72% opacity */
    val avatarGeneratingScrimB8: Color get() = Color(0xFF252323).copy(alpha = 0.7216f)

    /** Warm brown-gray body #666463 */
    private val _textWarm666463 = Color(0xFF666463)
    val textWarm666463: Color get() = _textWarm666463

    /** Neutral gray #CCCCCC */
    private val _neutralCCCCCC = Color(0xFFCCCCCC)
    val neutralCCCCCC: Color get() = _neutralCCCCCC

    /** Highlight image button background #393B3E at ~30% opacity */
    val highlightImageButtonBackground: Color get() = Color(0xFF393B3E).copy(alpha = 0.298f)

    /** Highlight image button pressed #393B3E at ~70% opacity */
    val highlightImageButtonPressed: Color get() = Color(0xFF393B3E).copy(alpha = 0.698f)

    /** Highlight icon gold #FFCC00 */
    private val _highlightImageIconGold = Color(0xFFFFCC00)
    val highlightImageIconGold: Color get() = _highlightImageIconGold

    /** Black at ~7% opacity */
    val black_alpha11: Color get() = _black.copy(alpha = 0.0667f)
}
