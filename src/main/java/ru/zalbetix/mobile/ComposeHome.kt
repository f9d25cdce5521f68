/*
 * Holds reusable composable content lambdas that show fixed Russian text labels and two
 * icon-and-text bodies. Values with a RowScope receiver fit row-shaped slots such as a button's
 * content; receiverless ones fit plain composable slots.
 */
package ru.zalbetix.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Shows one bullet character as text, usable as a small marker inside a row.
 */
internal val badgeDot: @Composable RowScope.() -> Unit = {
    Text("•")
}

internal val hideConnectionLabel: @Composable RowScope.() -> Unit = {
    Text("Скрыть подключение")
}

/**
 * The icon has a null content description, so screen readers skip it and rely on the following
 * text; 10 dp start padding separates the text from the 22 dp icon.
 */
internal val newConnectionButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.mobile_connect),
        contentDescription = null,
        modifier = Modifier.size(22.dp)
    )
    Text(
        text = "Новое подключение",
        modifier = Modifier.padding(start = 10.dp)
    )
}

/**
 * Has no RowScope receiver, so it fits slots typed as a plain composable lambda.
 */
internal val deviceNumberLabel: @Composable () -> Unit = {
    Text("Номер устройства")
}

internal val passwordTitle: @Composable () -> Unit = {
    Text("Пароль ZalbeTix")
}

/**
 * Same layout and drawable as newConnectionButtonContent, but the icon is 20 dp instead of 22 dp.
 */
internal val connectButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        painter = painterResource(R.drawable.mobile_connect),
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Text(
        text = "Подключиться",
        modifier = Modifier.padding(start = 10.dp)
    )
}
