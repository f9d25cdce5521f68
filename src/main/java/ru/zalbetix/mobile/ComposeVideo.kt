/*
 * Builds a no-title dialog whose Compose content is driven by a JSON snapshot string read from the
 * supplier. The JSON is held in remembered state. Each switch sends its key and "true" or "false"
 * to the action callback. It then parses the snapshot again, so what the screen shows always
 * follows the supplier, not the tap.
 */
package ru.zalbetix.mobile

import android.app.Dialog
import android.os.Build
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import java.util.function.Supplier
import org.json.JSONObject

/**
 * Video settings dialog: hardware H.264 decoding and the experimental Turbo mode.
 * Each toggle reports the change through [ComposeAction] and re-reads the snapshot.
 */
object ComposeVideo {

    @JvmStatic
    fun show(activity: ComponentActivity, snapshot: Supplier<String>, actions: ComposeAction) {
        // requestWindowFeature must run before setContentView, because Android rejects window
        // feature requests once content is set.
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView(activity, dialog) {
            // remember keeps the parsed object across recompositions, and assigning a new object
            // to state.value triggers a redraw. A snapshot that is not valid JSON makes the
            // JSONObject constructor throw here.
            val state = remember { mutableStateOf(JSONObject(snapshot.get())) }
            MenuCard("Видео и Turbo", R.drawable.mobile_settings, { dialog.dismiss() }) {
                Text(
                    state.value.optString("explanation"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Аппаратное видео H.264", fontWeight = FontWeight.Medium)
                        Text(
                            "Аппаратный декодер с возвратом к обычному изображению при недоступности.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The checked value comes from the snapshot re-read after the action. If the
                    // action leaves "hardware" false, the switch returns to off. A missing key
                    // reads as false through optBoolean.
                    Switch(
                        checked = state.value.optBoolean("hardware"),
                        onCheckedChange = { checked ->
                            actions.invoke("hardware", checked.toString())
                            state.value = JSONObject(snapshot.get())
                        },
                        modifier = Modifier.semantics {
                            // The screen-reader label repeats the row title, because the switch
                            // has no text of its own.
                            contentDescription = "Аппаратное видео H.264"
                        },
                        enabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q,
                    )
                }
                HorizontalDivider()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Turbo · экспериментальный", fontWeight = FontWeight.Medium)
                        Text(
                            "Сглаживание движения использует ресурсы принимающего устройства. При касании — приоритет быстрого отклика.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // This switch is enabled only while the snapshot's "allowed" flag is true,
                    // whereas the hardware switch depends on Android 10 (API 29) or later. Each
                    // toggle re-reads "allowed", so it can change while the dialog is open.
                    Switch(
                        checked = state.value.optBoolean("turbo"),
                        onCheckedChange = { checked ->
                            actions.invoke("turbo", checked.toString())
                            state.value = JSONObject(snapshot.get())
                        },
                        modifier = Modifier.semantics {
                            contentDescription = "Turbo · экспериментальный"
                        },
                        enabled = state.value.optBoolean("allowed"),
                    )
                }
                Text(
                    "Включение применяется при следующем подключении. Отключение сглаживания действует сразу. Результат зависит от сети и устройства.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The button and the card's close callback both only dismiss the dialog. Every
                // change was already sent when its switch was toggled.
                Button(onClick = { dialog.dismiss() }, modifier = Modifier.fillMaxWidth()) {
                    doneLabel()
                }
            }
        })
        // The dialog is fully built before this helper is called.
        showComposeDialog(activity, dialog)
    }
}
