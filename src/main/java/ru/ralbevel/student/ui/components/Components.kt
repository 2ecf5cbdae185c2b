/*
 * Shared Compose building blocks for the app's screens: the dark gradient header, full-screen
 * loading, error and empty states, cards, buttons, an icon badge, logos, a progress ring and a
 * network image. Colours come from the Vector palette or plain white, while text styles come from
 * MaterialTheme.typography. NetworkImage is the only part that does I/O: it fetches bytes with one
 * shared OkHttp client on the IO dispatcher and decodes them into a bitmap. The state boxes fill
 * all the space they are given, so screens place them below DarkHeader inside a Column.
 */
package ru.ralbevel.student.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.ralbevel.student.R
import ru.ralbevel.student.ui.theme.VectorBg
import ru.ralbevel.student.ui.theme.VectorInk
import ru.ralbevel.student.ui.theme.VectorInkSoft
import ru.ralbevel.student.ui.theme.VectorLine
import ru.ralbevel.student.ui.theme.VectorMuted
import ru.ralbevel.student.ui.theme.VectorRed

/**
 * The dark gradient header of the screens, drawn like HomeScreen's: rounded bottom corners, a red
 * glow at the top-right, status bar padding inside the gradient.
 */
@Composable
fun DarkHeader(
    title: String? = null,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    showLogo: Boolean = false,
    eyebrow: String? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    // Modifier order matters here. The clip comes first, so both the gradient and the glow are cut
    // to the rounded bottom. Because statusBarsPadding comes after the drawing modifiers, the
    // gradient reaches under the status bar while the content moves below it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(bottomStart = 30.dp, bottomEnd = 30.dp))
            .background(Brush.linearGradient(listOf(VectorInk, VectorInkSoft)))
            .drawBehind {
                // The brush and the circle share the same centre and radius, so the red fades to
                // transparent right at the circle's edge. On a 400px-wide header the centre is
                // (392, 0) and the radius is 240px. The half of the circle above the top edge
                // falls outside the box and is clipped.
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(VectorRed.copy(alpha = 0.32f), Color.Transparent),
                        center = Offset(size.width * 0.98f, 0f),
                        radius = size.width * 0.6f,
                    ),
                    radius = size.width * 0.6f,
                    center = Offset(size.width * 0.98f, 0f),
                )
            }
            .statusBarsPadding()
            .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 20.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The back button and its 12dp gap are left out entirely when onBack is null, so the
            // text starts at the padding edge.
            if (onBack != null) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f)),
                ) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = Color.White, modifier = Modifier.size(20.dp))
                }
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column all the width the back button and trailing content
            // leave free, which pushes trailing to the right end.
            Column(modifier = Modifier.weight(1f)) {
                if (showLogo) VectorLogo(onDark = true)
                // The 16dp gap appears only when the logo has text below it, so a logo shown on
                // its own adds no empty space.
                if (showLogo && (title != null || subtitle != null)) Spacer(Modifier.height(16.dp))
                if (eyebrow != null) {
                    Text(eyebrow.uppercase(), style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.45f), letterSpacing = 1.1.sp)
                }
                if (title != null) {
                    Text(title, style = MaterialTheme.typography.headlineSmall, color = Color.White)
                }
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.55f))
                }
            }
            // trailing runs in this Row's RowScope, so callers can use row modifiers such as
            // weight or align.
            trailing?.invoke(this)
        }
    }
}

/**
 * Centres a red spinner in all the space it gets, with an optional caption under it.
 */
@Composable
fun LoadingBox(text: String? = null) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = VectorRed)
        if (text != null) {
            Spacer(Modifier.height(14.dp))
            Text(text, style = MaterialTheme.typography.bodyMedium, color = VectorMuted, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Centres the message with a retry button. onRetry is the only way out of this state that the box
 * offers.
 */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Rounded.ErrorOutline, null, tint = VectorRed, modifier = Modifier.size(40.dp))
        Spacer(Modifier.height(12.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = VectorInk, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = onRetry,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = VectorRed, contentColor = Color.White),
        ) {
            Text("Повторить", style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * The icon is drawn through IconBadge as a 64dp white tile with a muted 32dp glyph.
 */
@Composable
fun EmptyBox(icon: ImageVector = Icons.Rounded.Inbox, title: String, subtitle: String? = null) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconBadge(icon, VectorMuted, Color.White, 64.dp)
        Spacer(Modifier.height(14.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = VectorInk, textAlign = TextAlign.Center)
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = VectorMuted, textAlign = TextAlign.Center)
        }
    }
}

/**
 * fillMaxWidth is applied after the caller's modifier, so every card spans its parent's width
 * whatever modifier is passed.
 */
@Composable
fun RoundedCard(modifier: Modifier = Modifier, color: Color = Color.White, content: @Composable () -> Unit) {
    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = color, content = content)
}

/**
 * A single client serves every NetworkImage, so all image loads share its connection pool.
 */
private val imageClient = OkHttpClient()

/** Shows the picture at [url]; nothing is drawn while it loads or when it cannot be loaded. */
@Composable
fun NetworkImage(
    url: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // produceState is keyed on url, so a new url restarts the load. The value is reassigned once
    // the new load finishes, and set to null at once when url is null.
    val bitmap by produceState<Bitmap?>(null, url) {
        // execute() blocks until the response arrives, so the call runs on the IO dispatcher and
        // not on the main thread.
        value = if (url == null) null else withContext(Dispatchers.IO) {
            // runCatching turns any exception from the request or the decoding into null, so a
            // failed load shows the empty box and does not crash.
            runCatching {
                // use closes the response after reading. The body is kept only for a successful
                // status, so an error page is never decoded. decodeByteArray returns null for
                // bytes it cannot decode.
                imageClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    response.body?.bytes()?.takeIf { response.isSuccessful }
                        ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }
    }
    // A local copy is needed because a delegated property cannot be smart-cast after the null
    // check.
    val loaded = bitmap
    if (loaded != null) {
        Image(loaded.asImageBitmap(), contentDescription, modifier, contentScale = contentScale)
    } else {
        // The empty Box still takes the caller's modifier, so the reserved size stays the same
        // while loading or after a failure.
        Box(modifier)
    }
}

/** A ring filled clockwise from the top by [progress] percent, with [content] in its centre. */
@Composable
fun ProgressRing(
    progress: Int,
    diameter: Dp,
    strokeWidth: Dp,
    color: Color,
    trackColor: Color = VectorLine,
    content: @Composable () -> Unit,
) {
    // Progress is used as given. 0 draws no arc, 100 a full ring, and 75 sweeps 270° clockwise
    // from twelve o'clock to nine.
    Box(modifier = Modifier.size(diameter), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The arc's bounds are inset by half the stroke on each side, so the stroke stays
            // inside the canvas. With a 100px diameter and a 10px stroke, the arc box runs from 5
            // to 95 (size 90), matching the track circle's radius of 45.
            val stroke = strokeWidth.toPx()
            drawCircle(trackColor, radius = (size.minDimension - stroke) / 2, style = Stroke(stroke))
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = progress / 100f * 360f,
                useCenter = false,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(stroke, cap = StrokeCap.Round),
            )
        }
        // content is composed after the Canvas, so it draws on top of the ring, centred by the
        // Box.
        content()
    }
}

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // While loading, the button is disabled so repeated taps do nothing. A 20dp spinner replaces
    // the label, and the fixed 50dp height keeps the button from changing size.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(50.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = VectorRed,
            contentColor = Color.White,
            disabledContainerColor = VectorRed.copy(alpha = 0.5f),
            disabledContentColor = Color.White,
        ),
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge)
        }
    }
}

@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Unlike PrimaryButton, this does not fill the width; its width comes from the caller's
    // modifier or from its text.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, VectorLine),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = VectorInk),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun IconBadge(icon: ImageVector, tint: Color, background: Color, size: Dp) {
    // Corner radius and glyph size scale with size. A 42dp badge gets 12.6dp corners and a 21dp
    // icon.
    Box(
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.3f)).background(background),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, tint = tint, modifier = Modifier.size(size / 2))
    }
}

@Composable
fun VectorMark(boxSize: Dp) {
    // Draws the mark in a square of boxSize; the image has no content description.
    Image(painterResource(R.drawable.logo_v_mark), null, Modifier.size(boxSize))
}

@Composable
fun VectorLogo(onDark: Boolean) {
    // The white logo is for dark backgrounds such as DarkHeader, the dark one for light
    // backgrounds. The height is fixed at 28dp.
    Image(
        painterResource(if (onDark) R.drawable.logo_horizontal_white else R.drawable.logo_horizontal_dark),
        null,
        Modifier.height(28.dp),
    )
}

@Composable
fun NavIcon(icon: ImageVector, onClick: () -> Unit) {
    // A white icon button with no content description.
    IconButton(onClick = onClick) {
        Icon(icon, null, tint = Color.White)
    }
}

@Composable
fun AppBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Fills all available space with the app's background colour behind content.
    Box(modifier.fillMaxSize().background(VectorBg)) { content() }
}
