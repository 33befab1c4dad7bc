/*
 * Holds composable lambdas as fields of a singleton object, so each is built once, when the object
 * is first used. Two of them are empty. One previews AgreementDialog in its shown state. The last
 * previews TitleContentDialog, whose body slot is filled by the shared titleBodyText lambda.
 */
package com.lorvoro.nook_client.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsAgreementDialogKt {

    internal val emptyContent = @Composable { }

    internal val blankContent = @Composable { }

    internal val agreementDialogPreview = @Composable {
        // Arguments bind by position, so the leading true and the five no-op lambdas follow
        // AgreementDialog's parameter order.
        AgreementDialog(
            true,
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Typed with a ColumnScope receiver so it fits the content slot of TitleContentDialog below.
     */
    internal val titleBodyText: @Composable ColumnScope.() -> Unit = {
        TitleContentDialogBodyText(text =  "这是一段说明正文，样式与协议弹窗默认正文一致。")
    }

    internal val titleContentDialogPreview = @Composable {
        TitleContentDialog(
            visible = true,
            onDismissRequest = {},
            title = "标题",
            confirmText = "确定",
            dismissText = "取消",
            onConfirm = {},
            onDismissClick = {},
            content = titleBodyText,
        )
    }

}
