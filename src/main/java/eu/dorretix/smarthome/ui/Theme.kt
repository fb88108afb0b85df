package eu.dorretix.smarthome.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import eu.dorretix.smarthome.R

/** The colours of one theme. [ink] is the foreground base for subtle fills, [shade] the darkening base. */
data class Palette(
    val dark: Boolean,
    val background: Color,
    val backgroundDark: Color,
    val panel: Color,
    val tile: Color,
    val border: Color,
    val gold: Color,
    val goldLight: Color,
    val text: Color,
    val muted: Color,
    val softRed: Color,
    val orange: Color,
    val scrim: Color,
    val ink: Color,
    val shade: Color,
)

/** The themes the gateway's settings can name. */
object Palettes {
    /** Default: dark with gold accents. */
    val dark = Palette(
        dark = true,
        background = Color(0xFF141414),
        backgroundDark = Color(0xFF0A0A0A),
        panel = Color(0xF01E1E1E),
        tile = Color(0xFF242424),
        border = Color(0xFF3A3A3A),
        gold = Color(0xFFC9A44C),
        goldLight = Color(0xFFE8CB80),
        text = Color(0xFFF2F2F2),
        muted = Color(0xFF9A9A9A),
        softRed = Color(0xFFEF6F6F),
        orange = Color(0xFFFF9800),
        scrim = Color(0xD9000000),
        ink = Color.White,
        shade = Color.Black,
    )

    /** Light variant; gold is darker so text in it stays readable on white. */
    val light = Palette(
        dark = false,
        background = Color(0xFFF4F1EA),
        backgroundDark = Color(0xFF141414),
        panel = Color(0xF5FFFFFF),
        tile = Color(0xFFEBE6DA),
        border = Color(0xFFD2C9B5),
        gold = Color(0xFFB08A2E),
        goldLight = Color(0xFF8A6817),
        text = Color(0xFF1E1E1E),
        muted = Color(0xFF6B6B6B),
        softRed = Color(0xFFC62828),
        orange = Color(0xFFE65100),
        scrim = Color(0xB3000000),
        ink = Color.Black,
        shade = Color.Black,
    )

    /** The palette of a theme id; "" and unknown ids give the default. */
    fun byId(id: String): Palette = if (id == "light") light else dark
}

private val LocalPalette = staticCompositionLocalOf { Palettes.dark }

/** App theme: palette for [ImColors], Material colours from it, and everything scaled by [uiScale] %. */
@Composable
fun ImTheme(palette: Palette, uiScale: Int, content: @Composable () -> Unit) {
    val base = LocalDensity.current
    // sp goes through density as well, so scaling density scales text by the same factor
    val scaled = Density(base.density * uiScale / 100f, base.fontScale)
    val scheme = if (palette.dark) {
        darkColorScheme(
            primary = palette.gold, onPrimary = palette.backgroundDark, background = palette.background,
            onBackground = palette.text, surface = palette.panel, onSurface = palette.text, error = palette.softRed,
        )
    } else {
        lightColorScheme(
            primary = palette.gold, onPrimary = palette.backgroundDark, background = palette.background,
            onBackground = palette.text, surface = palette.panel, onSurface = palette.text, error = palette.softRed,
        )
    }
    CompositionLocalProvider(LocalPalette provides palette, LocalDensity provides scaled) {
        MaterialTheme(colorScheme = scheme) {
            CompositionLocalProvider(LocalContentColor provides palette.text, content = content)
        }
    }
}

/** Dark palette whatever the theme (the screensaver). */
@Composable
fun AlwaysDark(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalPalette provides Palettes.dark,
        LocalContentColor provides Palettes.dark.text,
        content = content,
    )
}

/** The current palette's colours. */
object ImColors {
    val gold: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.gold
    val goldLight: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.goldLight
    val muted: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.muted
    val text: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.text
    val softRed: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.softRed
    val scrim: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.scrim
    val border: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.border
    val tile: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.tile
    val backgroundDark: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.backgroundDark
    val orange: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.orange
    val panel: Color @Composable @ReadOnlyComposable get() = LocalPalette.current.panel

    /** Foreground tint for subtle fills. */
    @Composable
    @ReadOnlyComposable
    fun ink(alpha: Float): Color = LocalPalette.current.ink.copy(alpha = alpha)

    /** Darkening overlay. */
    @Composable
    @ReadOnlyComposable
    fun shade(alpha: Float): Color = LocalPalette.current.shade.copy(alpha = alpha)
}

/** Paints the palette's app background. */
fun Modifier.appBackground(): Modifier = composed { background(LocalPalette.current.background) }

/** Shape of the screen, taken from the configuration before anything is drawn. */
object ScreenShape {
    /** Taller than wide. */
    var portrait by mutableStateOf(false)
        private set

    /** Reads the configuration's current size. */
    fun update(c: Configuration) {
        portrait = c.screenHeightDp > c.screenWidthDp
    }
}

/** Display font of the clocks. */
val geometos = FontFamily(Font(R.font.geometos))
