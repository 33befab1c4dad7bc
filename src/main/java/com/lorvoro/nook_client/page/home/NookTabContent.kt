/*
 * Renders the home tab's chat screen and a bottom-sheet image picker whose picks become chat
 * attachments in the view model. Local state tracks whether the picker is shown, its in-progress
 * selection and a pending request to refocus the chat input. Picker callbacks add attachments
 * through vm.onAddAttachment, close the sheet and set the focus request, which a LaunchedEffect
 * carries out once the sheet is gone. A resume listener ignores the first ON_RESUME and forwards
 * later ones to the view model.
 */
package com.lorvoro.nook_client.page.home

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorvoro.nook_client.chatbot.container.ChatBotContainer
import com.lorvoro.nook_client.chatbot.model.ChatAttachment
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.ui.components.ImagePickerSheet
import com.lorvoro.nook_client.ui.theme.ColorPalette

private const val MAX_IMAGE_SELECTION = 15

@Composable
fun NookTabContent(
    modifier: Modifier = Modifier,
    chatViewModel: ChatViewModel? = null,
    onNavigateToTask: () -> Unit = {}
) {
    // A passed-in view model wins; otherwise the default Compose viewModel lookup supplies one for
    // the current owner.
    val vm = chatViewModel ?: viewModel<ChatViewModel>()

    var showPicker by remember { mutableStateOf(false) }
    // Mirrors the picker's live selection through onSelectedChange, and is reset to empty when the
    // picker opens, is cancelled or confirms several images.
    var pendingAttachments by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val focusRequester = remember { FocusRequester() }
    var wantsChatFocus by remember { mutableStateOf(false) }
    var hasSeenStart by remember { mutableStateOf(false) }

    // Persistent resume listener
    val resumeCallback = remember(vm) {
        {
            // hasSeenStart is false until the first ON_RESUME, so the resume that comes with first
            // display is not reported; only the second and later resumes call
            // onResumeFromBackground.
            if (hasSeenStart) {
                vm.onResumeFromBackground()
            }
            hasSeenStart = true
        }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME,onEvent = resumeCallback)

    // Keep input focus on return from picker when appropriate
    LaunchedEffect(wantsChatFocus) {
        // The effect restarts whenever wantsChatFocus changes. Both confirm callbacks clear
        // showPicker in the same handler that sets the flag, so focus is requested after the sheet
        // closes, and clearing the flag lets a later true restart the effect.
        if (wantsChatFocus && !showPicker) {
            focusRequester.requestFocus()
            wantsChatFocus = false
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(ColorPalette.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ChatBotContainer(
            viewModel = vm,
            focusRequester = focusRequester,
            modifier = Modifier.weight(1f),
            onAddAttachment = {
                pendingAttachments = emptyList()
                showPicker = true
            },
            onNavigateTabTask = onNavigateToTask
        )
    }

    // The sheet is in composition only while showPicker is true, so its state is new each time it
    // opens.
    if (showPicker) {
        val pickerState = rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
            confirmValueChange = { value -> value != SheetValue.Hidden }
        )
        ModalBottomSheet(
            onDismissRequest = { /* controlled by ImagePickerSheet (Cancel/Done) */ },
            sheetState = pickerState,
            containerColor = Color.White,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
        ) {
            ImagePickerSheet(
                onDismiss = {
                    pendingAttachments = emptyList()
                    showPicker = false
                },
                onConfirmSingle = { uri ->
                    vm.onAddAttachment(ChatAttachment(localPath = uri.toString()))
                    showPicker = false
                    wantsChatFocus = true
                },
                onSelectedChange = { uris -> pendingAttachments = uris },
                onConfirmMulti = { uris ->
                    uris.forEach { vm.onAddAttachment(ChatAttachment(localPath = it.toString())) }
                    pendingAttachments = emptyList()
                    showPicker = false
                    wantsChatFocus = true
                },
                maxSelection = MAX_IMAGE_SELECTION
            )
        }
    }

}
