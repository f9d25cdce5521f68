/*
 * Defines composable lambdas of two kinds. Icon-only values carry a content description because no
 * visible text names them. Text-only labels take a RowScope receiver so they can be passed
 * directly as row content.
 */
package ru.zalbetix.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

/**
 * The content description is the only accessible name here, since the icon shows no text.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.mobile_cancel),
        contentDescription = "Закрыть"
    )
}

/**
 * A plain text label with no styling of its own, so the caller's slot decides its appearance.
 */
internal val licenseCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Код лицензии")
}

internal val numberAndReturnLabel: @Composable RowScope.() -> Unit = {
    Text("Номер и возврат")
}

internal val conditionsLabel: @Composable RowScope.() -> Unit = {
    Text("Условия")
}

internal val dataAndProtectionLabel: @Composable RowScope.() -> Unit = {
    Text("Данные и защита")
}

/**
 * Uses a different drawable from closeIcon; the description names the action for accessibility.
 */
internal val checkUpdateIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.mobile_update_check),
        contentDescription = "Проверить обновление"
    )
}

internal val copyInstallCodeLabel: @Composable RowScope.() -> Unit = {
    Text("Скопировать код установки")
}

internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text("Готово")
}
