/*
 * Runs the goal-planning screen and its hold-to-talk voice input, then hands the chosen goal text
 * to the main page. The activity builds `GoalPlanScreen` from the view model's UI state and keeps
 * the voice flow in Compose state. A long press checks the network and microphone permission, then
 * starts the service and shows the overlay in `Recording`. Release moves it to `Recognizing`, and
 * `finishVoiceRecording` either resets it or puts the final text into `Editing`. Confirming
 * non-blank text, or a suggested goal, navigates with `navigateToNookWithText`, which also
 * finishes this activity.
 */
package com.lorvoro.nook_client.page.home.goal

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.VoiceInputState
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.chatbot.voice.VoiceInputOverlay
import com.lorvoro.nook_client.chatbot.voice.VoiceOverlayMode
import com.lorvoro.nook_client.chatbot.voice.VoiceToast
import com.lorvoro.nook_client.ui.components.TitleContentDialog
import com.lorvoro.nook_client.ui.components.TitleContentDialogBodyText

class GoalPlanActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the system bars. Insets are left to the composables.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    @Composable
    override fun ComposeContent() {
        // The cast requires this composable to be hosted by `GoalPlanActivity`. Any other host
        // throws a ClassCastException.
        val activity = LocalActivity.current as GoalPlanActivity
        // Scoping the provider to the activity returns the same view model on every recomposition
        // and across configuration changes.
        val viewModel = ViewModelProvider(activity)[GoalPlanViewModel::class.java]
        val uiState by viewModel.uiState.collectAsState()
        val context = LocalContext.current
        // `remember` keeps one service instance for the life of this composition. The
        // `DisposableEffect` below cancels it when the composition leaves.
        val voiceInputService = remember {
            VoiceInputServiceImpl(
                engine = IFlytekASREngine(
                    config = IFlytekASREngine.Config(
                        appID = "YOUR_IFLYTEK_APP_ID",
                        apiKey = "YOUR_IFLYTEK_API_SECRET"
                    )
                )
            )
        }
        val voiceState by voiceInputService.state.collectAsState()
        val partialText by voiceInputService.partialText.collectAsState()
        val audioLevel by voiceInputService.audioLevel.collectAsState()
        val showVoiceOverlay = remember { mutableStateOf(false) }
        val voiceOverlayMode = remember { mutableStateOf(VoiceOverlayMode.Recording) }
        val voiceToastMessage = remember { mutableStateOf<String?>(null) }
        // Counter added to on every path that closes the overlay. `GoalPlanScreen` is handed the
        // new value each time.
        val requestVoiceModeKey = remember { mutableStateOf(0L) }
        // Holds the text the overlay shows and later confirms. It is also the fallback when the
        // recognizer returns no text.
        val voiceLastText = remember { mutableStateOf("") }
        val showPermissionDialog = remember { mutableStateOf(false) }

        // Keep the latest recognized text while recording, but not once the user is editing it
        androidx.compose.runtime.LaunchedEffect(partialText, showVoiceOverlay.value) {
            if (showVoiceOverlay.value && voiceOverlayMode.value != VoiceOverlayMode.Editing) {
                voiceLastText.value = partialText
            }
        }

        // Runs after the system permission prompt. When permission is granted it repeats the start
        // steps of `onVoiceLongPressTriggered` without its network check.
        val permissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) {
                voiceLastText.value = ""
                voiceInputService.start(context = context, saveAudio = false)
                showVoiceOverlay.value = true
                voiceOverlayMode.value = VoiceOverlayMode.Recording
            } else {
                voiceToastMessage.value = "需要麦克风权限才能使用语音输入"
            }
        }

        // Keyed on `voiceState`, so it runs again only when the service state changes.
        androidx.compose.runtime.LaunchedEffect(voiceState) {
            // Only an error while still in `Recording` mode is handled here. Errors seen in
            // `Recognizing`, `Editing` or `Cancelling` mode do not trigger this block.
            if (voiceState is VoiceInputState.Error && showVoiceOverlay.value && voiceOverlayMode.value == VoiceOverlayMode.Recording) {
                voiceToastMessage.value = "你的网络较慢，暂时无法转文字"
                // If the recognizer yields nothing and `voiceLastText` is blank, `onReset`
                // replaces the network toast with the no-text toast. Otherwise the overlay
                // switches to `Editing` with the text kept so far.
                finishVoiceRecording(
                    service = voiceInputService,
                    lastText = voiceLastText.value,
                    onReset = {
                        requestVoiceModeKey.value += 1L
                        showVoiceOverlay.value = false
                        voiceToastMessage.value = "未识别出文字"
                    },
                    onEditing = { finalText ->
                        voiceLastText.value = finalText
                        voiceOverlayMode.value = VoiceOverlayMode.Editing
                    }
                )
            }
        }

        // The `Unit` key means this is set up once and disposed only when the composable leaves,
        // so any running recognition is cancelled.
        androidx.compose.runtime.DisposableEffect(Unit) {
            onDispose {
                voiceInputService.cancel()
            }
        }

        Box(modifier = Modifier.fillMaxSize()) {
            GoalPlanScreen(
                state = uiState,
                onClose = { activity.finish() },
                onRefreshSuggestions = { viewModel.loadSuggestions(forceRefresh = true) },
                onConfirmGoal = { goalText, planType -> navigateToNookWithText(activity, goalText, planType) },
                onVoiceLongPress = {
                    onVoiceLongPressTriggered(
                        context = context,
                        service = voiceInputService,
                        toast = voiceToastMessage,
                        lastText = voiceLastText,
                        showOverlay = showVoiceOverlay,
                        mode = voiceOverlayMode,
                        showPermission = showPermissionDialog
                    )
                },
                onVoiceRelease = {
                    voiceOverlayMode.value = VoiceOverlayMode.Recognizing
                    finishVoiceRecording(
                        service = voiceInputService,
                        lastText = voiceLastText.value,
                        onReset = {
                            requestVoiceModeKey.value += 1L
                            showVoiceOverlay.value = false
                            voiceToastMessage.value = "未识别出文字"
                        },
                        onEditing = { finalText ->
                            voiceLastText.value = finalText
                            voiceOverlayMode.value = VoiceOverlayMode.Editing
                        }
                    )
                },
                onVoiceCancel = {
                    requestVoiceModeKey.value += 1L
                    showVoiceOverlay.value = false
                    voiceInputService.cancel()
                },
                onVoiceDragStateChange = { inTarget ->
                    voiceOverlayMode.value = if (inTarget) {
                        VoiceOverlayMode.Cancelling
                    } else {
                        VoiceOverlayMode.Recording
                    }
                },
                requestVoiceModeKey = requestVoiceModeKey.value
            )
            // The overlay always shows `voiceLastText`, not `partialText`. In `Editing` mode it
            // therefore keeps the finalized text, because the effect above stops copying.
            if (showVoiceOverlay.value) {
                VoiceInputOverlay(
                    mode = voiceOverlayMode.value,
                    partialText = voiceLastText.value,
                    audioLevel = audioLevel,
                    onConfirm = { text ->
                        requestVoiceModeKey.value += 1L
                        showVoiceOverlay.value = false
                        if (text.isBlank()) {
                            voiceToastMessage.value = "未识别出文字"
                        } else {
                            navigateToNookWithText(activity, text, "manual")
                        }
                        voiceInputService.cancel()
                    },
                    onCancel = {
                        requestVoiceModeKey.value += 1L
                        showVoiceOverlay.value = false
                        voiceInputService.cancel()
                    },
                    onDismiss = {
                        requestVoiceModeKey.value += 1L
                        showVoiceOverlay.value = false
                        voiceInputService.cancel()
                    },
                )
            }
            // The toast stays composed while the message is non-null. Its dismiss callback clears
            // it.
            voiceToastMessage.value?.let { toastText ->
                VoiceToast(
                    text = toastText,
                    onDismiss = { voiceToastMessage.value = null }
                )
            }

            // This dialog explains the need for the microphone before the system prompt.
            // Confirming launches `permissionLauncher`, and declining only hides the dialog.
            TitleContentDialog(
                visible = showPermissionDialog.value,
                onDismissRequest = { showPermissionDialog.value = false },
                title = context.getString(R.string.permission_dialog_title_microphone),
                confirmText = context.getString(R.string.common_dialog_confirm),
                dismissText = context.getString(R.string.common_dialog_cancel),
                onConfirm = {
                    showPermissionDialog.value = false
                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                },
                onDismissClick = { showPermissionDialog.value = false }
            ) {
                TitleContentDialogBodyText(context.getString(R.string.permission_dialog_content_microphone))
            }
        }
    }
}

/**
 * Opens the main route on tab index 1 with the text and plan type as extras. With CLEAR_TOP plus
 * SINGLE_TOP, an existing main activity in the task is brought forward and gets the new intent
 * instead of being stacked again.
 */
private fun navigateToNookWithText(activity: GoalPlanActivity, text: String, planType: String) {
    ARouter.getInstance()
        .build("/app/main")
        .withInt("homeSelectedTab", 1)
        .withString("nookComposerText", text)
        .withString("nookPlanType", planType)
        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .navigation(activity)
    // Finishing here means every confirm path leaves the goal screen, whether it came from a
    // suggestion or from voice.
    activity.finish()
}

/**
 * Runs checks in a fixed order: network first, then microphone permission, then start. When
 * offline the user gets only a toast and never sees the permission dialog.
 */
private fun onVoiceLongPressTriggered(
    context: Context,
    service: VoiceInputService,
    toast: MutableState<String?>,
    lastText: MutableState<String>,
    showOverlay: MutableState<Boolean>,
    mode: MutableState<VoiceOverlayMode>,
    showPermission: MutableState<Boolean>
) {
    // Speech recognition needs an active network with internet capability
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: Network? = connectivityManager.activeNetwork
    val networkCapabilities: NetworkCapabilities? =
        if (activeNetwork != null) connectivityManager.getNetworkCapabilities(activeNetwork) else null
    // A null active network, missing capabilities, or a network without the INTERNET capability
    // all count as unusable. Validation of the connection is not checked.
    if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
        toast.value = "你的网络较慢，暂时无法转文字"
        return
    }
    // Without permission this only opens the explanatory dialog. Recording starts later from the
    // launcher callback, if permission is granted.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        showPermission.value = true
        return
    }
    // Clears text from the previous session so a new recording starts from empty.
    lastText.value = ""
    service.start(context = context, saveAudio = false)
    showOverlay.value = true
    mode.value = VoiceOverlayMode.Recording
}

/** 开始录音。 */
private fun startVoiceRecording(voiceService: VoiceInputService, context: Context) {
    voiceService.start(context, false)
}

/** 结束录音：转写结果缺失时回退到 [lastText]，再按文本是否为空分别回调。 */
private fun finishVoiceRecording(
    service: VoiceInputService,
    lastText: String,
    onReset: () -> Unit,
    onEditing: (String) -> Unit
) {
    service.stop { result ->
        val text = result.getOrNull()?.text?.trim() ?: lastText.trim()
        if (text.isBlank()) onReset() else onEditing(text)
    }
}
