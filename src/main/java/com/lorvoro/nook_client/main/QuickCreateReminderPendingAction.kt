/*
 * Lists the pending steps for quick reminder creation, with None meaning none.
 */
package com.lorvoro.nook_client.main

enum class QuickCreateReminderPendingAction {
    None,
    SwitchReminderTab,
    OpenReminderPicker
}
