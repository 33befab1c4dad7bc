/*
 * Plain enum with exactly two cases and no properties or methods.
 */
package com.lorvoro.nook_client.ui.components

/** 选项行描述文案的两种场景 */
enum class ProfilePickerSubtitleVariant {
    PickerColumn,

    RegionSheet
}
