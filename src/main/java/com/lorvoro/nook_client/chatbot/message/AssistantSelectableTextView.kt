package com.lorvoro.nook_client.chatbot.message

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Custom TextView for assistant messages that tracks the selection made in selection mode,
 * shows the copy popup once the selection settles and snaps it to sentence boundaries.
 */
class AssistantSelectableTextView(
    context: Context,
    private val scope: CoroutineScope,
    private val selectionMode: MutableState<Boolean>,
    private val isAdjustingSelection: MutableState<Boolean>,
    private val selectedText: MutableState<String>,
    private val selectionTopPx: MutableState<Int>,
    private val selectionBottomPx: MutableState<Int>,
    private val showCopyPopup: MutableState<Boolean>,
    private val debounceJob: MutableState<Job?>,
    private val snapJob: MutableState<Job?>,
    private val snappedSelStart: MutableState<Int>,
    private val snappedSelEnd: MutableState<Int>
) : TextView(context) {
    
    /**
     * Runs on every selection change, including each handle-drag step; each call restarts both
     * timers, so they fire only once dragging pauses.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Skipped while the snap job moves the selection itself, so that programmatic change does
        // not restart the jobs.
        if (assistantIsSelectionMode(selectionMode) && !assistantIsAdjustingSelection(isAdjustingSelection)) {
            // The anchor can sit after the focus when dragging backwards, so the ends are ordered
            // first.
            val start = minOf(selStart, selEnd)
            val end = maxOf(selStart, selEnd)
            
            // A collapsed selection (cursor) or bounds past the text are ignored.
            if (start != end && start >= 0 && end <= (text?.length ?: 0)) {
                assistantSetSelectedText(selectedText, text.subSequence(start, end).toString())
                
                // Calculate selection position for overlay header
                val layout = layout
                // Layout is null before the first layout pass; the header position then keeps its
                // previous value.
                if (layout != null) {
                    assistantSetSelectionTopPx(selectionTopPx, layout.getLineTop(layout.getLineForOffset(start)))
                    assistantSetSelectionBottomPx(selectionBottomPx, layout.getLineBottom(layout.getLineForOffset(end)))
                }
                
                // Hide popup initially
                assistantSetShowCopyPopup(showCopyPopup, false)
                
                // Show popup after a delay when selection stabilizes
                assistantGetDebounceJob(debounceJob)?.cancel()
                // Cancelling the previous job debounces: the popup appears 300 ms after the last
                // change.
                assistantSetDebounceJob(debounceJob, scope.launch {
                    delay(300) // Wait 300ms after selection stops changing
                    assistantSetShowCopyPopup(showCopyPopup, true)
                })
                
                // Snap selection to sentence boundaries
                assistantGetSnapJob(snapJob)?.cancel()
                // Fires 100 ms before the popup debounce and shows the popup itself once snapped.
                assistantSetSnapJob(snapJob, scope.launch {
                    delay(200) // Wait 200ms after selection stops changing before snapping
                    
                    // Selection mode may have ended during the delay.
                    if (!assistantIsSelectionMode(selectionMode)) return@launch
                    
                    // Reads the live selection because the callback arguments may be stale after
                    // the delay.
                    val spannable = text as? android.text.Spannable ?: return@launch
                    
                    // Get current selection
                    val selStart = android.text.Selection.getSelectionStart(spannable)
                    val selEnd = android.text.Selection.getSelectionEnd(spannable)
                    val start = minOf(selStart, selEnd)
                    val end = maxOf(selStart, selEnd)
                    
                    if (start == end) return@launch
                    
                    // Calculate snapped boundaries
                    var newStart = start
                    var newEnd = end
                    
                    // Only snap if dragging backwards (start moved backwards) or forwards (end moved forwards)
                    if (start < assistantGetSnappedSelStart(snappedSelStart)) {
                        // Dragging backwards - snap to previous sentence start
                        newStart = sentenceBoundaryStart(text, start)
                    }
                    // end is exclusive, so end - 1 is the last selected character.
                    if (end > assistantGetSnappedSelEnd(snappedSelEnd)) {
                        // Dragging forwards - snap to next sentence end
                        newEnd = sentenceBoundaryEnd(text, (end - 1).coerceAtLeast(0))
                    }
                    
                    // Remember the current bounds on the sides where the selection did not grow
                    if (start >= assistantGetSnappedSelStart(snappedSelStart)) {
                        assistantSetSnappedSelStart(snappedSelStart, start)
                    }
                    if (end <= assistantGetSnappedSelEnd(snappedSelEnd)) {
                        assistantSetSnappedSelEnd(snappedSelEnd, end)
                    }
                    
                    if (newStart != start || newEnd != end) {
                        // setSelection calls onSelectionChanged synchronously; the flag makes that
                        // nested call a no-op.
                        assistantSetAdjustingSelection(isAdjustingSelection, true)
                        android.text.Selection.setSelection(spannable, newStart, newEnd)
                        assistantSetAdjustingSelection(isAdjustingSelection, false)
                        // Later drags compare against the snapped bounds.
                        assistantSetSnappedSelStart(snappedSelStart, newStart)
                        assistantSetSnappedSelEnd(snappedSelEnd, newEnd)
                        // Update selected text after adjustment
                        assistantSetSelectedText(selectedText, text.subSequence(newStart, newEnd).toString())
                        // Update header position
                        val layoutAfter = this@AssistantSelectableTextView.layout
                        if (layoutAfter != null) {
                            assistantSetSelectionTopPx(selectionTopPx, layoutAfter.getLineTop(layoutAfter.getLineForOffset(newStart)))
                            assistantSetSelectionBottomPx(selectionBottomPx, layoutAfter.getLineBottom(layoutAfter.getLineForOffset(newEnd)))
                        }
                    }
                    
                    // Show popup after snapping
                    assistantSetShowCopyPopup(showCopyPopup, true)
                })
            }
        }
    }
}
