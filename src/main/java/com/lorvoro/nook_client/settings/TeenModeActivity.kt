/*
 * Lets the user turn on teen mode by entering a four-digit PIN twice and then tapping an age
 * range. TeenModeActivity sets up edge-to-edge window styling and hosts TeenModeScreen. Its
 * onOpenSuccess callback saves the PIN, sets the enabled flag, shows a toast, returns RESULT_OK
 * and finishes. TeenModeScreen keeps the step, the first PIN, the typed PIN and the chosen age
 * index as remembered state. Step 1 shows the password step, step 2 shows the age cards, and the
 * header's back button unwinds one stage at a time. The age index is written to preferences as
 * soon as a card is tapped.
 */
package com.lorvoro.nook_client.settings

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.ui.theme.ColorPalette
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.components.TeenModePinInput

/**
 * 青少年模式 - 设置密码，提交后开启青少年模式
 */
class TeenModeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content now draws under the system bars; statusBarsPadding in TeenModeScreen keeps the
        // header below the status bar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
        // isStatusBarContrastEnforced exists from API 29. Turning it off stops the system adding a
        // scrim behind the transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
        }
        // Light bar appearance means dark icons, which stay readable over the light screen
        // background.
        WindowInsetsControllerCompat(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
    }

    @Composable
    override fun ComposeContent() {
        val context = LocalContext.current
        // The PIN is saved before the enabled flag, both through apply(). RESULT_OK is set before
        // finish so the caller receives it.
        TeenModeScreen(
            onBack = { finish() },
            onOpenSuccess = { pwd ->
                SettingsPreferences.setTeenModePwd(context, pwd)
                SettingsPreferences.setTeenModeEnabled(context, true)
                ToastUtils.showShort(context.getString(R.string.teen_mode_open_success))
                setResult(Activity.RESULT_OK)
                finish()
            }
        )
    }
}

/** 青少年模式：设置密码 / 选择年龄两步。 */
@Composable
fun TeenModeScreen(
    onBack: () -> Unit,
    onOpenSuccess: (String) -> Unit,
) {
    // step 1 is PIN entry (first entry or confirmation) and step 2 is the age choice. firstPin
    // null means the first entry is still pending, and non-null means the screen is confirming.
    var step by remember { mutableStateOf(1) }
    var firstPin by remember { mutableStateOf<String?>(null) }
    // Holds only the digits currently typed; it is cleared after every completed entry.
    var pin by remember { mutableStateOf("") }
    // Starts as null on each launch even if a saved index exists, so no card is preselected.
    var ageIndex by remember { mutableStateOf<Int?>(null) }

    val context = LocalContext.current
    val mainScrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ColorPalette.background)
            .statusBarsPadding(),
    ) {
        TeenModeRowHeader(
            title = stringResource(R.string.sidebar_teen_mode),
            onBack = {
                when (step) {
                    // While confirming, back drops the first PIN and returns to first entry
                    // instead of leaving. Only with no first PIN does back close the screen.
                    1 -> {
                        if (firstPin != null) {
                            firstPin = null
                            pin = ""
                        } else {
                            onBack()
                        }
                    }
                    // firstPin is kept, so step 1 reopens with the confirm title and an empty
                    // field, and the user must re-enter the matching PIN.
                    2 -> step = 1
                }
            },
        )

        // weight(1f) gives the scrolling content all the height left below the header.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(ColorPalette.background),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(mainScrollState)
                    .padding(horizontal = 16.dp),
            ) {
                when (step) {
                    1 -> {
                        // onValueChange drops non-digits and caps at four, e.g. "12a345" becomes
                        // "1234".
                        TeenModePasswordStep(
                            isConfirm = firstPin != null,
                            value = pin,
                            onValueChange = { pin = it.filter { ch -> ch.isDigit() }.take(4) },
                            onComplete = { entered ->
                                if (entered.length != 4) {
                                    // Guards against completion with fewer than four digits; the
                                    // state is left as is.
                                    ToastUtils.showShort(context.getString(R.string.teen_mode_set_pwd_length))
                                    return@TeenModePasswordStep
                                }
                                if (firstPin == null) {
                                    // The first entry is stored and the field emptied; isConfirm
                                    // turns true, switching the title to the confirm text.
                                    firstPin = entered
                                    pin = ""
                                } else {
                                    // On a match firstPin is kept, because onFinish in step 2
                                    // passes it to onOpenSuccess.
                                    if (entered == firstPin) {
                                        pin = ""
                                        step = 2
                                    } else {
                                        // On a mismatch both entries restart from the first PIN.
                                        ToastUtils.showShort(context.getString(R.string.teen_mode_set_pwd_mismatch))
                                        firstPin = null
                                        pin = ""
                                    }
                                }
                            },
                        )
                    }
                    2 -> {
                        // A card tap calls onSelect then onFinish, so choosing an age also
                        // completes the flow.
                        TeenModeAgeStep(
                            selectedIndex = ageIndex,
                            onSelect = {
                                ageIndex = it
                                SettingsPreferences.setTeenModeAgeIndex(context, it)
                            },
                            onFinish = {
                                val p = firstPin
                                if (!p.isNullOrEmpty()) {
                                    // Receives the confirmed four-digit PIN.
                                    onOpenSuccess(p)
                                } else {
                                    // Without a stored PIN the flow returns to PIN entry instead
                                    // of opening teen mode.
                                    step = 1
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Puts the back button at the start and the title in the weighted middle. The trailing 40 dp
 * spacer gives the row an end piece opposite the button.
 */
@Composable
private fun TeenModeRowHeader(
    title: String,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ColorPalette.background)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NookCircleBackButton(onClick = onBack)
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium.copy(
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.width(40.dp))
    }
}

/**
 * Switches only its title on isConfirm; the value and both callbacks pass straight through to
 * TeenModePinInput.
 */
@Composable
private fun TeenModePasswordStep(
    isConfirm: Boolean,
    value: String,
    onValueChange: (String) -> Unit,
    onComplete: (String) -> Unit,
) {
    val pwdHintAnnotated = rememberTeenModePwdHintAnnotated()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = if (isConfirm) {
                stringResource(R.string.teen_mode_set_pwd_confirm_title)
            } else {
                stringResource(R.string.teen_mode_set_pwd_title)
            },
            style = MaterialTheme.typography.titleMedium.copy(
                color = ColorPalette.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = pwdHintAnnotated,
            style = MaterialTheme.typography.bodySmall.copy(
                fontSize = 12.sp,
                lineHeight = 16.sp,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(40.dp))

        TeenModePinInput(
            value = value,
            onValueChange = onValueChange,
            onComplete = onComplete,
            underlineWidth = 32.dp,
        )
    }
}

/**
 * Returns the hint with the emphasis substring at full text colour and the rest at half alpha.
 */
@Composable
private fun rememberTeenModePwdHintAnnotated(): AnnotatedString {
    val full = stringResource(R.string.teen_mode_set_pwd_hint)
    val emphasis = stringResource(R.string.teen_mode_set_pwd_hint_emphasis)
    // Keyed on both strings, so the annotated text is rebuilt only when the resource text changes.
    return remember(full, emphasis) {
        val dim = ColorPalette.textPrimary.copy(alpha = 0.5f)
        buildAnnotatedString {
            val i = full.indexOf(emphasis)
            // If the emphasis text is not found, the whole hint is drawn dim with no highlighted
            // part.
            if (i < 0) {
                withStyle(SpanStyle(color = dim)) { append(full) }
                return@buildAnnotatedString
            }
            if (i > 0) {
                withStyle(SpanStyle(color = dim)) { append(full.substring(0, i)) }
            }
            withStyle(SpanStyle(color = ColorPalette.textPrimary)) {
                append(emphasis)
            }
            // Example: full "ab XY cd" with emphasis "XY" gives i = 3 and end = 5. "ab " is dim,
            // "XY" is full colour and " cd" is dim.
            val end = i + emphasis.length
            if (end < full.length) {
                withStyle(SpanStyle(color = dim)) { append(full.substring(end)) }
            }
        }
    }
}

/**
 * Shows three fixed age cards whose list position (0 to 2) is the index handed to onSelect and
 * stored in preferences.
 */
@Composable
private fun TeenModeAgeStep(
    selectedIndex: Int?,
    onSelect: (Int) -> Unit,
    onFinish: () -> Unit,
) {
    val titles = listOf(
        R.string.teen_mode_select_age_range1 to R.string.teen_mode_select_age_range1_desc,
        R.string.teen_mode_select_age_range2 to R.string.teen_mode_select_age_range2_desc,
        R.string.teen_mode_select_age_range3 to R.string.teen_mode_select_age_range3_desc,
    )

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(modifier = Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.teen_mode_choose_age_title),
            style = MaterialTheme.typography.titleMedium.copy(
                color = ColorPalette.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.teen_mode_choose_age_subtitle),
            style = MaterialTheme.typography.bodySmall.copy(
                color = ColorPalette.textPrimary.copy(alpha = 0.5f),
                fontSize = 12.sp,
                lineHeight = 16.sp,
            ),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(modifier = Modifier.height(48.dp))

        // The destructured pair supplies the title and description resources. A card is selected
        // when its position equals selectedIndex.
        titles.forEachIndexed { index, (titleRes, descRes) ->
            val selected = selectedIndex == index
            TeenModeAgeCard(
                title = stringResource(titleRes),
                description = stringResource(descRes),
                selected = selected,
                onClick = {
                    onSelect(index)
                    onFinish()
                },
            )
            // Adds a gap only between cards, not after the last one.
            if (index < titles.lastIndex) {
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * A selected card shows its title and description in the theme colour and adds a trailing check
 * icon.
 */
@Composable
private fun TeenModeAgeCard(
    title: String,
    description: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    val titleColor = if (selected) ColorPalette.theme else ColorPalette.textPrimary
    val subColor = if (selected) {
        ColorPalette.theme
    } else {
        ColorPalette.textPrimary.copy(alpha = 0.5f)
    }
    val spot = Color(0xFFE5E5EB).copy(alpha = 0.45f)
    val amb = Color(0xFFE5E5EB).copy(alpha = 0.22f)

    // The shadow is applied before clip so it is drawn outside the rounded shape. The border,
    // translucent background and click ripple then stay within the clipped corners, and padding is
    // applied inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = 12.dp,
                shape = shape,
                ambientColor = amb,
                spotColor = spot,
            )
            .clip(shape)
            .border(1.dp, Color.White, shape)
            .background(color = Color.White.copy(alpha = 0.74f))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = description,
                color = subColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
            )
        }
        // The spacer and icon are added only for the selected card, so unselected cards give the
        // text column the full width.
        if (selected) {
            Spacer(modifier = Modifier.width(14.dp))
            Icon(
                painter = painterResource(R.drawable.ic_check),
                contentDescription = null,
                tint = ColorPalette.theme,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}
