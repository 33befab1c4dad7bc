package com.lorvoro.nook_client.main

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.baselib.voice.VoiceInputService
import com.lorvoro.nook_client.baselib.voice.VoiceInputServiceImpl
import com.lorvoro.nook_client.baselib.voice.engines.IFlytekASREngine
import com.lorvoro.nook_client.chatbot.vm.ChatViewModel
import com.lorvoro.nook_client.page.home.HomeScreen
import com.lorvoro.nook_client.page.home.HomeTab
import com.lorvoro.nook_client.page.home.HomeViewModel
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateBottomBarSlot
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDatePreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateDurationPreset
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateFab
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateFabDefaults
import com.lorvoro.nook_client.page.home.task.TaskQuickCreateReminderPreset
import com.lorvoro.nook_client.page.home.task.TaskViewModel
import com.lorvoro.nook_client.ui.theme.ColorPalette

@Composable
internal fun MainScaffoldContentBody(
    homeState: HomeUiState,
    homeModel: HomeViewModel,
    taskModel: TaskViewModel,
    onMenuClick: () -> Unit,
    chatModel: ChatViewModel,
    mainState: MainUiState,
) {
    val context = LocalContext.current
    val isTaskTab = homeState.selectedTab == HomeTab.TASK

    var pendingPermissionCallback by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    var hasRequestedPermission by remember { mutableStateOf(false) }

    // The result goes to whatever callback is pending when it arrives. If the callback was cleared
    // in the meantime, for example by leaving the task tab, the grant or denial is dropped.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> pendingPermissionCallback?.invoke(granted) }
    )
    // Runs at most once per visit to the task tab. The flag is set in both branches, before the
    // dialog is launched, so re-running this effect never asks twice. Only the SideEffect below
    // clears it, when the tab is left.
    LaunchedEffect(hasRequestedPermission, isTaskTab) {
        if (isTaskTab && !hasRequestedPermission) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
            if (granted) {
                hasRequestedPermission = true
            } else {
                hasRequestedPermission = true
                permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }
    // Runs after every successful composition, not only on tab changes. Leaving the task tab drops
    // any pending permission callback and clears the flag, so the microphone check happens again
    // on the next return to the tab.
    SideEffect {
        if (!isTaskTab) {
            pendingPermissionCallback = null
            hasRequestedPermission = false
        }
    }

    // Later children of this Box draw above the column. The menu, input and FAB layers below rely
    // on that order and on their zIndex values.
    Box(modifier = Modifier.fillMaxSize().background(ColorPalette.background)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // zIndex 1 keeps the top bar drawn above the home content when the two overlap.
            HomeTopBar(
                selectedTab = homeState.selectedTab,
                onSelectTab = homeModel::selectTab,
                onMenuClick = onMenuClick,
                onReport = { ARouter.getInstance().build("/app/report").navigation() },
                onCleanContext = chatModel::onCleanContext,
                modifier = Modifier.zIndex(1f),
            )
            // weight(1f) gives the home screen whatever height the top bar leaves free.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f)
                    .then(
                        if (!homeState.showTaskQuickCreateInput) {
                            Modifier.windowInsetsPadding(WindowInsets.ime)
                        } else {
                            Modifier
                        }
                    ),
            ) {
                HomeScreen(
                    modifier = Modifier.fillMaxSize(),
                    homeModel = homeModel,
                    taskModel = taskModel,
                    chatModel = chatModel,
                    isLoggedIn = mainState.isLoggedIn,
                    onRequestLogin = { ARouter.getInstance().build("/app/login").navigation() },
                )
            }
        }

        // Closes the quick-create menu as soon as another tab is selected, so it is not still open
        // on return.
        LaunchedEffect(isTaskTab) {
            if (!isTaskTab) {
                homeModel.setShowTaskQuickCreateMenu(false)
            }
        }

        // Everything remembered inside this branch is forgotten when the task tab is left.
        // Returning starts again from empty text, Today, no duration and no reminder.
        if (isTaskTab) {
            var quickCreateInputText by remember { mutableStateOf(TextFieldValue("")) }
            var selectedDateOption by remember { mutableStateOf(TaskQuickCreateDatePreset.Today) }
            var selectedDateTimeMillis by remember { mutableStateOf<Long?>(null) }
            var selectedBottomSlot by remember { mutableStateOf(TaskQuickCreateBottomBarSlot.Date) }
            var selectedDurationOption by remember { mutableStateOf(TaskQuickCreateDurationPreset.None) }
            var selectedDurationMillis by remember { mutableStateOf<Long?>(null) }
            var selectedReminderOption by remember { mutableStateOf(TaskQuickCreateReminderPreset.None) }
            var customReminderMillis by remember { mutableStateOf<Long?>(null) }
            var showDurationPicker by remember { mutableStateOf(false) }
            var showDatePicker by remember { mutableStateOf(false) }
            var showReminderPicker by remember { mutableStateOf(false) }
            var selectedDueTimeMillis by remember { mutableStateOf<Long?>(null) }
            var pendingDateTimeMillis by remember { mutableStateOf<Long?>(null) }
            var pendingReminderAction by remember {
                mutableStateOf(QuickCreateReminderPendingAction.None)
            }
            var showInput by remember { mutableStateOf(false) }
            val configuration = LocalConfiguration.current
            val focusManager = LocalFocusManager.current
            val keyboardController = LocalSoftwareKeyboardController.current
            val scope = rememberCoroutineScope()
            val lifecycleOwner = LocalLifecycleOwner.current
            // Created once each time this branch enters composition. The DisposableEffect keyed on
            // it releases it when the branch leaves.
            val voiceInputService: VoiceInputService = remember {
                VoiceInputServiceImpl(
                    engine = IFlytekASREngine(
                        IFlytekASREngine.Config(
                            appId = "YOUR_IFLYTEK_APP_ID",
                            apiKey = "YOUR_IFLYTEK_API_KEY"
                        )
                    )
                )
            }
            val voicePartialText by voiceInputService.partialText.collectAsState()
            val voiceInputState by voiceInputService.state.collectAsState()
            var isVoiceInputActive by remember { mutableStateOf(false) }
            var voiceRecognizedText by remember { mutableStateOf("") }
            var waitingForVoiceResult by remember { mutableStateOf(false) }
            // This launcher shadows the outer one inside the task branch. A grant starts recording
            // straight away; a denial only logs.
            val permissionLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestPermission(),
                onResult = { granted ->
                    LogUtil.i("NOOK_VOICE", "[MainRoute] 麦克风权限申请回调 granted=$granted")
                    if (granted) {
                        startVoiceRecording(
                            voiceInputService = voiceInputService,
                            context = context,
                            setIsActive = { isVoiceInputActive = it },
                            setInputText = {
                                quickCreateInputText = it
                            },
                            setRecognizedText = {
                                voiceRecognizedText = it
                            }
                        )
                    }
                }
            )
            // Keyed only on the lifecycle owner and context. The pending action, date, slot and
            // picker values passed here are the ones held when the effect started, and later
            // changes to them do not restart it.
            DisposableEffect(lifecycleOwner, context) {
                quickCreateLifecycleEffect(
                    lifecycleOwner = lifecycleOwner,
                    context = context,
                    pendingReminderAction = pendingReminderAction,
                    pendingDateTimeMillis = pendingDateTimeMillis,
                    selectedBottomSlot = selectedBottomSlot,
                    showReminderPicker = showReminderPicker,
                    setReminderAction = { pendingReminderAction = it },
                    setPendingDateTime = { pendingDateTimeMillis = it },
                    setBottomSlot = { selectedBottomSlot = it },
                    setShowReminderPicker = { showReminderPicker = it },
                )
            }
            // Unlike the DisposableEffect above, this runs after every composition with the
            // current values. It also receives a setter for the outer pendingPermissionCallback,
            // so the outer launcher's result can reach quick-create code.
            SideEffect {
                quickCreateSideEffect(
                    setPermissionCallback = { pendingPermissionCallback = it },
                    context = context,
                    pendingReminderAction = pendingReminderAction,
                    pendingDateTimeMillis = pendingDateTimeMillis,
                    selectedBottomSlot = selectedBottomSlot,
                    showInput = showInput,
                    showReminderPicker = showReminderPicker,
                    setReminderAction = { pendingReminderAction = it },
                    setPendingDateTime = { pendingDateTimeMillis = it },
                    setBottomSlot = { selectedBottomSlot = it },
                    setShowInput = { showInput = it },
                    setShowReminderPicker = { showReminderPicker = it },
                )
            }
            LaunchedEffect(homeState.showTaskQuickCreateInput, showInput, context) {
                syncQuickCreateSheet(
                    context = context,
                    showTaskQuickCreateInput = homeState.showTaskQuickCreateInput,
                    showInput = showInput,
                    setShowInput = { showInput = it }
                )
            }
            // Restarts on new partial text, on activity changes or when the input opens or closes.
            // The recognized text is read when the effect launches and is not a key, so changing
            // it alone does not rerun this.
            LaunchedEffect(voicePartialText, isVoiceInputActive, homeState.showTaskQuickCreateInput) {
                syncVoiceText(
                    showTaskQuickCreateInput = homeState.showTaskQuickCreateInput,
                    isVoiceInputActive = isVoiceInputActive,
                    setIsVoiceInputActive = { isVoiceInputActive = it },
                    recognizedText = voiceRecognizedText,
                    setRecognizedText = { voiceRecognizedText = it },
                    voicePartialText = voicePartialText,
                    setInputText = { quickCreateInputText = it },
                )
            }
            LaunchedEffect(voiceInputState, homeState.showTaskQuickCreateInput) {
                syncVoiceState(
                    voiceInputState = voiceInputState,
                    showTaskQuickCreateInput = homeState.showTaskQuickCreateInput,
                    setIsVoiceInputActive = { isVoiceInputActive = it },
                )
            }
            // Restarts whenever the due time changes, including changes made through setDueTime
            // from inside this call.
            LaunchedEffect(homeState.showTaskQuickCreateInput, selectedDueTimeMillis) {
                syncDueTime(
                    showTaskQuickCreateInput = homeState.showTaskQuickCreateInput,
                    voiceInputService = voiceInputService,
                    setDueTime = { selectedDueTimeMillis = it },
                    setPendingDateTime = { pendingDateTimeMillis = it },
                )
            }
            // Keyed on the task model alone, so it keeps running for as long as this branch stays
            // composed with the same model.
            LaunchedEffect(taskModel) {
                syncTaskModels(
                    taskModel = taskModel,
                    homeModel = homeModel,
                    setDueTime = { selectedDueTimeMillis = it },
                    setInputText = { quickCreateInputText = it },
                    setSelectedDateOption = { selectedDateOption = it },
                    setSelectedDateTimeMillis = { selectedDateTimeMillis = it },
                    setSelectedBottomSlot = { selectedBottomSlot = it },
                    setSelectedDurationOption = { selectedDurationOption = it },
                    setSelectedDurationMillis = { selectedDurationMillis = it },
                    setSelectedReminderOption = { selectedReminderOption = it },
                    setCustomReminderMillis = { customReminderMillis = it },
                    setShowInput = { showInput = it },
                    setShowDurationPicker = { showDurationPicker = it },
                    setShowDatePicker = { showDatePicker = it },
                    setShowReminderPicker = { showReminderPicker = it },
                )
            }
            // True while any of the duration, date or reminder pickers is open
            val anyPickerVisible = showDurationPicker || showDatePicker || showReminderPicker
            // Restarts whenever a picker opens or closes or the input sheet toggles. The partial
            // and recognized voice text passed here are the values held at launch.
            LaunchedEffect(anyPickerVisible, homeState.showTaskQuickCreateInput) {
                syncPickers(
                    anyPickerVisible = anyPickerVisible,
                    showTaskQuickCreateInput = homeState.showTaskQuickCreateInput,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    setIsVoiceInputActive = { isVoiceInputActive = it },
                    voiceInputService = voiceInputService,
                    voicePartialText = voicePartialText,
                    recognizedText = voiceRecognizedText,
                    setInputText = { quickCreateInputText = it },
                )
            }
            // onDispose runs when this branch leaves composition, such as on leaving the task tab,
            // or when the service instance changes.
            DisposableEffect(voiceInputService) {
                onDispose {
                    disposeVoiceService(voiceInputService = voiceInputService)
                }
            }

            // Dim scrim behind the menu. A tap anywhere closes the menu, and the null indication
            // means no ripple is shown across the screen. It uses the same 300 ms in and 260 ms
            // out fades as the menu, so both appear and vanish together.
            AnimatedVisibility(
                modifier = Modifier.fillMaxSize(),
                visible = homeState.showTaskQuickCreateMenu,
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ),
            ) {
                // Remembered inside the visible content, so a new source is created each time the
                // scrim appears.
                val menuInteractionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(ColorPalette.black_alpha45)
                        .clickable(
                            interactionSource = menuInteractionSource,
                            indication = null,
                            onClick = { homeModel.setShowTaskQuickCreateMenu(false) },
                        ),
                )
            }
            // Grows from and shrinks back into the bottom-right corner (TransformOrigin 1f, 1f),
            // where the FAB is aligned. The scale runs from 0 to full size alongside the fade.
            AnimatedVisibility(
                visible = homeState.showTaskQuickCreateMenu,
                modifier = Modifier.fillMaxSize(),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    ),
                    initialScale = 0f,
                    transformOrigin = TransformOrigin(1f, 1f)
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ) + scaleOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    ),
                    targetScale = 0f,
                    transformOrigin = TransformOrigin(1f, 1f)
                ),
            ) {
                // The AnimatedVisibility scope is passed on so the menu's children can animate
                // with the same enter and exit transition.
                quickCreateMenuContent(
                    homeModel = homeModel,
                    context = context,
                    onDueTimeUpdate = { selectedDueTimeMillis = it },
                    animatedVisibilityScope = this@AnimatedVisibility
                )
            }

            // zIndex 4 keeps the input sheet above the scrim and menu, which have the default
            // zIndex 0. The FAB at zIndex 6 would be higher still, but it is not composed while
            // the input is shown.
            AnimatedVisibility(
                visible = homeState.showTaskQuickCreateInput,
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(4f),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = 300,
                        easing = FastOutSlowInEasing
                    )
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = 260,
                        easing = FastOutSlowInEasing
                    )
                ),
            ) {
                quickCreateInputContent(
                    launcherLocal = permissionLauncher,
                    voicePartialTextLocal = voicePartialText,
                    voiceInputServiceLocal = voiceInputService,
                    homeModelLocal = homeModel,
                    isVoiceInputActiveLocal = isVoiceInputActive,
                    homeStateLocal = homeState,
                    contextLocal = context,
                    anyPickerVisibleLocal = anyPickerVisible,
                    showDurationPickerLocal = showDurationPicker,
                    showDatePickerLocal = showDatePicker,
                    scopeLocal = scope,
                    taskModelLocal = taskModel,
                    inputTextValue = quickCreateInputText,
                    selectedBottomSlotLocal = selectedBottomSlot,
                    selectedDurationOptionLocal = selectedDurationOption,
                    selectedDurationMillisLocal = selectedDurationMillis,
                    selectedDateTimeMillisLocal = selectedDateTimeMillis,
                    selectedDateOptionLocal = selectedDateOption,
                    selectedReminderOptionLocal = selectedReminderOption,
                    configurationLocal = configuration,
                    customReminderMillisLocal = customReminderMillis,
                    showReminderPickerLocal = showReminderPicker,
                    pendingReminderActionLocal = pendingReminderAction,
                    pendingDateTimeMillisLocal = pendingDateTimeMillis,
                    isInputShowLocal = showInput,
                    waitingForVoiceResultLocal = waitingForVoiceResult,
                    selectedDueTimeMillisLocal = selectedDueTimeMillis,
                    setInputTextValue = {
                        quickCreateInputText = it
                    },
                    setSelectedBottomSlot = {
                        selectedBottomSlot = it
                    },
                    setSelectedDurationOption = {
                        selectedDurationOption = it
                    },
                    setSelectedDurationMillis = {
                        selectedDurationMillis = it
                    },
                    setSelectedDateTimeMillis = {
                        selectedDateTimeMillis = it
                    },
                    setSelectedDateOption = {
                        selectedDateOption = it
                    },
                    setSelectedReminderOption = {
                        selectedReminderOption = it
                    },
                    setCustomReminderMillis = {
                        customReminderMillis = it
                    },
                    setShowReminderPicker = {
                        showReminderPicker = it
                    },
                    setPendingReminderAction = {
                        pendingReminderAction = it
                    },
                    setPendingDateTimeMillis = {
                        pendingDateTimeMillis = it
                    },
                    setShowInput = {
                        showInput = it
                    },
                    setShowDurationPicker = {
                        showDurationPicker = it
                    },
                    setShowDatePicker = {
                        showDatePicker = it
                    },
                    setWaitingForVoiceResult = {
                        waitingForVoiceResult = it
                    },
                    setSelectedDueTimeMillis = {
                        selectedDueTimeMillis = it
                    },
                    setIsVoiceInputActive = {
                        isVoiceInputActive = it
                    },
                    setRecognizedText = {
                        voiceRecognizedText = it
                    },
                    setHasRequestedPermission = {
                        hasRequestedPermission = it
                    },
                    hasRequestedPermissionLocal = hasRequestedPermission,
                    recognizedTextLocal = voiceRecognizedText,
                    animatedVisibilityScope = this@AnimatedVisibility
                )
            }

            // The FAB is removed while the quick-create input is shown. Otherwise, zIndex 6 keeps
            // it above the scrim and menu so it can still toggle the menu closed.
            if (!homeState.showTaskQuickCreateInput) {
                // The inset padding is applied after alignment, so the FAB sits above the
                // navigation bar and then by the default end and bottom insets.
                TaskQuickCreateFab(
                    isMenuOpen = homeState.showTaskQuickCreateMenu,
                    onClick = { homeModel.toggleTaskQuickCreateMenu() },
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .zIndex(6f)
                        .windowInsetsPadding(WindowInsets.navigationBars)
                        .padding(
                            end = TaskQuickCreateFabDefaults.endInset,
                            bottom = TaskQuickCreateFabDefaults.bottomInset
                        ),
                )
            }
        }
    }
}
