/*
 * Defines a dark Material 3 colour scheme built from four named colours, and a tonal button that
 * stacks an icon above a one-line label. The button keeps no state of its own. The enabled flag
 * goes straight to the button. The selected flag switches both the container colour and the icon
 * tint, so the caller owns the selection state and must recompose with the new flag to change the
 * look.
 */
package ru.zalbetix.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Mint = Color(0xFF9EEFD0)
val Lilac = Color(0xFFA9A3F0)
val Ink = Color(0xFF153E35)
val Night = Color(0xFF10272C)

/**
 * Mint and Lilac fill the accent roles here and are also used directly as icon tints in
 * QuickAction, so changing them restyles the scheme and the buttons together.
 */
val DeskScheme = darkColorScheme(
    primary = Mint,
    onPrimary = Ink,
    primaryContainer = Color(0xFF234D40),
    onPrimaryContainer = Color(0xFFD7F2E6),
    secondary = Lilac,
    secondaryContainer = Color(0xFF343B65),
    onSecondaryContainer = Color(0xFFE5E8FF),
    tertiary = Lilac,
    onTertiary = Color(0xFF25294C),
    tertiaryContainer = Color(0xFF343B65),
    onTertiaryContainer = Color(0xFFE5E8FF),
    background = Night,
    surface = Color(0xFF1B353A),
    onSurface = Color(0xFFEAF7F0),
    onSurfaceVariant = Color(0xFFC2D3CC),
    surfaceTint = Mint,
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
                tint = if (selected) Mint else Lilac
            )
            // maxLines = 1 keeps each label to one line, so long titles cannot push buttons
            // taller.
            Text(label, fontSize = 12.sp, maxLines = 1)
        }
    }
}
