/*
 * Builds a license dialog showing a license summary, the device number, optional purchase prices
 * and a set of buttons. Every button press goes to the actions callback as a key string plus an
 * argument. The summary and prices are Compose state, so later calls to summary() and prices()
 * update the already built dialog without rebuilding it. The dialog is created once when the
 * object is constructed, and show() displays that same instance.
 */
package ru.zalbetix.mobile

import android.app.Dialog
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The active and purchase flags are fixed at construction. Purchase decides whether the price line
 * and the buy button exist at all, and active only picks that button's label.
 */
class ComposeLicense(
    activity: ComponentActivity,
    number: String,
    installation: String,
    initialSummary: String,
    private val active: Boolean,
    private val purchase: Boolean,
    private val actions: ComposeAction
) {
    private var summary by mutableStateOf(initialSummary)
    /**
     * Placeholder text stays until prices() is called, and is visible only when purchase is true.
     */
    private var prices by mutableStateOf("Получаем актуальные тарифы…")
    /**
     * The dialog is built eagerly as a property initializer. FEATURE_NO_TITLE must be requested
     * before setContentView, because Android rejects window features requested after content is
     * set.
     */
    val dialog = Dialog(activity).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(
            dialogView(activity, this) {
                // The close lambda closes this Dialog instance.
                MenuCard("Лицензия ZalbeTix", R.drawable.zalbetix, close = { dismiss() }) {
                    Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFFDAEDE1)) {
                        // Reading summary here makes this Text recompose whenever summary()
                        // assigns a new value.
                        Text(
                            summary,
                            color = ink,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.fillMaxWidth().padding(18.dp)
                        )
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Номер устройства", color = MaterialTheme.colorScheme.secondary)
                        Text(number, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    }
                    if (purchase) {
                        Text(prices, style = MaterialTheme.typography.bodyMedium)
                        // Whether active is true (renew label) or false (buy label), the button
                        // sends the same "purchase" key with an empty argument.
                        Button(
                            onClick = { actions("purchase", "") },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(if (active) "Продлить лицензию" else "Купить лицензию") }
                    }
                    // Each button has weight(1f), so the two buttons in a row split its width
                    // equally.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { actions("activation", "") }, modifier = Modifier.weight(1f)) { licenseCodeLabel() }
                        OutlinedButton(onClick = { actions("benefits", "") }, modifier = Modifier.weight(1f)) { numberAndReturnLabel() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { actions("terms", "") }, modifier = Modifier.weight(1f)) { conditionsLabel() }
                        TextButton(onClick = { actions("privacy", "") }, modifier = Modifier.weight(1f)) { dataAndProtectionLabel() }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Обновление приложения", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        IconButton(onClick = { actions("update", "") }) { checkUpdateIcon() }
                    }
                    HorizontalDivider()
                    Text("Код установки", style = MaterialTheme.typography.labelMedium)
                    Text(installation, style = MaterialTheme.typography.bodySmall)
                    // Copy is the only action that passes a non-empty argument, the installation
                    // code shown above it.
                    TextButton(onClick = { actions("copy", installation) }) { copyInstallCodeLabel() }
                }
            }
        )
    }
    /**
     * Assigning the state property triggers recomposition of the Text that reads it.
     */
    fun summary(value: String) { summary = value }
    fun prices(value: String) { prices = value }
    /**
     * Show always reuses the dialog built in the constructor, so state set earlier is still shown.
     */
    fun show(activity: ComponentActivity) = showComposeDialog(activity, dialog)
}
