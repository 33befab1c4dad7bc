package com.lorvoro.nook_client.chatbot.voice

/**
 * 音声入力オーバーレイの表示モード。
 */
enum class VoiceOverlayMode {
    /** 録音中 */
    Recording,
    /** キャンセルゾーン到達 */
    Cancelling,
    /** 認識中 */
    Recognizing,
    /** 編集モード */
    Editing,
}
