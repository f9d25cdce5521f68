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
import android.view.View
import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import org.json.JSONArray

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

/*
 * Renders the home screen as a Compose view that an activity embeds through `view`, and routes
 * every user choice to `actions` as a command name plus a string argument. The host pushes data in
 * through `update`, which parses the saved-device JSON into one immutable `HomeState`, and through
 * `phase`, which feeds the orbit animation. The connect form's number and password are kept apart
 * from `HomeState`, so `update` never clears what the user is typing. `showConnection` and
 * `editPassword` open that form, and `editPassword` also moves focus to the password field.
 */
internal class ComposeHome(
    activity: ComponentActivity,
    private val actions: ComposeAction,
    private val version: String,
    private val initialNumber: String,
    private val initialPassword: String,
    private val deviceIcon: Int,
) {
    /**
     * Snapshot-backed text for the connect form; the host writes it through `setConnection` and
     * `editPassword`, and the text fields write it on every keystroke.
     */
    private var number by mutableStateOf(initialNumber)
    private var password by mutableStateOf(initialPassword)
    /**
     * Used only in the narrow layout: when devices exist, the connect form shows only while this
     * is true.
     */
    private var form by mutableStateOf(false)
    /**
     * A counter, not a flag: each `editPassword` call bumps it, so the `LaunchedEffect` in
     * `Connection` restarts and takes focus again. Zero means no focus request has been made yet.
     */
    private var passwordFocus by mutableIntStateOf(0)
    private var state by mutableStateOf(HomeState())
    /**
     * Kept as a state object and handed to `OrbitHomeHub` as is, so reading the phase happens
     * there and not in `Home`.
     */
    private val orbitPhase = mutableFloatStateOf(0f)
    /**
     * Starts at -1, so a first value in [0, 1/540) gives frame 0 and still gets stored.
     */
    private var orbitFrame = -1
    val view: View = ComposeView(activity).apply {
        setContent {
            MaterialTheme(colorScheme = deskScheme) {
                CompositionLocalProvider(LocalContentColor provides deskScheme.onSurface) { Home() }
            }
        }
    }

    fun setConnection(number: String, password: String) {
        this.number = number
        this.password = password
    }

    fun showConnection() {
        form = true
    }

    /**
     * Opens the form with the given number. In the narrow layout, setting `form` composes
     * `Connection`, whose effect then sees a positive counter.
     */
    fun editPassword(number: String) {
        this.number = number
        form = true
        passwordFocus += 1
    }

    // Updates the orbit state only when the 540-step frame index changes.
    fun phase(value: Float) {
        // For example, 0.5 and 0.5009 both give frame 270 (270.486 truncates), so the second call
        // writes nothing and causes no recomposition.
        val frame = (value * 540f).toInt()
        if (frame != orbitFrame) {
            orbitFrame = frame
            orbitPhase.floatValue = value
        }
    }

    fun update(
        number: String,
        status: String,
        shareStatus: String,
        viewer: String,
        sharing: Boolean,
        ready: Boolean,
        update: Boolean,
        devices: String,
    ) {
        // org.json throws `JSONException` here if `devices` is not a JSON array. Entries that are
        // not objects are skipped, and a missing "number" or "name" reads as "".
        val array = JSONArray(devices)
        val saved = buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(SavedDevice(number = item.optString("number"), name = item.optString("name")))
            }
        }
        // The whole state is replaced in one write, so `Home` recomposes once per update and sees
        // a consistent snapshot.
        state = HomeState(number, status, shareStatus, viewer, sharing, ready, update, saved)
    }

    @Composable
    private fun Home() {
        // Read once so that every child in this composition works from the same `HomeState`.
        val current = state
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // At 650dp or wider, the hub and the device list sit side by side, and the connect
            // form is always shown in the right column without regard to `form`.
            val landscape = maxWidth >= 650.dp
            // Scrolls, so that the connect form and the saved PCs below the hub stay in reach on a
            // short screen, with a status line shown or with the keyboard up.
            Column(
                Modifier.fillMaxWidth().widthIn(max = 1000.dp).verticalScroll(rememberScrollState())
                    .padding(if (landscape) 28.dp else 18.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.zalbetix), "ZalbeTix", Modifier.size(44.dp))
                    Column(
                        Modifier.weight(1f).padding(start = 12.dp),
                    ) {
                        Text("ZalbeTix", fontSize = 25.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
                        Text("Версия $version", color = Color(0xFFC2D8CE), style = MaterialTheme.typography.labelSmall)
                    }
                    // When an update is flagged, a dot badge appears and the content description
                    // says so.
                    IconButton(onClick = { actions("license", "") }) { BadgedBox(badge = { if (current.update) { Badge { badgeDot() } } }) { Icon(painterResource(R.drawable.mobile_info), if (current.update) "Лицензия и подписка. Доступно обновление" else "Лицензия и подписка", tint = lilac) } }
                }
                if (landscape) {
                    Row(horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            OrbitHomeHub(current.number, current.sharing, current.ready, deviceIcon, orbitPhase, actions)
                            ShareState(current)
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                            Devices(current.devices)
                            Connection(number, password, { number = it }, { password = it }, current.ready)
                        }
                    }
                } else {
                    OrbitHomeHub(current.number, current.sharing, current.ready, deviceIcon, orbitPhase, actions)
                    ShareState(current)
                    Devices(current.devices)
                    if (current.devices.isNotEmpty()) {
                        if (form) TextButton(onClick = { form = false }) { hideConnectionLabel() }
                        else Button(onClick = { form = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp), shape = RoundedCornerShape(18.dp)) { newConnectionButtonContent() }
                    }
                    // With no saved devices the form always shows, because there is no button to
                    // open it.
                    if (form || current.devices.isEmpty()) Connection(number, password, { number = it }, { password = it }, current.ready)
                }
            }
        }
    }

    @Composable
    private fun ShareState(current: HomeState) {
        // A viewer line takes priority: `shareStatus` is shown only when `viewer` is empty, but
        // `status` is shown on its own in either case.
        if (current.viewer.isNotEmpty()) {
            Surface(shape = RoundedCornerShape(18.dp), color = Color(0xD923433F), border = BorderStroke(1.dp, lilac.copy(0.4f))) { Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) { Icon(painterResource(R.drawable.mobile_monitor), null, tint = lilac); Text(current.viewer, Modifier.padding(start = 12.dp), color = mint) } }
        } else if (current.shareStatus.isNotEmpty()) {
            Text(current.shareStatus, color = Color(0xFFD0E4D9), style = MaterialTheme.typography.bodyMedium)
        }
        if (current.status.isNotEmpty()) Text(current.status, color = mint, style = MaterialTheme.typography.bodyMedium)
    }

    @Composable
    private fun Devices(devices: List<SavedDevice>) {
        // Returns early so that the heading is not drawn for an empty list.
        if (devices.isEmpty()) return
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Ваши устройства", color = mint, style = MaterialTheme.typography.titleMedium)
            // Keyed by number so that rows keep their identity when the list changes. Tapping the
            // row sends "saved", and the settings button sends "saved-menu". An empty name falls
            // back to a label built from the number, and the number then is not repeated
            // underneath.
            for (device in devices) key(device.number) { Surface(shape = RoundedCornerShape(18.dp), color = Color(0xDF1D383C), border = BorderStroke(1.dp, lilac.copy(0.22f))) { Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) { Row(Modifier.weight(1f).clickable { actions("saved", device.number) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(painterResource(R.drawable.mobile_monitor), null, tint = mint); Column(Modifier.padding(start = 12.dp)) { Text(device.name.ifEmpty { "ПК ${device.number}" }, fontWeight = FontWeight.Medium); if (device.name.isNotEmpty()) Text(device.number, color = mint, style = MaterialTheme.typography.bodySmall) } }; IconButton(onClick = { actions("saved-menu", device.number) }) { Icon(painterResource(R.drawable.mobile_settings), "Действия с ${device.name.ifEmpty { device.number }}", tint = lilac) } } } }
        }
    }

    @Composable
    private fun Connection(number: String, password: String, setNumber: (String) -> Unit, setPassword: (String) -> Unit, ready: Boolean) {
        val requester = remember { FocusRequester() }
        val keyboard = LocalSoftwareKeyboardController.current
        // Only a positive counter acts. Because the form is composed only when needed in the
        // narrow layout, the effect may first run after `editPassword` has already raised the
        // counter, and it still focuses.
        LaunchedEffect(passwordFocus) {
            if (passwordFocus > 0) {
                requester.requestFocus()
                keyboard?.show()
            }
        }
        Surface(shape = RoundedCornerShape(24.dp), color = Color(0xE51C373B), border = BorderStroke(1.dp, lilac.copy(0.24f))) {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Подключиться к ПК", style = MaterialTheme.typography.titleLarge)
                // Keeps digits only and truncates to four, so "12a345" becomes "1234". The cleaned
                // value is both stored and reported to the host as "number".
                OutlinedTextField(number, { value -> val clean = value.filter { it in '0'..'9' }.take(4); setNumber(clean); actions("number", clean) }, Modifier.fillMaxWidth(), label = deviceNumberLabel, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true)
                // Every raw change is reported to the host as "password" as well as stored
                // locally.
                OutlinedTextField(password, { setPassword(it); actions("password", it) }, Modifier.fillMaxWidth().focusRequester(requester), label = passwordTitle, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                // The connect command carries no argument, so the host must rely on the "number"
                // and "password" values it was already sent. The button enables only when `ready`
                // is true, there are exactly four digits, and the password is not empty.
                Button(onClick = { actions("connect", "") }, enabled = ready && number.length == 4 && password.isNotEmpty(), modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp)) { connectButtonContent() }
            }
        }
    }
}

/*
 * Defines a dark Material 3 colour scheme built from four named colours, and a tonal button that
 * stacks an icon above a one-line label. The button keeps no state of its own. The enabled flag
 * goes straight to the button. The selected flag switches both the container colour and the icon
 * tint, so the caller owns the selection state and must recompose with the new flag to change the
 * look.
 */
val mint = Color(0xFF9EEFD0)
val lilac = Color(0xFFA9A3F0)
val ink = Color(0xFF153E35)
val Night = Color(0xFF10272C)

/**
 * mint and lilac fill the accent roles here and are also used directly as icon tints in
 * QuickAction, so changing them restyles the scheme and the buttons together.
 */
val deskScheme = darkColorScheme(
    primary = mint,
    onPrimary = ink,
    primaryContainer = Color(0xFF234D40),
    onPrimaryContainer = Color(0xFFD7F2E6),
    secondary = lilac,
    secondaryContainer = Color(0xFF343B65),
    onSecondaryContainer = Color(0xFFE5E8FF),
    tertiary = lilac,
    onTertiary = Color(0xFF25294C),
    tertiaryContainer = Color(0xFF343B65),
    onTertiaryContainer = Color(0xFFE5E8FF),
    background = Night,
    surface = Color(0xFF1B353A),
    onSurface = Color(0xFFEAF7F0),
    onSurfaceVariant = Color(0xFFC2D3CC),
    surfaceTint = mint,
    error = Color(0xFFFFC875),
    onError = Color(0xFF392706),
    errorContainer = Color(0xFF503B18),
    onErrorContainer = Color(0xFFFFF3D1),
    outline = Color(0xFF51726A),
    surfaceContainer = Color(0xFF203D40),
)

@Composable
fun QuickAction(
    icon: Int,
    label: String,
    description: String,
    enabled: Boolean,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // heightIn sets only a minimum, so the button may grow past 82 dp but never shrinks below it.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 82.dp),
        enabled = enabled,
        shape = RoundedCornerShape(20.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (selected) Color(0xFF405142) else Color(0xFF273E45),
        ),
        contentPadding = PaddingValues(8.dp)
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = description,
                modifier = Modifier.size(25.dp),
                tint = if (selected) mint else lilac
            )
            // maxLines = 1 keeps each label to one line, so long titles cannot push buttons
            // taller.
            Text(label, fontSize = 12.sp, maxLines = 1)
        }
    }
}
