/*
 * Draws the app's shared Compose widgets: icons, panels, a busy indicator, and tiles, chips and
 * tabs for devices, scenes and filters. Every icon in these widgets goes through ImIcon. A name
 * from the built-in list becomes a polygon or star chosen by its list position through iconShape.
 * Any other name is first looked up through CustomIconLoader, which fetches and caches images from
 * the gateway once configure has been called. EntityTile keeps nothing of its own and reports taps
 * to its caller as plain command strings.
 */
package eu.dorretix.smarthome.ui

import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.Entity
import java.io.IOException
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Built-in icon names; each gets its own placeholder shape by its position in this list.
private val ICONS = listOf(
    "alert", "shield", "home", "check", "close", "plus", "search", "wifi", "chevron-right", "arrow-left",
    "grid", "thermo", "drop", "wind", "sunrise", "sunset",
    "sun", "moon", "cloud", "cloud-sun", "rain", "snow", "storm", "fog",
    "light", "switch", "dimmer", "blind", "thermostat", "contact", "valve", "water", "smoke", "sensor", "socket",
    "door", "window", "lock", "camera", "fan", "scene", "play", "power", "bed", "sofa",
)

// Inner radius of the star shapes that follow the plain polygons.
private val STAR = floatArrayOf(0.45f, 0.7f, 0.25f, 0.6f, 0.35f, 0.8f, 0.55f)

/**
 * One solid shape in [tint] per built-in icon name. Other names show the gateway's own image
 * when it has one ([CustomIconLoader]), else a dot.
 */
@Composable
fun ImIcon(name: String, tint: Color, size: Dp) {
    // indexOf gives -1 for names outside ICONS, and that negative index is what sends a name to
    // the gateway and, failing that, to the dot.
    val index = ICONS.indexOf(name)
    // The state restarts from null whenever name changes, so a reused composable never keeps the
    // previous name's bitmap; built-in names leave it null and never reach the network.
    val custom by produceState<ImageBitmap?>(null, name) {
        if (index < 0) value = CustomIconLoader.load(name)
    }
    val image = custom
    if (image != null) {
        Image(image, contentDescription = null, modifier = Modifier.size(size))
    } else {
        Canvas(Modifier.size(size)) {
            // The dot's radius is a quarter of the smaller side, so it spans half the icon; it
            // also shows while a custom image is still loading or when the gateway has none.
            if (index < 0) drawCircle(tint, this.size.minDimension / 4) else iconShape(index, tint)
        }
    }
}

// Polygons with 3 to 8 corners first, then stars of the same counts with other depths.
private fun DrawScope.iconShape(index: Int, tint: Color) {
    // n cycles through 3..8 and k counts how many times the list has wrapped past six; index 7
    // ("wifi") gives n = 4, k = 1, a four-point star with inner radius STAR[0] = 0.45 of r.
    val n = 3 + index % 6
    val k = index / 6
    val r = size.minDimension / 2
    // With k = 0 the inner points sit at r·cos(π/n), exactly on the midpoints of the regular
    // n-gon's edges, so the 2n-point path draws a plain polygon: index 0 gives n = 3, inner 0.5, a
    // triangle. The 45 names reach k = 7 and STAR[6]; the modulo only matters past 48 names, where
    // shapes repeat (index 48 draws like index 6).
    val inner = if (k == 0) cos(PI / n).toFloat() else STAR[(k - 1) % STAR.size]
    val path = Path()
    for (i in 0 until 2 * n) {
        // Points are π/n apart starting at −π/2, so the first, outer point lies straight above the
        // centre (screen y grows downward), and even i alternate with odd inner points.
        val a = PI * i / n - PI / 2
        val d = if (i % 2 == 0) r else r * inner
        val x = center.x + d * cos(a).toFloat()
        val y = center.y + d * sin(a).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, tint)
}

/** Icons the gateway defines itself, fetched once per name as icons/NAME.png. */
object CustomIconLoader {
    /**
     * A null base URL turns every load into an immediate null that is not cached.
     */
    private var baseUrl: String? = null
    private var token: String? = null
    /**
     * Holds a decoded image or null per name, so a name the gateway lacks is asked for only once
     * per configure.
     */
    private val cache = HashMap<String, ImageBitmap?>()
    /**
     * Held across the whole fetch, so loads run one at a time and a second request for the same
     * name waits and then hits the cache instead of fetching again.
     */
    private val lock = Mutex()

    /** Gateway to ask; a new one starts with an empty cache. */
    fun configure(baseUrl: String?, token: String?) {
        this.baseUrl = baseUrl
        this.token = token
        // Images and remembered misses from the previous gateway must not answer for the new one.
        cache.clear()
    }

    /** The gateway's image for [name], or null; misses are cached as well. */
    suspend fun load(name: String): ImageBitmap? {
        val base = baseUrl ?: return null
        lock.withLock {
            // containsKey rather than a null check, because a stored null means the name was
            // already asked for and has no image.
            if (cache.containsKey(name)) return cache[name]
            // Only IOException becomes a miss; any other exception from Api leaves the cache
            // untouched and propagates to the caller.
            val bytes = try {
                Api(base, token).bytes("icons/$name.png")
            } catch (e: IOException) {
                null
            }
            // decodeByteArray returns null for bytes it cannot decode, which is then cached like a
            // failed fetch.
            val image = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
            cache[name] = image
            return image
        }
    }
}

/** Framed surface of the start and dialog screens. */
@Composable
fun Panel(modifier: Modifier = Modifier, pad: Dp = 24.dp, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the fill follows the rounded corners, and padding comes last
    // so content sits inside the border.
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier.clip(shape).background(ImColors.panel).border(1.dp, ImColors.border, shape).padding(pad),
        content = content,
    )
}

/** Busy indicator: three dots lit in turn, in the content colour. */
@Composable
fun SpinnerDots() {
    // phase rises linearly from 0 to 3 every 900 ms, so toInt() stays at 0, 1 and 2 for about 300
    // ms each and lights one dot at a time.
    val phase by rememberInfiniteTransition(label = "dots").animateFloat(
        initialValue = 0f,
        targetValue = 3f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "phase",
    )
    val color = LocalContentColor.current
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(3) { i ->
            Box(Modifier.size(8.dp).alpha(if (phase.toInt() == i) 1f else 0.35f).background(color, CircleShape))
        }
    }
}

/** Small label for devices that are reached through a cloud service. */
@Composable
fun CloudBadge() {
    Text(
        stringResource(R.string.cloud),
        Modifier.border(1.dp, ImColors.muted, RoundedCornerShape(6.dp)).padding(horizontal = 6.dp, vertical = 1.dp),
        color = ImColors.muted,
        fontSize = 11.sp,
    )
}

/** Height of an [EntityTile]. */
val TILE_HEIGHT: Dp = 96.dp

// Types whose level can be stepped with − / +.
private val STEP_TYPES = setOf("dimmer", "thermostat", "blind")

/**
 * Tile of one device: name, room, state or value, icon. A tap sends "toggle" through [onCommand];
 * dimmers, thermostats and blinds get − / + that send "set" with the new level through [onCommandValue].
 */
@Composable
fun EntityTile(
    e: Entity,
    room: String,
    onCommandValue: ((String, String) -> Unit)? = null,
    onCommand: (String) -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // Only "on" and "open" count as active; any other state, including unknown ones, gets the idle
    // look.
    val active = e.state == "on" || e.state == "open"
    // Alarm takes precedence over active, so a tile in alarm shows red even while it is on.
    val accent = if (e.alarm) ImColors.softRed else if (active) ImColors.gold else ImColors.border
    Row(
        Modifier
            .fillMaxWidth()
            .height(TILE_HEIGHT)
            .clip(shape)
            .background(if (active) ImColors.gold.copy(alpha = 0.14f) else ImColors.tile)
            .border(1.dp, accent, shape)
            .clickable { onCommand("toggle") }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ImIcon(e.icon, if (e.alarm) ImColors.softRed else if (active) ImColors.goldLight else ImColors.muted, 30.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    e.name, Modifier.weight(1f, fill = false), color = ImColors.text, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (e.cloud) {
                    Spacer(Modifier.width(6.dp))
                    CloudBadge()
                }
            }
            Text(room, color = ImColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A present value replaces the state text, and trim drops the trailing space when the
            // unit is blank: "21.5" with unit "°C" reads "21.5 °C".
            Text(
                e.value?.let { "$it ${e.unit}".trim() } ?: stateText(e.state),
                color = if (e.alarm) ImColors.softRed else ImColors.goldLight, fontSize = 14.sp, maxLines = 1,
            )
        }
        // The step buttons appear only when the caller supplies onCommandValue, so the same tile
        // can be shown with toggling alone.
        if (onCommandValue != null && e.type in STEP_TYPES) {
            // Thermostats step by 0.5, dimmers and blinds by 10.
            val step = if (e.type == "thermostat") 0.5 else 10.0
            // A missing or non-numeric value counts as 0, so + on such a dimmer sends "10".
            val now = e.value?.toDoubleOrNull() ?: 0.0
            StepButton("−") { onCommandValue("set", stepValue(e.type, now - step)) }
            Spacer(Modifier.width(6.dp))
            StepButton("+") { onCommandValue("set", stepValue(e.type, now + step)) }
        }
    }
}

// Thermostats keep one decimal; levels are whole percent.
private fun stepValue(type: String, v: Double): String =
    if (type == "thermostat") String.format(Locale.ROOT, "%.1f", v) else v.coerceIn(0.0, 100.0).toInt().toString()

/**
 * Maps the four known states to localized text; any other state string is shown as it comes.
 */
@Composable
private fun stateText(state: String): String = when (state) {
    "on" -> stringResource(R.string.state_on)
    "off" -> stringResource(R.string.state_off)
    "open" -> stringResource(R.string.state_open)
    "closed" -> stringResource(R.string.state_closed)
    else -> state
}

/**
 * The button's own clickable takes the tap, so pressing − or + does not also send the tile's
 * toggle.
 */
@Composable
private fun StepButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(34.dp).clip(CircleShape).background(ImColors.ink(0.1f)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = ImColors.goldLight, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
}

/** Tile of a scene; [compact] is the small one-line form. */
@Composable
fun SceneTile(title: String, icon: String, compact: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Built once so both layouts share the same frame, click handling and padding; compact only
    // shrinks the padding from 16 to 10 dp.
    val modifier = Modifier
        .fillMaxWidth()
        .clip(shape)
        .background(ImColors.tile)
        .border(1.dp, ImColors.border, shape)
        .clickable(onClick = onClick)
        .padding(if (compact) 10.dp else 16.dp)
    if (compact) {
        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            ImIcon(icon, ImColors.goldLight, 22.dp)
            Spacer(Modifier.width(10.dp))
            Text(title, color = ImColors.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            ImIcon(icon, ImColors.goldLight, 36.dp)
            Spacer(Modifier.height(8.dp))
            Text(title, color = ImColors.text, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Filter chip of the device page (not material3's); [small] for the room row. */
@Composable
fun FilterChip(label: String, icon: String?, selected: Boolean, small: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    Row(
        Modifier
            .clip(shape)
            .background(if (selected) ImColors.gold.copy(alpha = 0.18f) else ImColors.tile)
            .border(1.dp, if (selected) ImColors.gold else ImColors.border, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (small) 12.dp else 16.dp, vertical = if (small) 6.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon drops both the icon and its spacer, so a text-only chip has no leading gap.
        if (icon != null) {
            ImIcon(icon, if (selected) ImColors.goldLight else ImColors.muted, if (small) 14.dp else 18.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label, color = if (selected) ImColors.goldLight else ImColors.text, fontSize = if (small) 13.sp else 15.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1,
        )
    }
}

/** Level tab: its label with a gold bar under the selected one. */
@Composable
fun ZoneTab(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label, color = if (selected) ImColors.goldLight else ImColors.muted, fontSize = 16.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, maxLines = 1,
        )
        Spacer(Modifier.height(4.dp))
        // The bar is always laid out and only made transparent when unselected, so every tab keeps
        // the same height and the labels line up.
        Box(
            Modifier.width(24.dp).height(3.dp)
                .background(if (selected) ImColors.gold else Color.Transparent, RoundedCornerShape(2.dp)),
        )
    }
}
