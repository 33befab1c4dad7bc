/*
 * Hosts the chat screen in Compose: a full-screen ChatBotContainer under a fixed 56 dp top bar,
 * plus a modal image-picker sheet. In onCreate, intent extras for the launch scene and the
 * onboarding answers go to the shared ChatViewModel, and every resume after the first tells it the
 * screen came back from the background. Confirming in the picker adds attachments and sets a flag,
 * so that after the sheet closes the view model is asked to refocus the composer. The view model's
 * focus key then drives the actual FocusRequester call after a further delay.
 */
package com.lorvoro.nook_client.chatbot

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.chatbot.container.ChatBotContainer
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.ui.components.ImagePickerSheet
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.delay

/**
 * Upper bound for one multi-select in the picker, passed as its last positional argument.
 */
private const val MAX_IMAGE_SELECTION = 15

/**
 * Nook 聊天 Activity，承载 Compose 聊天界面与图片选择底部弹层；
 * 持有 [ChatViewModel] 驱动 [ChatBotContainer] 与输入框焦点行为。
 */
class ChatbotActivity : BaseActivity() {

    companion object {
        /** 启动场景参数 key。 */
        const val PARAM_SCENE_TYPE = "sceneType"

        /** Floating-capsule 启动场景。 */
        const val SCENE_FLOATING_CAPSULE = "floatingCapsule"
    }

    /**
     * Kept only in memory, so a recreated activity starts at false again.
     */
    private var hasResumedOnce = false

    /** Activity 作用域的聊天 ViewModel */
    private val chatViewModel: ChatViewModel by viewModels()

    private val sceneType: String? by lazy { intent.getStringExtra(PARAM_SCENE_TYPE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置沉浸式状态栏（透明背景、深色图标）
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        // 启动场景注入给 ViewModel
        chatViewModel.setSceneType(sceneType)
        // Onboarding 两题答案：至少一题非空白时才写入 ChatViewModel
        val q1 = intent.getStringExtra("onboarding_q1_text")
        val q2 = intent.getStringExtra("onboarding_q2_text")
        // Both values are passed as read, so one may still be null or blank when the other is set.
        if (!q1.isNullOrBlank() || !q2.isNullOrBlank()) {
            chatViewModel.setOnboardingAnswers(q1, q2)
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i("ChatbotActivity", "onResume: hasResumedOnce=$hasResumedOnce")
        // The resume right after onCreate is skipped; every later resume notifies the view model.
        if (hasResumedOnce) {
            chatViewModel.onResumeFromBackground()
        }
        hasResumedOnce = true
    }

    @Composable
    override fun ComposeContent() {
        var showImagePicker by remember { mutableStateOf(false) }
        var attachments by remember { mutableStateOf<List<Uri>>(emptyList()) }
        // 聊天输入框焦点 requester
        val composerFocusRequester = remember { FocusRequester() }

        // 图片选择关闭后，若需要恢复键盘焦点，则在短延时后由父级统一请求
        var restoreKeyboardAfterPicker by remember { mutableStateOf(false) }

        // 图片选择关闭后恢复键盘焦点
        LaunchedEffect(showImagePicker) {
            // Only a close that follows a confirm has the flag set. Clearing it before the 400 ms
            // wait means that, if the sheet reopens during the wait, the cancelled effect leaves
            // nothing pending.
            if (!showImagePicker && restoreKeyboardAfterPicker) {
                restoreKeyboardAfterPicker = false
                delay(400)
                chatViewModel.requestComposerFocusAndKeyboard()
            }
        }

        // 聊天输入框 focus 请求：key 变化且大于 0 时延时请求焦点
        val requestComposerFocusKey by chatViewModel.requestComposerFocus.collectAsState()
        // The key works as a counter: each new positive value restarts this effect, so a quick
        // second bump cancels the pending wait and starts a fresh 500 ms. A value of 0 or below
        // does nothing.
        LaunchedEffect(requestComposerFocusKey) {
            if (requestComposerFocusKey > 0L) {
                delay(500)
                composerFocusRequester.requestFocus()
            }
        }

        // 前往收藏中心
        LaunchedEffect(Unit) {
            // Collected for as long as the composition lives; each emission opens the favorites
            // center through ARouter, using this activity as the navigation context.
            chatViewModel.navigateToFavorites.collect {
                ARouter.getInstance().build("/app/favorites_center")
                    .navigation(this@ChatbotActivity)
            }
        }

        // The status-bar inset plus 56 dp of top padding keeps the container's content below the
        // bar drawn over it.
        Box(modifier = Modifier.fillMaxSize().background(ColorPalette.background)) {
            // 聊天界面
            ChatBotContainer(
                viewModel = chatViewModel,
                focusRequester = composerFocusRequester,
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = 56.dp),
                onAddAttachment = {
                    attachments = emptyList()
                    showImagePicker = true
                }
            )
            // Drawn after the container, so it sits on top, and its own background hides content
            // scrolling beneath it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(ColorPalette.background)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .height(56.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                IconButton(onClick = { finish() }) {
                    ComposableSingletonsChatbotActivity.backIcon()
                }
                Text(
                    text = "Noki",
                    modifier = Modifier.align(Alignment.Center),
                    color = ColorPalette.textPrimary,
                    fontSize = 18.sp
                )
            }
        }

        // 风格选择 + 上传图片的底部弹窗（图片选择器，禁止空白处消失，不能下拉关闭）
        if (showImagePicker) {
            // Created anew each time the sheet opens. Rejecting Hidden stops a drag from closing
            // it, and skipPartiallyExpanded opens it at full height.
            val imagePickerSheetState = rememberModalBottomSheetState(
                skipPartiallyExpanded = true,
                confirmValueChange = { it != SheetValue.Hidden }
            )
            ModalBottomSheet(
                onDismissRequest = { },
                sheetState = imagePickerSheetState,
                shape = RoundedCornerShape(
                    topStart = 24.dp,
                    topEnd = 24.dp
                ),
                containerColor = Color.White
            ) {
                // A plain dismiss leaves the keyboard alone. Both confirm paths add one
                // ChatAttachment per URI, stored in its string form, and set the restore flag
                // before closing so the effect above refocuses the composer.
                ImagePickerSheet(
                    onDismiss = { attachments = emptyList(); showImagePicker = false },
                    onConfirmSingle = { uri ->
                        chatViewModel.onAddAttachment(ChatAttachment(localPath = uri.toString()))
                        restoreKeyboardAfterPicker = true
                        showImagePicker = false
                    },
                    onSelectedChange = { uris -> attachments = uris },
                    onConfirmMulti = { uris ->
                        uris.forEach { uri ->
                            chatViewModel.onAddAttachment(ChatAttachment(localPath = uri.toString()))
                        }
                        attachments = emptyList()
                        restoreKeyboardAfterPicker = true
                        showImagePicker = false
                    },
                    singleSelect = false,
                    MAX_IMAGE_SELECTION
                )
            }
        }
    }
}
