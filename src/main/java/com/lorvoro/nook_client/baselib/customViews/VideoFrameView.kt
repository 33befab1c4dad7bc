/*
 * Pulls thumbnail frames out of a video at a fixed time step and shows them as a horizontally
 * scrolling row of square cells, with two draggable handles that mark a time range.
 * VideoFrameExtractor.load runs in the caller's scope. It resets state on the main thread, reads
 * the duration on IO, calls prepareFrameList with the frame count, and then requests each index in
 * turn. ComposeView starts loadFrameExtractor keyed on the extractor, renders frameList as it
 * fills, and turns handle offsets into selection callbacks. Each frame is read on IO by the
 * private loadSingleFrame, which passes the result to the main thread.
 */
package com.lorvoro.nook_client.baselib.customViews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 视频抽帧条：按固定间隔从视频中抽帧，横向排成一行正方形缩略图，
 * 并可用左右两个把手选出一段时间范围。
 */
object VideoFrameView {

    /**
     * 视频抽帧器。
     *
     * [load] 在 [coroutineScope] 中依次抽取第 0、1、2… 帧（每帧相隔 [intervalMillis]），
     * 结果写入 [frameList]；[coroutineScope] 取消时抽帧随之停止。
     *
     * @param ctx 用于读取 content Uri
     * @param videoSource 视频来源：content [Uri]、本地路径或 http(s) 地址
     * @param intervalMillis 相邻两帧的时间间隔（毫秒）
     * @param coroutineScope 抽帧协程所在的作用域
     */
    class VideoFrameExtractor(
        private val ctx: Context,
        val videoSource: Any,
        val intervalMillis: Long = 1000L,
        private val coroutineScope: CoroutineScope,
    ) {
        /** 已抽取的帧；尚未加载的位置为 null */
        val frameList: SnapshotStateList<Bitmap?> = mutableStateListOf()

        /** 按视频时长预估的帧总数 */
        var estimatedFrameCount by mutableIntStateOf(0)
            internal set

        /** 所有帧是否已加载完成 */
        var loadFinished by mutableStateOf(false)
            internal set

        /**
         * Tracks only the latest run, so load can cancel it before starting a new one.
         */
        private var loadJob: Job? = null

        /**
         * 开始（或重新开始）抽帧；上一次未完成的抽帧会被取消。
         *
         * @param onPrepared 帧列表占位完成，参数为预估帧总数
         * @param onFrameLoaded 单帧加载成功，参数为帧索引与 Bitmap
         * @param onFrameLoadFinished 抽帧流程结束（含视频时长读取失败的情况）
         * @param onEnd 所有帧抽取完成
         */
        fun load(
            onPrepared: ((Int) -> Unit)? = null,
            onFrameLoaded: ((Int, Bitmap?) -> Unit)? = null,
            onFrameLoadFinished: (() -> Unit)? = null,
            onEnd: (() -> Unit)? = null,
        ) {
            // Cancelling is cooperative: the earlier run stops at its next suspension point, not
            // at once.
            loadJob?.cancel()
            loadJob = coroutineScope.launch {
                // The reset runs on the main thread before the slow duration read, so the
                // UI-visible state is cleared first.
                withContext(Dispatchers.Main) { clearFrameState() }
                val durationMs = withContext(Dispatchers.IO) { loadVideoDuration(videoSource, ctx) }
                // A missing or zero duration, or a non-positive step, ends the run here.
                // onFrameLoadFinished is notified, but finishFrameLoad and onEnd are never
                // reached.
                if (durationMs <= 0L || intervalMillis <= 0L) {
                    notifyFrameLoadFinished(onFrameLoadFinished)
                    return@launch
                }
                // One frame per started interval: 10 500 ms at 1 000 ms gives frames at 0..10 s.
                val frameCount = ((durationMs + intervalMillis - 1) / intervalMillis).toInt()
                prepareFrameList(frameCount, onPrepared)
                // Indices are requested in order. Each call gets this coroutine's own scope, which
                // is cancelled together with loadJob.
                for (i in 0 until frameCount) {
                    loadChildFrame(this, i, intervalMillis, onFrameLoaded)
                }
                // These run only after the loop has gone through every index; a cancelled run does
                // not reach them.
                notifyFrameLoadFinished(onFrameLoadFinished)
                finishFrameLoad(onEnd)
            }
        }

        /** 在 [timeUs]（微秒）处抽取 [videoSource] 的一帧，结果在主线程回调 */
        internal suspend fun loadSingleFrame(
            videoSource: Any,
            timeUs: Long,
            onResult: (Bitmap?) -> Unit,
        ) {
            // The named arguments loadable and ctx do not match this member, so the call resolves
            // to the private top-level function rather than recursing.
            loadSingleFrame(loadable = videoSource, ctx = ctx, timeUs = timeUs, onResult = onResult)
        }
    }

    /**
     * 抽帧条：每帧一个与条高相同的正方形格子，可横向滚动；左右把手框选时间范围，
     * 选区变化时通过 [onSelectionChanged] 回调起止毫秒。
     */
    @Composable
    fun ComposeView(
        modifier: Modifier = Modifier,
        extractor: VideoFrameExtractor,
        handleWidth: Dp = 12.dp,
        onSelectionChanged: (startMillis: Long, endMillis: Long) -> Unit = { _, _ -> },
    ) {
        // Keyed on the extractor, so a new extractor restarts loading, and leaving composition
        // cancels this effect.
        LaunchedEffect(extractor) { loadFrameExtractor(extractor) }

        val handleWidthPx = with(LocalDensity.current) { handleWidth.toPx() }
        val listState = rememberLazyListState()
        // The offsets are keyed on the extractor, so a new extractor starts with fresh handle
        // positions.
        val leftHandleOffsetPx = remember(extractor) { mutableStateOf(0f) }
        val rightHandleOffsetPx = remember(extractor) { mutableStateOf(0f) }
        val currentOnSelectionChanged by rememberUpdatedState(onSelectionChanged)

        BoxWithConstraints(modifier = modifier) {
            // Cells are square and as tall as the strip, so one cell's width is the strip height.
            val itemWidthPx = constraints.maxHeight.toFloat()
            val viewportWidthPx = constraints.maxWidth.toFloat()
            // Uses the estimated count, not the loaded size. For example, 100 px cells and 11
            // frames give 1 100 px.
            val totalContentWidthPx = itemWidthPx * extractor.estimatedFrameCount
            val frames = extractor.frameList

            // The row shows frames.size cells, which can differ from the estimated count used for
            // handle bounds.
            LazyRow(state = listState, modifier = Modifier.fillMaxSize()) {
                items(
                    count = frames.size,
                    key = FrameItemKey({ index, _ -> index }, frames),
                    contentType = FrameItemContentType(frames),
                ) { index ->
                    FrameItemContent(frames)(this, index)
                }
            }

            // Handles need room for both of them side by side.
            if (totalContentWidthPx >= handleWidthPx * 2) {
                // A new frame count places the handles around the first visible stretch.
                LaunchedEffect(totalContentWidthPx, viewportWidthPx) {
                    // With 1 100 px of content, a 400 px viewport and a 36 px handle, the right
                    // handle starts at 364 px, flush with the viewport's right edge. With only 200
                    // px of content, it starts at 164 px.
                    leftHandleOffsetPx.value = 0f
                    rightHandleOffsetPx.value = minOf(totalContentWidthPx, viewportWidthPx) - handleWidthPx
                }
                LaunchedEffect(extractor, itemWidthPx, handleWidthPx) {
                    // snapshotFlow emits only when the pair of offsets changes, and
                    // reportSelection gets the current values on every emission.
                    snapshotFlow { leftHandleOffsetPx.value to rightHandleOffsetPx.value }.collect {
                        reportSelection(
                            itemWidthPx,
                            extractor,
                            handleWidthPx,
                            currentOnSelectionChanged,
                            leftHandleOffsetPx,
                            rightHandleOffsetPx,
                        )
                    }
                }

                // Remembering by these keys keeps the same handler across recompositions, so
                // pointer input restarts only when a key changes.
                val leftHandler = remember(handleWidthPx, leftHandleOffsetPx, rightHandleOffsetPx) {
                    LeftHandleDragHandler(handleWidthPx, leftHandleOffsetPx, rightHandleOffsetPx)
                }
                val rightHandler = remember(handleWidthPx, totalContentWidthPx, leftHandleOffsetPx, rightHandleOffsetPx) {
                    // The right handler takes the content width as its outer bound, and it
                    // receives the two offsets in the opposite order from the left handler.
                    RightHandleDragHandler(handleWidthPx, totalContentWidthPx, rightHandleOffsetPx, leftHandleOffsetPx)
                }
                // Handle offsets are in content coordinates; the scrolled distance moves them on
                // screen with the frames.
                val scrolledPx = {
                    listState.firstVisibleItemIndex * itemWidthPx + listState.firstVisibleItemScrollOffset
                }
                // The offset lambda reads state during placement, so scrolling moves the handles
                // without recomposing. With 100 px cells, first visible index 3 and scroll offset
                // 20, scrolledPx is 320, so a handle at content offset 364 draws at 44 px. Each
                // handler is passed both as the pointerInput key and as its block.
                Box(
                    modifier = Modifier
                        .offset { IntOffset((leftHandleOffsetPx.value - scrolledPx()).roundToInt(), 0) }
                        .width(handleWidth)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.8f))
                        .pointerInput(leftHandler, leftHandler)
                )
                Box(
                    modifier = Modifier
                        .offset { IntOffset((rightHandleOffsetPx.value - scrolledPx()).roundToInt(), 0) }
                        .width(handleWidth)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.8f))
                        .pointerInput(rightHandler, rightHandler)
                )
            }
        }
    }
}

// ---- 内部：协程加载单帧 ----

@SuppressLint("UseKtx")
private suspend fun loadSingleFrame(
    loadable: Any,
    ctx: Context,
    timeUs: Long,
    onResult: (Bitmap?) -> Unit,
) {
    // All retriever work runs on IO. Only the callback switches threads, at the end.
    withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        var bitmap: Bitmap? = null
        // The retriever is released in finally on every path, whether or not a frame was read.
        try {
            when (loadable) {
                is Uri -> {
                    // If openFileDescriptor returns null, no data source is set. Types other than
                    // Uri and String also set none.
                    ctx.contentResolver.openFileDescriptor(loadable, "r")?.use { pfd ->
                        retriever.setDataSource(pfd.fileDescriptor)
                    }
                }
                is String -> {
                    // The prefix check covers both http and https. The empty header map selects
                    // the network overload of setDataSource.
                    if (loadable.startsWith("http")) {
                        retriever.setDataSource(loadable, HashMap<String, String>())
                    } else {
                        retriever.setDataSource(loadable)
                    }
                }
            }
            // timeUs is in microseconds, so frame 3 at a 1 000 ms step is 3 000 000.
            // OPTION_CLOSEST_SYNC takes the nearest sync frame, so the image can come from
            // slightly before or after that time.
            bitmap = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } catch (e: Exception) {
            // Failures are only printed, and bitmap stays null.
            e.printStackTrace()
        } finally {
            // A failing release is caught on its own, so it cannot skip the callback.
            try {
                retriever.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Runs after release, on the main thread, with null whenever nothing was read.
        withContext(Dispatchers.Main) { onResult(bitmap) }
    }
}
