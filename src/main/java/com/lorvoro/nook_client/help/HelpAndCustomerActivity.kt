/*
 * Shows a help and customer-service screen: a QR code with its caption, a contact tip, an email
 * row, and a row that opens a feedback form through the web page route. onCreate sets up
 * edge-to-edge system bars first. ComposeContent then builds the page from one state value,
 * qrCode, which starts from HelpConfigCache. On first composition a LaunchedEffect either reuses
 * the cached value or fetches the frontend config on the IO dispatcher and parses its QR JSON
 * string with Gson. When data is missing or a step fails, it falls back to the default caption and
 * fallback email, and each text falls back again at display time.
 */
package com.lorvoro.nook_client.help

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.google.gson.Gson
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.network.HttpRequest
import com.lorvoro.nook_client.help.data.HelpConfigCache
import com.lorvoro.nook_client.help.data.api.ConfigApi
import com.lorvoro.nook_client.help.data.model.CustomerServiceQrCode
import com.lorvoro.nook_client.ui.components.NookCircleBackButton
import com.lorvoro.nook_client.ui.theme.ColorPalette
import com.lorvoro.nook_client.ui.theme.NookclientTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 帮助与客服页：扫码入群、邮箱、前往反馈。
 */
class HelpAndCustomerActivity : BaseActivity() {

        /**
         * Runs before the Compose content is shown and sets up the window only; the page itself
         * comes from ComposeContent.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                // Lets the content draw behind the status and navigation bars. That is why the
                // root Column below applies statusBarsPadding, which keeps the top bar from
                // sitting under the status bar.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.statusBarColor = android.graphics.Color.TRANSPARENT
                window.navigationBarColor = ColorPalette.windowNavBarLight.toArgb()
                // Light bar appearance asks for dark bar icons, so they stay visible over the
                // transparent status bar and the light navigation bar colour.
                WindowInsetsControllerCompat(window, window.decorView).apply {
                        isAppearanceLightStatusBars = true
                        isAppearanceLightNavigationBars = true
                }
        }

        /**
         * GlideImage, used for the QR picture, needs the Glide Compose opt-in.
         */
        @OptIn(ExperimentalGlideComposeApi::class)
        @Composable
        override fun ComposeContent() {
                // The strings are read here in composition because stringResource cannot be called
                // inside the LaunchedEffect coroutine or the click lambda. The fallback values and
                // the ARouter call capture these local copies.
                val defaultQrText = stringResource(R.string.help_and_customer_qr_text)
                val contactTip = stringResource(R.string.help_and_customer_contact_tip)
                val feedbackTitle = stringResource(R.string.help_and_customer_feedback_title)
                val feedbackAction = stringResource(R.string.help_and_customer_feedback_action)

                NookclientTheme {
                        // Seeding from the cache lets a value stored by an earlier visit show on
                        // the first frame, with no placeholder flash. A null result shows the
                        // placeholder image and the default caption until the effect sets a value.
                        var qrCode by remember { mutableStateOf<CustomerServiceQrCode?>(HelpConfigCache.get()) }

                        // The Unit key makes the effect run once each time this content enters
                        // composition, not on every recomposition.
                        LaunchedEffect(Unit) {
                                // Checks the cache again inside the effect so a stored value skips
                                // the network call entirely. On that path it returns before any
                                // request is made.
                                val cached = HelpConfigCache.get()
                                if (cached != null) {
                                        qrCode = cached
                                        return@LaunchedEffect
                                }
                                // The request and Gson parsing run on the IO dispatcher. All three
                                // outcomes write to qrCode from here: parsed or fallback on
                                // success, fallback on an unsuccessful response, and fallback on
                                // any thrown exception.
                                withContext(Dispatchers.IO) {
                                        try {
                                                val response =
                                                        HttpRequest.create(ConfigApi::class.java).getFrontendConfig()
                                                // Treats the response as usable only when the
                                                // success flag is set and data is present. Any other
                                                // response goes to the uncached fallback below.
                                                if (response.isSuccess && response.data != null) {
                                                        // customerServiceQrCode arrives as a JSON string,
                                                        // not an object, so it needs a second parse into
                                                        // CustomerServiceQrCode.
                                                        val qrJson = response.data!!.customerServiceQrCode
                                                        // A null, empty or whitespace-only string skips
                                                        // parsing and resolves to null, which leads to the
                                                        // fallback.
                                                        val parsed = if (!qrJson.isNullOrBlank()) {
                                                                try {
                                                                        Gson().fromJson(
                                                                                qrJson,
                                                                                CustomerServiceQrCode::class.java,
                                                                        )
                                                                } catch (e: Exception) {
                                                                        // Malformed JSON is swallowed here, so a bad config
                                                                        // string gives the fallback card, not an error.
                                                                        null
                                                                }
                                                        } else {
                                                                null
                                                        }
                                                        // For example, when the server sends a blank QR
                                                        // string, parsed is null and resolved carries the
                                                        // default caption and fallback email. That object is
                                                        // still cached on the next line.
                                                        val resolved =
                                                                parsed ?: CustomerServiceQrCode(
                                                                        qrText = defaultQrText,
                                                                        officialEmail = "help@support.example",
                                                                )
                                                        // Only the success path stores a value. Once put, a
                                                        // later visit whose get() returns it skips the
                                                        // request, even when the stored value is the
                                                        // fallback.
                                                        HelpConfigCache.put(resolved)
                                                        qrCode = resolved
                                                } else {
                                                        // An unsuccessful response sets the fallback without
                                                        // caching it, so a later visit that finds the cache
                                                        // empty requests again.
                                                        qrCode = CustomerServiceQrCode(
                                                                qrText = defaultQrText,
                                                                officialEmail = "help@support.example",
                                                        )
                                                }
                                        } catch (e: Exception) {
                                                // Network or other exceptions during the request
                                                // also show the uncached fallback, and the page
                                                // stays usable offline.
                                                qrCode = CustomerServiceQrCode(
                                                        qrText = defaultQrText,
                                                        officialEmail = "help@support.example",
                                                )
                                        }
                                }
                        }

                        val scrollState = rememberScrollState()

                        // The root column fills the screen. Its statusBarsPadding offsets
                        // everything below the transparent status bar set up in onCreate.
                        Column(
                                modifier =
                                        Modifier.fillMaxSize()
                                                .background(ColorPalette.background)
                                                .statusBarsPadding(),
                        ) {
                                // 圆底返回 + 居中标题
                                Row(
                                        modifier =
                                                Modifier.fillMaxWidth()
                                                        .background(ColorPalette.background)
                                                        .padding(
                                                                horizontal = HelpNavHorizontalPadding,
                                                                vertical = 8.dp,
                                                        ),
                                        verticalAlignment = Alignment.CenterVertically,
                                ) {
                                        // finish() closes this activity and returns to the
                                        // previous screen.
                                        NookCircleBackButton(onClick = { finish() })
                                        Text(
                                                text = stringResource(R.string.sidebar_help_support),
                                                modifier = Modifier.weight(1f),
                                                textAlign = TextAlign.Center,
                                                style =
                                                        MaterialTheme.typography.titleMedium
                                                                .copy(
                                                                        color = ColorPalette.textPrimary,
                                                                        fontSize = 16.sp,
                                                                        fontWeight = FontWeight.Medium,
                                                                ),
                                        )
                                        // The fixed 40dp spacer balances the back button on the
                                        // left. The weighted title between them stays centred on
                                        // screen when the button is also 40dp wide.
                                        Spacer(Modifier.width(40.dp))
                                }

                                // verticalScroll comes before the padding modifiers, so the 20dp
                                // side inset and 24dp bottom gap belong to the scrolled content.
                                // The last row can therefore scroll fully clear of the edge.
                                Column(
                                        modifier =
                                                Modifier.fillMaxSize()
                                                        .verticalScroll(scrollState)
                                                        .padding(horizontal = HelpContentHorizontalInset)
                                                        .padding(bottom = 24.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                        Spacer(modifier = Modifier.height(24.dp))

                                        // 白描边底图 + 中间二维码（无地址时显示占位图）
                                        val qrUrl = qrCode?.qrImageUrl
                                        // A 200dp white rounded square holds two layers: a frame
                                        // drawable filling the whole square, and the code centred
                                        // above it.
                                        Box(
                                                modifier =
                                                        Modifier.size(QrOuterSize)
                                                                .clip(RoundedCornerShape(QrOuterRadius))
                                                                .background(Color.White),
                                                contentAlignment = Alignment.Center,
                                        ) {
                                                // Color.Unspecified keeps the drawable's own colours
                                                // instead of tinting it with the current content
                                                // colour. The placeholder icon below does the same.
                                                Icon(
                                                        painter =
                                                                painterResource(R.drawable.qr_white_edge),
                                                        contentDescription = null,
                                                        modifier = Modifier.size(QrOuterSize),
                                                        tint = Color.Unspecified,
                                                )
                                                // The 165dp inner box leaves 17.5dp of frame on each
                                                // side of the 200dp square ((200 - 165) / 2).
                                                Box(
                                                        modifier = Modifier.size(QrInnerSize),
                                                        contentAlignment = Alignment.Center,
                                                ) {
                                                        // A null or blank image URL shows the local
                                                        // placeholder drawable. Otherwise Glide loads the
                                                        // URL and scales it with Fit, so the whole code
                                                        // stays visible inside 165dp.
                                                        if (!qrUrl.isNullOrBlank()) {
                                                                GlideImage(
                                                                        model = qrUrl,
                                                                        contentDescription = null,
                                                                        modifier = Modifier.size(QrInnerSize),
                                                                        contentScale = ContentScale.Fit,
                                                                )
                                                        } else {
                                                                Icon(
                                                                        painterResource(R.drawable.feedback_operation),
                                                                        contentDescription = null,
                                                                        modifier = Modifier.size(QrInnerSize),
                                                                        tint = Color.Unspecified,
                                                                )
                                                        }
                                                }
                                        }

                                        Spacer(modifier = Modifier.height(16.dp))
                                        // A null state, a null caption, or one of only spaces
                                        // falls back to the localized default. For example, qrText
                                        // = "   " displays defaultQrText.
                                        val hint =
                                                qrCode?.qrText?.takeIf { it.isNotBlank() }
                                                        ?: defaultQrText
                                        Text(
                                                text = hint,
                                                color = ColorPalette.systemNoticeContent,
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.Medium,
                                                textAlign = TextAlign.Center,
                                                lineHeight = 20.sp,
                                        )
                                        Spacer(modifier = Modifier.height(8.dp))
                                        Text(
                                                text = contactTip,
                                                color = ColorPalette.systemNoticeContent,
                                                fontSize = 13.sp,
                                                fontWeight = FontWeight.Medium,
                                                textAlign = TextAlign.Center,
                                                lineHeight = 18.sp,
                                        )

                                        Spacer(modifier = Modifier.height(40.dp))

                                        // The contact card clips its white background to 12dp
                                        // corners. The divider between its two rows is drawn
                                        // inside the card.
                                        Column(
                                                modifier =
                                                        Modifier.fillMaxWidth()
                                                                .clip(RoundedCornerShape(ContactCardRadius))
                                                                .background(Color.White),
                                        ) {
                                                // Both rows share a 52dp height and 16dp side
                                                // padding, so the label on the left and the value on
                                                // the right line up across rows.
                                                Row(
                                                        modifier =
                                                                Modifier.fillMaxWidth()
                                                                        .height(ContactRowHeight)
                                                                        .padding(
                                                                                horizontal =
                                                                                        ContactRowHorizontalPadding,
                                                                        ),
                                                        verticalAlignment = Alignment.CenterVertically,
                                                ) {
                                                        Text(
                                                                text =
                                                                        stringResource(
                                                                                R.string.help_and_customer_email_title,
                                                                        ),
                                                                color = ColorPalette.systemNoticeContent,
                                                                fontSize = 15.sp,
                                                                fontWeight = FontWeight.Normal,
                                                                lineHeight = 22.sp,
                                                        )
                                                        // The weighted spacer pushes the value text to the
                                                        // right edge of the row, whatever the length of the
                                                        // label.
                                                        Spacer(modifier = Modifier.weight(1f))
                                                        // A null or blank server email shows the same
                                                        // fallback address that the effect uses. A cached
                                                        // object with an empty email still shows a readable
                                                        // address.
                                                        Text(
                                                                text =
                                                                        qrCode?.officialEmail?.takeIf {
                                                                                it.isNotBlank()
                                                                        } ?: "help@support.example",
                                                                color = ColorPalette.textPrimary,
                                                                fontSize = 15.sp,
                                                                fontWeight = FontWeight.Medium,
                                                                textAlign = TextAlign.End,
                                                                lineHeight = 22.sp,
                                                        )
                                                }

                                                // The divider is inset by the same 16dp as the row
                                                // text, so it starts and ends under the text, not at
                                                // the card edge.
                                                HorizontalDivider(
                                                        modifier =
                                                                Modifier.padding(
                                                                        horizontal =
                                                                                ContactRowHorizontalPadding,
                                                                ),
                                                        thickness = 1.dp,
                                                        color = ColorPalette.profileItemDivider,
                                                )

                                                // LocalContext is read during composition because a
                                                // composition local cannot be read inside the click
                                                // lambda. The lambda captures this value.
                                                val context = LocalContext.current
                                                // clickable is applied before padding, so the full
                                                // 52dp row, including its padded sides, responds to
                                                // taps.
                                                Row(
                                                        modifier =
                                                                Modifier.fillMaxWidth()
                                                                        .height(ContactRowHeight)
                                                                        .clickable {
                                                                                // Opens the route registered as "/base/web" with the
                                                                                // form URL and the localized feedback title as
                                                                                // string extras. The navigation call uses the
                                                                                // context captured above.
                                                                                ARouter.getInstance()
                                                                                        .build("/base/web")
                                                                                        .withString(
                                                                                                "url",
                                                                                                "https://forms.example/feedback",
                                                                                        )
                                                                                        .withString(
                                                                                                "title",
                                                                                                feedbackTitle,
                                                                                        )
                                                                                        .navigation(context)
                                                                        }
                                                                        .padding(
                                                                                horizontal =
                                                                                        ContactRowHorizontalPadding,
                                                                        ),
                                                        verticalAlignment = Alignment.CenterVertically,
                                                ) {
                                                        Text(
                                                                text = feedbackTitle,
                                                                color = ColorPalette.systemNoticeContent,
                                                                fontSize = 15.sp,
                                                                fontWeight = FontWeight.Normal,
                                                                lineHeight = 22.sp,
                                                        )
                                                        // The spacer keeps the action text at the right
                                                        // edge, mirroring the email row above.
                                                        Spacer(modifier = Modifier.weight(1f))
                                                        Text(
                                                                text = feedbackAction,
                                                                color = ColorPalette.systemNoticeTitle,
                                                                fontSize = 15.sp,
                                                                fontWeight = FontWeight.Medium,
                                                                lineHeight = 22.sp,
                                                        )
                                                }
                                        }
                                }
                        }
                }
        }
}


private const val DEFAULT_EMAIL = "help@support.example"

/**
 * The side inset of the scrolling content. The QR square, captions and contact card all sit within
 * it.
 */
private val HelpContentHorizontalInset = 20.dp
private val HelpNavHorizontalPadding = 16.dp
/**
 * The outer QR size is shared by the clipped white box and the frame drawable, so the frame covers
 * the box exactly.
 */
private val QrOuterSize = 200.dp
private val QrOuterRadius = 10.dp
/**
 * The inner size must stay below QrOuterSize, or the code would cover the white frame.
 */
private val QrInnerSize = 165.dp
private val ContactCardRadius = 12.dp
/**
 * Shared by both contact rows, so the email row and the feedback row have the same height.
 */
private val ContactRowHeight = 52.dp
private val ContactRowHorizontalPadding = 16.dp
