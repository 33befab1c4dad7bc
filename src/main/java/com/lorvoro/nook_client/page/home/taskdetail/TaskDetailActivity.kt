/*
 * Shows one task's detail page. It builds a fallback task from the route parameters and passes it,
 * with taskId, to the ViewModel's loadDetail, both on first composition and on every onResume.
 * TaskDetailScreen is drawn from the ViewModel's uiState, and its button callbacks are forwarded
 * to ViewModel methods. Event flows for favorite, complete and abandon are collected in
 * LaunchedEffects, which show toasts or dialogs and set RESULT_OK. The image-picker sheet keeps
 * its own local state, holding selected URIs until it is dismissed. The lazily created ViewModel
 * is the shared link between onResume and ComposeContent.
 */
package com.lorvoro.nook_client.page.home.taskdetail

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import com.alibaba.android.arouter.launcher.ARouter
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.base.BaseActivity
import com.lorvoro.nook_client.baselib.utils.ToastUtils
import com.lorvoro.nook_client.page.online.OnlineTaskItem
import com.lorvoro.nook_client.page.online.data.model.UserTaskPersonalDetail
import com.lorvoro.nook_client.ui.components.ImagePickerSheet
import kotlinx.coroutines.delay

// 任务详情页。
//
// 页面即时信息（标题/描述/状态）以路由参数拼出的 OnlineTaskItem 为起点，
// 进入后再按 taskId 拉详情与收藏状态做补齐。
//
// 本类承载：
//   - 驱动 Compose 的 ViewModel、入参快照 fallback、Edge-to-Edge 系统栏处理；
//   - 在 onResume 重新拉详情。
//
// 真正的 UI 全部交给 TaskDetailScreen 渲染，
// 本类负责把按钮回调接到 ViewModel。
class TaskDetailActivity : BaseActivity() {

    // ViewModel by lazy：首次访问时创建；在 onResume 访问以刷新详情。
    private val detailViewModel by lazy {
        // 通过 Activity 绑定，锁定 ViewModel 生命周期到该页面
        ViewModelProvider(this)[TaskDetailViewModel::class.java]
    }

    // 记录本次用户进入页面的时间戳
    private val helpEnterAtMillis = System.currentTimeMillis()
    // 标记是否已处理过退出页面
    private var helpTracked = false
    // 最近一次用于展示的任务快照（接口数据优先，否则为路由参数拼出的兜底快照）
    private var latestFallbackTask: OnlineTaskItem? = null
    // 最近一次服务端返回的详情
    private var latestTrackingDetail: UserTaskPersonalDetail? = null
    // 用户是否看过智能体建议
    private var viewedAgentSuggestion = false

    // Edge-to-Edge 配置：
    //   setDecorFitsSystemWindows(false)  让内容延伸到系统栏下方
    //   statusBarColor 透明、navBar 用深色
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.parseColor("#0F0D17")
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // A light status-bar appearance draws dark icons, so they stay readable over light content
        // showing through the transparent bar.
        insetsController.isAppearanceLightStatusBars = true
    }

    // onResume 时重新拉取详情，保证从其他页面返回后收藏状态、进度等同步刷新。
    override fun onResume() {
        super.onResume()
        // Without a taskId route parameter nothing is reloaded here. On first entry this call and
        // the LaunchedEffect in ComposeContent both reach loadDetail.
        val taskId = getRouteParam<String>("taskId") ?: return
        // A fresh fallback is built from the route parameters on every resume, instead of reusing
        // latestFallbackTask.
        detailViewModel.loadDetail(taskId, buildFallbackTask(taskId))
    }

    // 仅在 isFinishing（用户主动退出，而非配置变更）且未处理过时标记
    override fun onDestroy() {
        // isFinishing is false when the activity is recreated for a configuration change, so only
        // a real exit sets the flag.
        if (isFinishing && !helpTracked) {
            helpTracked = true
        }
        super.onDestroy()
    }

    /**
     * ModalBottomSheet and rememberModalBottomSheetState are experimental Material3 APIs, so the
     * opt-in is required here.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun ComposeContent() {
        // A missing taskId becomes an empty string. Every action that needs a numeric id runs
        // through toLongOrNull, so an id such as "" or "abc" yields null and that action does
        // nothing.
        val taskId = getRouteParam<String>("taskId").orEmpty()

        // 从路由参数拼装一份基础快照，taskId 变化时重新构造。
        val fallback = remember(taskId) {
            // The argument order and defaults here, such as status falling back to 0, must match
            // buildFallbackTask. Otherwise the snapshot shown on first composition and the one
            // sent on resume would differ.
            OnlineTaskItem(
                taskId,
                getRouteParam<String>("taskTitle"),
                getRouteParam<String>("taskDesc").orEmpty(),
                getRouteParam<String>("benefitLabel").orEmpty(),
                getRouteParam<Int>("status") ?: 0,
                getRouteParam<String>("planTitle"),
                getRouteParam<String>("realBenefits"),
                getRouteParam<String>("estimatedTime"),
            )
        }

        // 为 true 时，首次详情加载完成后自动弹出写感受弹窗
        val openWriteFeeling = getRouteParam<Boolean>("openWriteFeeling") ?: false
        // The flag lives only in composition memory, with no key. It survives recompositions and
        // repeat loads, but not recreation of the activity.
        val openWriteFeelingHandled = remember { mutableStateOf(false) }

        // The cast only succeeds while this composable is hosted by TaskDetailActivity. It gives
        // the composable access to the private lazy ViewModel.
        val activity = LocalActivity.current as TaskDetailActivity
        // Keying on the activity means the lazy property is read once per host, and every effect
        // below sees the same ViewModel instance.
        val viewModel = remember(activity) { activity.detailViewModel }

        // 收藏操作反馈
        val showFavoriteSuccess = remember { mutableStateOf(false) }

        LaunchedEffect(taskId) {
            // This runs on first composition and again only when taskId changes, not on every
            // recomposition.
            viewModel.loadDetail(taskId, fallback)
        }

        val uiState by viewModel.uiState.collectAsState()
        // These fields are rewritten on each recomposition, so they always hold the latest detail
        // and snapshot. The ViewModel's fallbackTask takes priority over the route-built one.
        latestTrackingDetail = uiState.detail
        latestFallbackTask = uiState.fallbackTask ?: fallback

        // Keying on loading makes the effect run again when loading flips from true to false. The
        // handled flag then stops later reloads, such as the one from onResume, from reopening the
        // dialog.
        LaunchedEffect(openWriteFeeling, uiState.loading) {
            if (openWriteFeeling && !openWriteFeelingHandled.value && !uiState.loading) {
                openWriteFeelingHandled.value = true
                viewModel.openWriteFeelingDialog()
            }
        }

        // 收藏成功时展示成功弹窗，取消收藏时提示 Toast，失败时提示错误信息。
        LaunchedEffect(viewModel) {
            viewModel.favoriteEvent.collect { event ->
                if (event.success) {
                    if (event.isFavorited) {
                        // If the value is already true, setting it again does not change the key
                        // of the two-second effect below, so the timer is not restarted.
                        showFavoriteSuccess.value = true
                    } else {
                        showFavoriteSuccess.value = false
                        ToastUtils.showShort(activity.getString(R.string.favorites_cancel_favorite_success))
                    }
                } else {
                    // When the event carries no message, a generic failure text is shown.
                    ToastUtils.showShort(event.message ?: "操作失败")
                }
            }
        }
        // 收藏成功弹窗 2 秒后自动关闭
        LaunchedEffect(showFavoriteSuccess.value) {
            // When the user dismisses the dialog early, the key changes to false, which cancels
            // the pending delay. The restarted effect then does nothing.
            if (showFavoriteSuccess.value) {
                delay(2000)
                showFavoriteSuccess.value = false
            }
        }

        LaunchedEffect(viewModel) {
            viewModel.completeSuccessEvent.collect {
                // Completing a task only marks the result as OK for the caller. The page stays
                // open.
                setResult(RESULT_OK)
            }
        }
        LaunchedEffect(viewModel) {
            viewModel.abandonSuccessEvent.collect {
                setResult(RESULT_OK)
                ToastUtils.showShort(getString(R.string.task_abandon_toast_success))
            }
        }
        LaunchedEffect(viewModel) {
            viewModel.abandonFailureEvent.collect {
                ToastUtils.showShort(getString(R.string.task_abandon_toast_failure))
            }
        }

        // 本地待提交图片：BottomSheet 内选择的图片，关闭时一次性写入 ViewModel
        var pendingFeelingImages by remember { mutableStateOf<List<Uri>>(emptyList()) }
        // 每次关闭 BottomSheet 时递增，传给 TaskDetailScreen
        var imagePickerSheetKey by remember { mutableStateOf(0) }
        var showImagePickerSheet by remember { mutableStateOf(false) }

        // This closes the sheet and drops any buffered selection without sending it to the
        // ViewModel. It also bumps the key so TaskDetailScreen gets a new value on each close.
        fun closeImagePickerAndNotify() {
            showImagePickerSheet = false
            pendingFeelingImages = emptyList()
            imagePickerSheetKey++
        }

        // Dismissing commits the whole buffer in one call. For example, three selected URIs
        // followed by a swipe-down become a single addWriteFeelingImages call with three items.
        val onDismissImagePicker: () -> Unit = {
            if (pendingFeelingImages.isNotEmpty()) {
                viewModel.addWriteFeelingImages(pendingFeelingImages)
            }
            closeImagePickerAndNotify()
        }

        Box(modifier = Modifier.fillMaxSize()) {
            // This uses the same priority as latestFallbackTask: the ViewModel's snapshot first,
            // then the route-built one.
            val taskItem = uiState.fallbackTask ?: fallback
            // onBack：整页最外层的返回按钮，直接 finish。
            val onBack = { finish() }
            // onShowWriteFeeling：打开「写下感受」弹窗。
            val onShowWriteFeeling = { viewModel.openWriteFeelingDialog() }
            // 参数为 true 时记录用户已看过智能体建议。
            val onAgentViewed: (Boolean) -> Unit = { showAgent -> if (showAgent) viewedAgentSuggestion = true }
            // onOpenHome：回到首页并选中第 1 个 Tab，然后关闭本页。
            val onOpenHome = {
                ARouter.getInstance()
                    .build("/app/main")
                    .withInt("homeSelectedTab", 1)
                    .navigation()
                finish()
            }
            // onCancelWriteFeeling：关闭写感受弹窗
            val onCancelWriteFeeling = { viewModel.closeWriteFeelingDialog() }

            // showMoreText is bound to the loading flag. canSubmitWriteFeeling is a plain call
            // that is re-evaluated on each recomposition, not observed state. Favorite, complete
            // and both abandon variants do nothing unless taskId parses as a Long. The
            // favorites-center route uses CLEAR_TOP with SINGLE_TOP, so an existing instance of
            // that page is reused rather than stacked again.
            TaskDetailScreen(
                detail = uiState.detail,
                rewardTags = uiState.rewardTags,
                fallbackTask = taskItem,
                isFavorited = uiState.isFavorited,
                showMoreText = uiState.loading,
                onBack = onBack,
                onToggleFavorite = { taskId.toLongOrNull()?.let { viewModel.toggleFavorite(it) } },
                onAbandon = { viewModel.openAbandonDialog() },
                onComplete = { taskId.toLongOrNull()?.let { viewModel.completeTask(it) } },
                onOpenHome = onOpenHome,
                onAgentViewed = onAgentViewed,
                onShowWriteFeeling = onShowWriteFeeling,
                showWriteFeelingDialog = uiState.showWriteFeelingDialog,
                writeFeelingComment = uiState.writeFeelingComment,
                writeFeelingImages = uiState.writeFeelingImages,
                writeFeelingSubmitting = uiState.writeFeelingSubmitting,
                onWriteFeelingCommentChange = { viewModel.setWriteFeelingComment(it) },
                onOpenImagePicker = { showImagePickerSheet = true },
                onRemoveFeelingImage = { viewModel.removeWriteFeelingImage(it) },
                onSubmitWriteFeeling = {
                    viewModel.submitWriteFeeling(
                        onSuccess = { ToastUtils.showShort("写感受成功") },
                        onFailure = { message -> ToastUtils.showShort(message ?: "提交失败") },
                    )
                },
                onCancelWriteFeeling = onCancelWriteFeeling,
                canSubmitWriteFeeling = viewModel.canSubmitWriteFeeling(),
                imagePickerSheetKey = imagePickerSheetKey,
                showCompletionSuccessDialog = uiState.showCompletionDialog,
                completionDuration = uiState.completionDuration,
                onDismissCompletionSuccess = { viewModel.dismissCompletionDialog() },
                onWriteFeelingFromCompletion = {
                    viewModel.dismissCompletionDialog()
                    viewModel.openWriteFeelingDialog()
                },
                showAbandonDialog = uiState.showAbandonDialog,
                isAbandonSubmitting = uiState.abandoningTask,
                onCloseAbandonDialog = { viewModel.dismissAbandonDialog() },
                onConfirmAbandon = { taskId.toLongOrNull()?.let { viewModel.abandonTask(it) } },
                onConfirmAbandonReason = { reason ->
                    taskId.toLongOrNull()?.let { viewModel.abandonTask(it, reason) }
                },
                showFavoriteSuccessDialog = showFavoriteSuccess.value,
                onDismissFavoriteSuccessDialog = { showFavoriteSuccess.value = false },
                onOpenFavoritesCenter = {
                    showFavoriteSuccess.value = false
                    ARouter.getInstance()
                        .build("/app/favorites_center")
                        .withString("initialSourceType", "TASK")
                        .withFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .navigation(activity)
                },
            )

            // 写感受图片选择 BottomSheet：
            //   - 外层只决定打不打开，以及关闭后如何把已选图片回写给 ViewModel。
            //   - onPick：选中单张图片后直接写入 ViewModel 并收起。
            //   - onSelect：记录当前已选图片，关闭时统一写入。
            //   - 白色背景，只保留顶部两个圆角（24.dp）。
            if (showImagePickerSheet) {
                // skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
                val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                // The outer dismiss request and the sheet's own onDismiss both lead to
                // onDismissImagePicker. Buffered images are therefore committed however the sheet
                // is closed.
                ModalBottomSheet(
                    onDismissRequest = onDismissImagePicker,
                    sheetState = sheetState,
                    containerColor = androidx.compose.ui.graphics.Color.White,
                    shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                ) {
                    // Confirming a single image adds only that URI and then closes through
                    // closeImagePickerAndNotify, which throws away any other buffered selection.
                    // Multi-select is capped at nine images, and each change replaces the buffer.
                    ImagePickerSheet(
                        onDismiss = onDismissImagePicker,
                        onConfirmSingle = { uri ->
                            viewModel.addWriteFeelingImages(listOf(uri))
                            closeImagePickerAndNotify()
                        },
                        onSelectedChange = { pendingFeelingImages = it },
                        singleSelect = false,
                        maxSelection = 9,
                    )
                }
            }
        }
    }

    // 构造兜底任务快照：用路由参数拼出基础信息，
    // 保证详情未拉到时 UI 仍有可展示的标题、描述等内容。
    private fun buildFallbackTask(taskId: String): OnlineTaskItem {
        // This builds the same snapshot as the remember block in ComposeContent, so both must
        // change together. It is called from onResume, which runs outside composition.
        return OnlineTaskItem(
            taskId,
            getRouteParam<String>("taskTitle"),
            getRouteParam<String>("taskDesc").orEmpty(),
            getRouteParam<String>("benefitLabel").orEmpty(),
            getRouteParam<Int>("status") ?: 0,
            getRouteParam<String>("planTitle"),
            getRouteParam<String>("realBenefits"),
            getRouteParam<String>("estimatedTime"),
        )
    }
}
