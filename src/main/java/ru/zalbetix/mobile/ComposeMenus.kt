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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.jvm.JvmStatic
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import android.view.View
import android.view.WindowManager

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

/*
 * Builds a dialog's content as a Compose card with a title, icon, optional message and a list of
 * items, each drawn as either a toggle row or a full-width button. The single entry point replaces
 * the dialog's content view, and the card's close callback, like every button press, dismisses
 * that same dialog.
 */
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

/*
 * Supplies the shared look and plumbing for Compose-based dialogs. dialogView builds the view that
 * goes into a Dialog, and MenuScheme themes that view. showComposeDialog then shows the dialog and
 * sizes its window, and MenuCard gives each dialog body a common titled, scrollable card frame.
 * dialogView is used to make the dialog's content, and showComposeDialog is called once that
 * content is in place.
 */
/**
 * Light color scheme applied to every dialog body through dialogView, so MenuCard's surface and
 * text colors come from here rather than from the activity theme.
 */
internal val MenuScheme = lightColorScheme(
    primary = Color(0xFF236D55),
    primaryContainer = Color(0xFFD4EEE3),
    onPrimaryContainer = ink,
    secondary = Color(0xFF42623A),
    secondaryContainer = Color(0xFFE2F0C9),
    onSecondaryContainer = Color(0xFF294522),
    tertiary = Color(0xFF42623A),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE2F0C9),
    onTertiaryContainer = Color(0xFF294522),
    surface = Color(0xFFD9EEE2),
    onSurface = ink,
    onSurfaceVariant = Color(0xFF4B615A),
    surfaceTint = Color(0xFF82D8B4),
    error = Color(0xFF9A5200),
    onError = Color.White,
    errorContainer = Color(0xFFFFF0D0),
    onErrorContainer = Color(0xFF4A3100),
    outline = Color(0xFFA9CABB),
    surfaceContainer = Color(0xFFD6E8E0),
)

internal fun dialogView(activity: ComponentActivity, dialog: Dialog, body: @Composable () -> Unit): View {
    // A ComposeView inside a Dialog window is not under the activity's view tree, so it cannot
    // find the lifecycle, ViewModel store or saved-state owners by itself. Setting all three to
    // the activity lets composition start and follow the activity's lifecycle.
    return ComposeView(activity).apply {
        setViewTreeLifecycleOwner(activity)
        setViewTreeViewModelStoreOwner(activity)
        setViewTreeSavedStateRegistryOwner(activity)
        setContent { MaterialTheme(colorScheme = MenuScheme) { body() } }
    }
}

// Shows the dialog on a transparent window, at most 460dp wide and keeping a 28dp margin.
internal fun showComposeDialog(activity: ComponentActivity, dialog: Dialog) {
    // A fully transparent window background lets MenuCard's rounded corners and shadow show
    // instead of the default dialog frame.
    dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    dialog.show()
    val width = activity.resources.displayMetrics.widthPixels
    // Convert dp to pixels with the display density.
    val margin = (28 * activity.resources.displayMetrics.density).toInt()
    // For example, at density 3 on a 1080px-wide screen, 460dp is 1380px and 1080 − 84 = 996px, so
    // the window is 996px wide. The height follows the content, which MenuCard caps.
    dialog.window?.setLayout(
        minOf((460 * activity.resources.displayMetrics.density).toInt(), width - margin),
        WindowManager.LayoutParams.WRAP_CONTENT,
    )
}

/**
 * Lays out a title row with an icon, title and close button, then the caller's body, all in one
 * card.
 */
@Composable
internal fun MenuCard(title: String, icon: Int, close: () -> Unit, body: @Composable ColumnScope.() -> Unit) {
    Surface(shape = RoundedCornerShape(28.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, lilac.copy(alpha=.55f)), tonalElevation = 0.dp, shadowElevation = 10.dp) {
        // heightIn comes before verticalScroll, so the visible area stops at 650dp and taller
        // bodies scroll. Padding comes after it, so the padding scrolls along with the content.
        Column(Modifier.fillMaxWidth().heightIn(max = 650.dp).background(Brush.linearGradient(listOf(Color(0xFFF0F8E8), Color(0xFFE0F2E6), Color(0xFFEAEAF8)))).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The title's weight(1f) takes the leftover width, which pushes the close button to
            // the far end. Tapping that button only calls close.
            Row(verticalAlignment = Alignment.CenterVertically) { Icon(painterResource(icon), null, Modifier.background(Color(0xFFD5E9BA), RoundedCornerShape(13.dp)).padding(9.dp).size(25.dp), tint = Color(0xFF36562C)); Text(title, Modifier.weight(1f).padding(start = 12.dp), fontSize = 20.sp, fontWeight = FontWeight.SemiBold); IconButton(onClick = close) { closeIcon() } }
            body()
        }
    }
}
