/*
 * Builds a dialog's content as a Compose card with a title, icon, optional message and a list of
 * items, each drawn as either a toggle row or a full-width button. The single entry point replaces
 * the dialog's content view, and the card's close callback, like every button press, dismisses
 * that same dialog.
 */
package ru.zalbetix.mobile

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.jvm.JvmStatic

/**
 * Compose-меню для диалога: заголовок, необязательное сообщение и пункты
 * в виде кнопок или переключателей.
 */
object ComposeMenus {
    @JvmStatic
    fun install(activity: ComponentActivity, dialog: Dialog, title: String, icon: Int, message: String, items: List<ComposeMenuItem>) {
        // The whole menu is composed once into one view and set as the dialog content, so calling
        // this again replaces the earlier menu.
        dialog.setContentView(dialogView(activity, dialog) { MenuCard(title, icon, { dialog.dismiss() }) {
            // An empty message adds no text line, so the items follow the title directly.
            if (message.isNotEmpty()) {
                Text(message, style = MaterialTheme.typography.bodyMedium)
            }
            items.forEach { item ->
                key(item.title) {
                    if (item.toggle) {
                        // The switch starts from item.checked at first composition, and later
                        // flips live only in this state, not in the item.
                        val checked = remember { mutableStateOf(item.checked) }

                        Surface(shape = RoundedCornerShape(18.dp), color = Color(0xFFCDE7DB), border = BorderStroke(1.dp, Color(0xFFA6CBB9))) { Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.title, fontWeight = FontWeight.Medium)
                                Text(item.detail, style = MaterialTheme.typography.bodySmall)
                            }
                            // Toggling keeps the dialog open and reports each new value to change,
                            // if one is set.
                            Switch(
                                checked = checked.value,
                                onCheckedChange = {
                                    checked.value = it
                                    item.change?.accept(it)
                                },
                                enabled = item.enabled,
                            )
                        }
                        }
                    } else {
                        FilledTonalButton(
                            onClick = { dialog.dismiss(); item.action.run() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = item.enabled,
                            shape = RoundedCornerShape(18.dp),
                            contentPadding = PaddingValues(14.dp),
                        ) {
                            // Only buttons show an icon, and it has no content description.
                            Icon(painterResource(item.icon), null, Modifier.size(25.dp))
                            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                                Text(item.title, fontWeight = FontWeight.Medium)
                                // Unlike toggle rows, which always show their detail text, buttons
                                // drop an empty detail line.
                                if (item.detail.isNotEmpty()) {
                                    Text(item.detail, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
        })
            }
}
