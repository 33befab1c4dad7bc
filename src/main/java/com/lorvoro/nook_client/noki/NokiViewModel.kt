/*
 * Keeps the chat state for one conversation on top of NokiChatRepository. It connects on creation
 * and folds each reply event into a fresh list of user and AI items. It also exposes the last send
 * or reply error and disconnects when cleared. Every update copies the current list, edits its
 * tail and publishes the new list, so collectors get a new value on each change.
 */
package com.lorvoro.nook_client.noki

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lorvoro.nook_client.noki.chat.ChatItem
import com.lorvoro.nook_client.noki.chat.NokiChatRepository
import com.lorvoro.nook_client.noki.chat.ReplyEvent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Noki 页 ViewModel（单会话上下文）。
 *
 * 数据流：
 * - UI -> [sendMessage] -> [NokiChatRepository.sendMessage]
 * - [NokiChatRepository] -> [NokiChatRepository.replyEvents] -> [ChatItem] -> UI
 */
class NokiViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The repository receives viewModelScope and the application.
     */
    private val repository = NokiChatRepository(application, viewModelScope, false)

    /**
     * These flows are forwarded as they are, so their values always match the repository.
     */
    val contextId: StateFlow<String?> = repository.contextId
    val connectionState: StateFlow<NokiChatRepository.ConnectionState> = repository.connectionState

    /**
     * Only this class writes the list; the UI reads chatItems.
     */
    private val _chatItems = MutableStateFlow<List<ChatItem>>(emptyList())
    val chatItems: StateFlow<List<ChatItem>> = _chatItems.asStateFlow()
    private val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    init {
        repository.connect()
        viewModelScope.launch {
            // Collection runs until viewModelScope is cancelled.
            repository.replyEvents.collect { event ->
                val next = _chatItems.value.toMutableList()
                when (event) {
                    is ReplyEvent.Start -> {
                        // Start appends an empty AI item in streaming state, which later Delta and
                        // End events fill in.
                        next.add(ChatItem.Ai(text = "", isStreaming = true))
                        _chatItems.value = next
                    }
                    is ReplyEvent.Delta -> {
                        // If the tail is not an AI item, for example when the last entry is the
                        // user's message, the delta is dropped.
                        val last = next.lastOrNull() as? ChatItem.Ai ?: return@collect
                        next[next.lastIndex] = last.copy(text = last.text + event.text)
                        _chatItems.value = next
                    }
                    is ReplyEvent.End -> {
                        val last = next.lastOrNull() as? ChatItem.Ai ?: return@collect
                        // For example, deltas "Hel" and "lo" build "Hello". An End with fullText
                        // "Hello!" replaces that text, while a null or blank fullText keeps
                        // "Hello".
                        val finalText = event.fullText?.takeIf { it.isNotBlank() } ?: last.text
                        next[next.lastIndex] = last.copy(text = finalText, isStreaming = false)
                        _chatItems.value = next
                    }
                    is ReplyEvent.Error -> {
                        val last = next.lastOrNull() as? ChatItem.Ai
                        // An error during streaming closes the open bubble. It keeps any partial
                        // text, or shows the error message if nothing arrived.
                        if (last != null && last.isStreaming) {
                            next[next.lastIndex] = last.copy(
                                text = last.text.ifBlank { event.message },
                                isStreaming = false
                            )
                        } else if (event.message.isNotBlank()) {
                            // Otherwise the error becomes a new AI item, but only when the message
                            // is non-blank.
                            next.add(ChatItem.Ai(text = event.message, isStreaming = false))
                        }
                        _chatItems.value = next
                        // sendError is set even when the message is blank.
                        _sendError.value = event.message
                    }
                }
            }
        }
    }

    fun sendMessage(text: String): Boolean {
        // The previous error is cleared first, so a stale message does not outlive a new attempt.
        _sendError.value = null
        val id = repository.contextId.value
        if (id.isNullOrBlank()) {
            // Without a context id, no user item is added and the caller gets false.
            _sendError.value = "连接未就绪，请稍后再试"
            return false
        }

        // The user item is shown before the repository call and stays in the list even if the send
        // returns false.
        val next = _chatItems.value.toMutableList().apply {
            add(ChatItem.User(text = text))
        }
        _chatItems.value = next
        return repository.sendMessage(text)
    }

    fun clearSendError() {
        _sendError.value = null
    }

    fun clearChat() {
        // Only the local list and error are reset; the context id and connection are unchanged.
        _chatItems.value = emptyList()
        _sendError.value = null
    }

    fun setContextId(id: String?) {
        // The existing chat items are not cleared when the context id changes.
        repository.setContextId(id)
    }

    override fun onCleared() {
        // The connection is closed when the ViewModel is destroyed.
        repository.disconnect()
    }
}
