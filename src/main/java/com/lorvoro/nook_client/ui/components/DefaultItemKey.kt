/*
 * Key function that ignores its item and always returns null.
 */
package com.lorvoro.nook_client.ui.components

private val DefaultItemKey = { _: Any? -> null as Any? }
