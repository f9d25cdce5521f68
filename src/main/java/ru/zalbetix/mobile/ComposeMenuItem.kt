/*
 * Holds display data for one menu entry, its click action and an optional checked-change callback.
 */
package ru.zalbetix.mobile

import java.util.function.Consumer

class ComposeMenuItem(
    val icon: Int,
    val title: String,
    val detail: String,
    val enabled: Boolean,
    val toggle: Boolean,
    val checked: Boolean,
    val action: Runnable,
    val change: Consumer<Boolean>?
)
