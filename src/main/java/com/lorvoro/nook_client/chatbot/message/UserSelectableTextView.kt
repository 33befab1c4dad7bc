package com.lorvoro.nook_client.chatbot.message

import android.content.Context
import android.widget.TextView
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Custom TextView for user messages that tracks the selection made in selection mode
 * and shows the copy popup once the selection settles.
 * Includes sentence boundary snapping for smoother selection.
 */
class UserSelectableTextView(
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
     * Called for every selection change, including each drag step; each call restarts both timers,
     * so they fire only after dragging pauses.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Skipped while the snap job sets the selection itself, so that change does not restart
        // the jobs.
        if (userIsSelectionMode(selectionMode) && !userIsAdjustingSelection(isAdjustingSelection)) {
            // The anchor can lie after the focus on a backwards drag, so the ends are ordered.
            val start = minOf(selStart, selEnd)
            val end = maxOf(selStart, selEnd)
            
            // A collapsed selection (cursor) or bounds past the text are ignored.
            if (start != end && start >= 0 && end <= (text?.length ?: 0)) {
                userSetSelectedText(selectedText, text.subSequence(start, end).toString())
                
                // Calculate selection position for overlay header
                val layout = layout
                // Layout is null until the first layout pass; the header position then keeps its
                // previous value.
                if (layout != null) {
                    userSetSelectionTopPx(selectionTopPx, layout.getLineTop(layout.getLineForOffset(start)))
                    userSetSelectionBottomPx(selectionBottomPx, layout.getLineBottom(layout.getLineForOffset(end)))
                }
                
                // Hide popup initially
                userSetShowCopyPopup(showCopyPopup, false)
                
                // Show popup after a delay when selection stabilizes
                userGetDebounceJob(debounceJob)?.cancel()
                // Cancelling the previous job debounces: the popup shows 300 ms after the last
                // change.
                userSetDebounceJob(debounceJob, scope.launch {
                    delay(300) // Wait 300ms after selection stops changing
                    userSetShowCopyPopup(showCopyPopup, true)
                })
                
                // Snap selection to sentence boundaries
                userGetSnapJob(snapJob)?.cancel()
                // Runs 100 ms before the popup debounce and shows the popup itself after snapping.
                userSetSnapJob(snapJob, scope.launch {
                    delay(200) // Wait 200ms after selection stops changing before snapping
                    
                    // Selection mode may have been left during the delay.
                    if (!userIsSelectionMode(selectionMode)) return@launch
                    
                    // Reads the current selection because the callback arguments may be stale by
                    // now.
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
                    if (start < userGetSnappedSelStart(snappedSelStart)) {
                        // Dragging backwards - snap to previous sentence start
                        newStart = sentenceBoundaryStart(text, start)
                    }
                    // end is exclusive, so end - 1 is the last selected character.
                    if (end > userGetSnappedSelEnd(snappedSelEnd)) {
                        // Dragging forwards - snap to next sentence end
                        newEnd = sentenceBoundaryEnd(text, (end - 1).coerceAtLeast(0))
                    }
                    
                    // Remember the current bounds on the sides where the selection did not grow
                    if (start >= userGetSnappedSelStart(snappedSelStart)) {
                        userSetSnappedSelStart(snappedSelStart, start)
                    }
                    if (end <= userGetSnappedSelEnd(snappedSelEnd)) {
                        userSetSnappedSelEnd(snappedSelEnd, end)
                    }
                    
                    if (newStart != start || newEnd != end) {
                        // setSelection calls onSelectionChanged synchronously; the flag makes that
                        // nested call a no-op.
                        userSetAdjustingSelection(isAdjustingSelection, true)
                        android.text.Selection.setSelection(spannable, newStart, newEnd)
                        userSetAdjustingSelection(isAdjustingSelection, false)
                        // Further drags are compared against the snapped bounds.
                        userSetSnappedSelStart(snappedSelStart, newStart)
                        userSetSnappedSelEnd(snappedSelEnd, newEnd)
                        // Update selected text after adjustment
                        userSetSelectedText(selectedText, text.subSequence(newStart, newEnd).toString())
                        // Update header position
                        val layoutAfter = this@UserSelectableTextView.layout
                        if (layoutAfter != null) {
                            userSetSelectionTopPx(selectionTopPx, layoutAfter.getLineTop(layoutAfter.getLineForOffset(newStart)))
                            userSetSelectionBottomPx(selectionBottomPx, layoutAfter.getLineBottom(layoutAfter.getLineForOffset(newEnd)))
                        }
                    }
                    
                    // Show popup after snapping
                    userSetShowCopyPopup(showCopyPopup, true)
                })
            }
        }
    }
}
