/*
 * Shows a home hub with the device number in an identity card and four buttons: screen sharing,
 * files, recordings and Turbo. The buttons sit either in a two-by-two grid or around an animated
 * orbit drawing. OrbitHomeHub picks the layout, composes OrbitIdentity and four OrbitAction
 * buttons, and sends each click to actions as a key string with an empty second argument. The
 * ready flag enables every button. The sharing flag drives the identity border, the share button's
 * selected state, its icon in the orbit layout and its accessibility description. Animation comes
 * only from phase, which is read inside the Canvas draw block.
 */
package ru.zalbetix.mobile

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * phase is taken as a State rather than a Float so its value is read only while drawing. A phase
 * of 1 is one full turn, because it is scaled to 360 degrees for the rotation and to 2π radians
 * for the markers. For example, 0.25 gives a 90 degree rotation and a marker angle of π/2.
 */
@Composable
fun OrbitHomeHub(
    number: String,
    sharing: Boolean,
    ready: Boolean,
    deviceIcon: Int,
    phase: State<Float>,
    actions: ComposeAction
) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        val density = LocalDensity.current
        // Large font scale or a narrow screen falls back to a plain grid instead of the orbit
        val compact = density.fontScale > 1.30f || maxWidth < 300.dp
        // The orbit square is capped at 356dp. A 320dp-wide slot gives a 320dp square, and a 400dp
        // slot still gives 356dp.
        val orbitSize = minOf(maxWidth, 356.dp)
        if (compact) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                OrbitIdentity(
                    number = number,
                    sharing = sharing,
                    icon = deviceIcon,
                    modifier = Modifier.fillMaxWidth(),
                    round = false
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // In the grid the share button keeps the monitor icon even while sharing. Only
                    // the orbit layout swaps it for the disconnect icon.
                    OrbitAction(R.drawable.mobile_monitor, "Экран", shareDescription(sharing), ready, sharing, mint, Modifier.weight(1f)) { actions("share", "") }
                    OrbitAction(R.drawable.mobile_folder, "Файлы", "Полученные файлы", ready, false, lilac, Modifier.weight(1f)) { actions("files", "") }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OrbitAction(R.drawable.mobile_record, "Записи", "Записи экрана", ready, false, mint, Modifier.weight(1f)) { actions("recordings", "") }
                    OrbitAction(R.drawable.mobile_turbo, "Turbo", "Видео и экспериментальный Turbo", ready, false, lilac, Modifier.weight(1f)) { actions("video", "") }
                }
            }
        } else {
            // The brush is remembered so it is built once, not on every recomposition. Mint is
            // repeated at both ends so the sweep has no visible seam where the gradient wraps.
            val rainbow = remember {
                Brush.sweepGradient(
                    colors = listOf(mint.copy(.50f), lilac.copy(.40f), mint.copy(.50f))
                )
            }
            // This is a shared base modifier. Each orbit button appends its own align, and
            // modifier chains are immutable, so reusing it is fine.
            val action = Modifier.width(76.dp).heightIn(min = 72.dp)
            Box(Modifier.size(orbitSize), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    // The orbit radius is 36% of the shorter side. A 356px square gives about
                    // 128px.
                    val orbit = size.minDimension * .360f
                    val baseAngle = phase.value * TWO_PI
                    // The water ellipse is 82% of the width and 25% of the height, with its top
                    // 15% of the height below center. At 356px that is about 292 by 89, with the
                    // top at y ≈ 231.
                    val waterW = size.width * .82f
                    val waterH = size.height * .25f
                    val waterY = center.y + size.height * .15f
                    // Three concentric ovals are drawn. Each one is inset by 9dp per index on both
                    // sides and shifted down by 20% of that inset, and its height shrinks by 40%
                    // of the inset. The outer oval has the thicker 2dp stroke, and only the middle
                    // one is lilac.
                    for (index in 0..2) {
                        val layer = index * 9.dp.toPx()
                        drawOval(
                            color = if (index == 1) lilac.copy(.20f) else mint.copy(.16f),
                            topLeft = Offset(center.x - waterW / 2f + layer, waterY + layer * .20f),
                            size = Size(waterW - layer * 2f, waterH - layer * .40f),
                            style = Stroke(if (index == 0) 2.dp.toPx() else 1.dp.toPx())
                        )
                    }
                    // Two faint lines, one for each sign of side, join a point at half the orbit
                    // radius beside the center to the water ellipse's vertical middle at 40% of
                    // its width.
                    for (side in arrayOf(-1f, 1f)) {
                        drawLine(
                            color = mint.copy(.12f),
                            start = Offset(center.x + side * orbit * .50f, center.y),
                            end = Offset(center.x + side * waterW * .40f, waterY + waterH * .50f),
                            strokeWidth = 1.dp.toPx()
                        )
                    }
                    // This is a soft halo ring 10dp outside the orbit and 12dp thick. It stays
                    // outside the rotate block, so it does not spin.
                    drawCircle(
                        color = mint.copy(.09f),
                        radius = orbit + 10.dp.toPx(),
                        style = Stroke(12.dp.toPx())
                    )
                    // Everything in this block turns around the canvas center by phase × 360
                    // degrees, so the gradient ring and the arc spin together.
                    rotate(phase.value * 360f) {
                        drawCircle(rainbow, radius = orbit, style = Stroke(1.dp.toPx()))
                        // The arc lies 7dp outside the orbit. Its bounding box is a square of side
                        // 2 × (orbit + 7dp) centered on the canvas, and it covers 115 degrees
                        // starting at 205.
                        drawArc(
                            color = lilac.copy(.17f),
                            startAngle = 205f,
                            sweepAngle = 115f,
                            useCenter = false,
                            topLeft = Offset(center.x - orbit - 7.dp.toPx(), center.y - orbit - 7.dp.toPx()),
                            size = Size((orbit + 7.dp.toPx()) * 2f, (orbit + 7.dp.toPx()) * 2f),
                            style = Stroke(2.dp.toPx())
                        )
                    }
                    // Two markers move directly on the orbit, half a turn apart. Index 1 adds π,
                    // so the lilac marker is always opposite the mint one. Because y grows
                    // downward, phase 0.25 puts the mint marker straight below center.
                    for (index in 0..1) {
                        val angle = baseAngle + index * PI.toFloat()
                        val position = center + Offset(cos(angle) * orbit, sin(angle) * orbit)
                        val color = if (index == 0) mint else lilac
                        // Three stacked circles of 9, 5 and 2.5dp with rising opacity give each
                        // marker a glow.
                        drawCircle(color.copy(.10f), radius = 9.dp.toPx(), center = position)
                        drawCircle(color.copy(.20f), radius = 5.dp.toPx(), center = position)
                        drawCircle(color, radius = 2.5.dp.toPx(), center = position)
                    }
                }
                // The circular identity takes 43% of the orbit square. At 356dp that is about
                // 153dp, which fits inside the 36% orbit radius.
                OrbitIdentity(
                    number = number,
                    sharing = sharing,
                    icon = deviceIcon,
                    modifier = Modifier.size(orbitSize * .43f),
                    round = true
                )
                // The four buttons are aligned to the top, end, bottom and start edges of the
                // orbit square. While sharing, this button shows the disconnect icon.
                OrbitAction(
                    icon = if (sharing) R.drawable.mobile_disconnect else R.drawable.mobile_monitor,
                    label = "Экран",
                    description = shareDescription(sharing),
                    enabled = ready,
                    selected = sharing,
                    accent = mint,
                    modifier = action.align(Alignment.TopCenter)
                ) { actions("share", "") }
                OrbitAction(
                    icon = R.drawable.mobile_folder,
                    label = "Файлы",
                    description = "Полученные файлы",
                    enabled = ready,
                    selected = false,
                    accent = lilac,
                    modifier = action.align(Alignment.CenterEnd)
                ) { actions("files", "") }
                OrbitAction(
                    icon = R.drawable.mobile_record,
                    label = "Записи",
                    description = "Записи экрана",
                    enabled = ready,
                    selected = false,
                    accent = mint,
                    modifier = action.align(Alignment.BottomCenter)
                ) { actions("recordings", "") }
                OrbitAction(
                    icon = R.drawable.mobile_turbo,
                    label = "Turbo",
                    description = "Видео и экспериментальный Turbo",
                    enabled = ready,
                    selected = false,
                    accent = lilac,
                    modifier = action.align(Alignment.CenterStart)
                ) { actions("video", "") }
            }
        }
    }
}

/**
 * The identity card has a round variant for the orbit and a rectangular variant for the grid. The
 * round one uses a smaller number font and less padding. The border is solid mint while sharing
 * and faded lilac otherwise.
 */
@Composable
private fun OrbitIdentity(
    number: String,
    sharing: Boolean,
    icon: Int,
    modifier: Modifier,
    round: Boolean
) {
    Surface(
        modifier = modifier,
        shape = if (round) CircleShape else RoundedCornerShape(24.dp),
        color = Color(0xF0244941),
        border = BorderStroke(1.dp, if (sharing) mint else lilac.copy(alpha = .65f))
    ) {
        Column(
            Modifier
                .background(Brush.linearGradient(listOf(mint.copy(.07f), lilac.copy(.06f))))
                .padding(if (round) 8.dp else 20.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon has no content description, so accessibility services skip it.
            Icon(
                painterResource(icon), null, Modifier.size(26.dp), mint
            )
            Spacer(Modifier.height(4.dp))
            Text(
                number,
                color = Color(0xFFE9FFF2),
                fontSize = if (round) 33.sp else 36.sp,
                lineHeight = 42.sp,
                fontWeight = FontWeight.Medium
            )
            Text(
                "Моё устройство", color = Color(0xFFC6DECF), fontSize = 11.sp, lineHeight = 14.sp
            )
            // Only the rectangular card spells out the access status. The round card shows it only
            // through its border color.
            if (!round) {
                Text(
                    if (sharing) "Доступ открыт" else "Доступ закрыт",
                    color = if (sharing) mint else lilac,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * A tonal button with an icon above a label. The border is stronger when selected. The container
 * color is chosen in order: selected first, then lilac accent, then any other accent.
 */
@Composable
private fun OrbitAction(
    icon: Int,
    label: String,
    description: String,
    enabled: Boolean,
    selected: Boolean,
    accent: Color,
    modifier: Modifier,
    onClick: () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .heightIn(min = 72.dp)
            .semantics {
                // The state description is attached only when the label equals the screen label
                // exactly. Renaming that label silently removes the announced open or closed
                // state.
                if (label == "Экран") {
                    stateDescription = if (selected) "Доступ открыт" else "Доступ закрыт"
                }
            },
        shape = RoundedCornerShape(20.dp),
        border = BorderStroke(1.dp, accent.copy(if (selected) .80f else .30f)),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(8.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (selected) Color(0xFF315E4A) else if (accent == lilac) Color(0xEB30394A) else Color(0xEB21473D),
            contentColor = Color(0xFFE6F7ED)
        )
    ) {
        Column(
            Modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The accent tint drops to 40% opacity while the button is disabled. The description
            // given here is what accessibility reads for the button.
            Icon(
                painterResource(icon),
                contentDescription = description,
                modifier = Modifier.size(25.dp),
                tint = accent.copy(alpha = if (enabled) 1f else .40f)
            )
            Text(label, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * Both layouts use this text as the share button's content description, so it switches with the
 * sharing state.
 */
private fun shareDescription(sharing: Boolean): String =
    if (sharing) "Закрыть доступ к экрану" else "Показать экран устройства"

/**
 * This is 2π as a Float, used to turn the phase fraction into radians for the marker angle.
 */
private const val TWO_PI = 6.28318530718f
