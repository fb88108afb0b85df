/*
 * Shows a full-screen, always-dark screensaver in one of two forms. The first is a photo slideshow
 * with clock, weather, waste and rain panels laid over it. The second is a large clock with
 * weather, used whenever the mode is not "photos" or the photo list is empty. ScreensaverBody
 * picks the form and turns any touch into onTouch. Slideshow advances an index on a timer, decodes
 * the current file on the IO dispatcher and crossfades to it, then draws the panels on top.
 * dayTime turns epoch seconds into today, tomorrow or date text in the device time zone.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.WastePickup
import eu.dorretix.smarthome.data.Weather

import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun Screensaver(mode: String, photos: List<File>, seconds: Int, weather: Weather, waste: List<WastePickup> = emptyList(), onTouch: () -> Unit) {
    // Screensaver ist IMMER dunkel — unabhängig von Theme und systemweitem Dunkelmodus
    AlwaysDark { ScreensaverBody(mode, photos, seconds, weather, waste, onTouch) }
}

@Composable
private fun ScreensaverBody(mode: String, photos: List<File>, seconds: Int, weather: Weather, waste: List<WastePickup>, onTouch: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // einfache Tap-Erkennung: jeder Tap → weg
                awaitEachGesture {
                    // With requireUnconsumed = false, a press that a child has already consumed
                    // still counts, and onTouch fires on the press itself without waiting for
                    // release. awaitEachGesture then waits for all pointers to lift before the
                    // next press can fire again.
                    awaitFirstDown(requireUnconsumed = false)
                    onTouch()
                }
            },
    ) {
        // An empty list falls back to the clock even in photos mode, which also keeps Slideshow
        // from taking a modulo of zero.
        if (mode == "photos" && photos.isNotEmpty()) Slideshow(photos, seconds, weather, waste)
        else SaverClock(weather)
    }
}

@Composable
private fun Slideshow(photos: List<File>, seconds: Int, weather: Weather, waste: List<WastePickup>) {
    // Keyed on photos, so a new list restarts the show at its first picture.
    var index by remember(photos) { mutableIntStateOf(0) }
    // The loop restarts when photos or seconds change, so a new interval always counts from a
    // fresh delay.
    LaunchedEffect(photos, seconds) {
        while (true) {
            // The interval has a floor of 3 seconds: seconds = 0 or a negative value waits 3000
            // ms, while seconds = 10 waits 10000 ms.
            delay(seconds.coerceAtLeast(3) * 1000L)
            // Wraps around: with 4 photos, index 3 advances to 0.
            index = (index + 1) % photos.size
        }
    }
    // The extra modulo keeps the read within bounds even if index and the list size ever disagree.
    val file = photos[index % photos.size]
    // Foto abseits vom Composition-Thread dekodieren, mit Crossfade
    val bitmap by produceState<ImageBitmap?>(null, file) {
        // produceState keeps its value across key changes, so the previous bitmap stays on screen
        // until the new file is decoded. The value is null only before the first decode, or if
        // loadSlideshowBitmap yields null.
        value = withContext(Dispatchers.IO) { loadSlideshowBitmap(file) }
    }
    // The fade lasts 1200 ms, which fits inside the minimum 3 s interval, so one fade ends before
    // the next begins.
    Crossfade(targetState = bitmap, animationSpec = tween(1200), label = "diashow") { bmp ->
        if (bmp != null) {
            Image(bmp, null, Modifier.fillMaxSize().background(Color.Black), contentScale = ContentScale.Fit)
        } else {
            Box(Modifier.fillMaxSize().background(Color.Black))
        }
    }
    // Drawn after the Crossfade, so the panels lie above the photo inside a 40 dp margin.
    Box(Modifier.fillMaxSize().padding(40.dp)) {
        // Links: Müll auf dem Frame (oben) und Regenvorhersage darunter
        Column(Modifier.align(Alignment.TopStart), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.Start) {
            WasteSaverPanel(waste)
            RainPanel(weather)
        }
        // rechts oben: Uhr + Wetter
        ClockPanel(weather, Modifier.align(Alignment.TopEnd))
    }
}

/**
 * Shared by the clock panel and the rain panel so both have the same corner radius.
 */
private val panelShape = RoundedCornerShape(20.dp)

@Composable
private fun ClockPanel(weather: Weather, modifier: Modifier) {
    // The blinking colon and the minutes only change as often as rememberNow delivers a new time.
    val now = rememberNow()
    // Panel passt sich dem Inhalt an: die Breite folgt dem breitesten Inhalt (inkl. Trennlinie)
    Column(
        modifier
            .width(IntrinsicSize.Max)
            .clip(panelShape)
            .background(Color.Black.copy(alpha = 0.4f))
            .padding(horizontal = 24.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Pattern "H" has no leading zero, so 9:05 shows as "9" and "05".
            Text(now.format(DateTimeFormatter.ofPattern("H")), color = Color.White, fontSize = 120.sp, fontFamily = geometos, lineHeight = 120.sp)
            // The colon is white on even seconds and transparent on odd ones; it keeps its space,
            // so the hour and minute digits do not shift.
            Text(":", color = if (now.second % 2 == 0) Color.White else Color.Transparent, fontSize = 80.sp, fontFamily = geometos, modifier = Modifier.padding(horizontal = 6.dp))
            Text(now.format(DateTimeFormatter.ofPattern("mm")), color = Color.White, fontSize = 120.sp, fontFamily = geometos, lineHeight = 120.sp)
        }
        // Day and month names follow the default locale.
        Text(now.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM")), color = Color.White, fontSize = 32.sp, maxLines = 1)
        // The divider, the weather row and the fetch-time line appear only when temp is present;
        // humidity and wind each add a cell only when non-null.
        weather.temp?.let { t ->
            Spacer(Modifier.height(12.dp))
            // dezente Trennlinie ueber der Wetterzeile
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF252525)))
            Spacer(Modifier.height(10.dp))
            // fillMaxWidth together with the weighted Spacer pushes the value cells to the right
            // edge of the panel width set by IntrinsicSize.Max.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ImIcon(weatherIcon(weather.condition), Color.White, 50.dp)
                    Text(conditionText(weather.condition), color = Color.White, fontSize = 15.sp)
                }
                Spacer(Modifier.weight(1f))
                // String.format uses the default locale, so 21.46 becomes "21,5" under a German
                // locale.
                WeatherCell("thermo", "%.1f".format(t), "°C")
                weather.humidity?.let { WeatherCell("drop", it.toString(), "%") }
                weather.wind?.let { WeatherCell("wind", "%.1f".format(it), "km/h") }
            }
            // Stand-Zeile: wie alt ist dieser Wert?
            weather.fetchedAt?.let { at ->
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0xFF252525)))
                Text(stringResource(R.string.weather_from, dayTime(at)), color = Color.White.copy(alpha = 0.75f), fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            }
        }
    }
}

@Composable
private fun WeatherCell(icon: String, value: String, unit: String) {
    // The fixed 100 dp width keeps the cells aligned whether a value is "5" or "100.0".
    Column(Modifier.width(100.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        ImIcon(icon, Color.White, 36.dp)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(" $unit", color = Color.White, fontSize = 14.sp)
        }
    }
}

// Regenvorhersage. Gelb über 1 mm, Orange über 2 mm, Rot über 5 mm.
@Composable
private fun RainPanel(weather: Weather) {
    // The rain panel is a fixed 350 dp wide with a darker backing (alpha 0.7) than the clock
    // panel, so it stays legible over bright photos.
    Column(
        Modifier
            .width(350.dp)
            .clip(panelShape)
            .background(Color.Black.copy(alpha = 0.7f))
            .padding(16.dp),
    ) {
        Text(stringResource(R.string.rain_forecast), color = Color.White, fontSize = 24.sp)
        weather.rainFetchedAt?.let { Text(stringResource(R.string.weather_from, dayTime(it)), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp) }
        Spacer(Modifier.height(8.dp))
        // An empty forecast shows the rain_none text instead of any rows.
        if (weather.rainHours.isEmpty()) {
            Text(stringResource(R.string.rain_none), color = Color.White, fontSize = 18.sp)
        } else {
            // The checks run from the highest threshold down, and each is strictly greater-than.
            // For example, 1.0 mm is white, 2.0 mm is yellow, 5.0 mm is orange and 5.1 mm is red.
            weather.rainHours.forEach { (time, mm) ->
                val color = when {
                    mm > 5.0 -> Color(0xFFFF3030) // rot
                    mm > 2.0 -> Color(0xFFFF8000) // orange
                    mm > 1.0 -> Color(0xFFFFFF00) // helles Gelb
                    else -> Color.White
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // Each row reads as the time, an en dash, then the amount in bold, all in the
                    // same threshold color.
                    Text("${dayTime(time)}  –  ", color = color, fontSize = 18.sp)
                    Text("%.1f mm".format(mm), color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

// Zeitpunkt als Klartext: „Heute 14:00", „Morgen 14:00", sonst „DD.MM. 14:00"
@Composable
private fun dayTime(epochSecond: Long): String {
    val z = Instant.ofEpochSecond(epochSecond).atZone(ZoneId.systemDefault())
    // The count compares calendar dates, not 24-hour spans, so 00:30 tomorrow seen at 23:30 today
    // counts as 1. Past times give negative values and, like two or more days ahead, fall through
    // to the date form.
    val days = ChronoUnit.DAYS.between(LocalDate.now(), z.toLocalDate())
    val time = z.format(DateTimeFormatter.ofPattern("HH:mm"))
    // This is composable only because stringResource needs a composition, so it can only be called
    // from composable code.
    return when (days) {
        0L -> "${stringResource(R.string.today)} $time"
        1L -> "${stringResource(R.string.tomorrow)} $time"
        else -> "${z.format(DateTimeFormatter.ofPattern("dd.MM."))} $time"
    }
}

@Composable
private fun SaverClock(weather: Weather) {
    val now = rememberNow()
    Row(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 72.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Pattern "HH" is zero-padded here, unlike the "H" hour in ClockPanel: 9:05 shows as
            // "09:05".
            Text(now.format(DateTimeFormatter.ofPattern("HH:mm")), color = ImColors.goldLight.copy(0.85f), fontSize = 150.sp, fontFamily = geometos)
            // FormatStyle.FULL gives the locale's long date, including the weekday.
            Text(now.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)), color = ImColors.muted, fontSize = 30.sp)
        }
        // Without a temperature, only the time and date are shown.
        if (weather.temp != null) {
            Spacer(Modifier.width(40.dp))
            // Wetterbereich: übersichtliche Spalte, Werte einfach untereinander
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    ImIcon(weatherIcon(weather.condition), ImColors.goldLight.copy(0.85f), 120.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(conditionText(weather.condition), color = ImColors.muted, fontSize = 20.sp)
                }
                Spacer(Modifier.width(36.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SaverValue("thermo", "%.1f °C".format(weather.temp))
                    weather.humidity?.let { SaverValue("drop", "$it %") }
                    weather.wind?.let { SaverValue("wind", "%.1f km/h".format(it)) }
                    // The sunrise/sunset row needs sunrise; if sunset is missing, a dash stands in
                    // for it.
                    if (weather.sunrise != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Size 20 makes these two values smaller than the default 28 used for
                            // the rows above.
                            SaverValue("sunrise", weather.sunrise, 20)
                            Spacer(Modifier.width(22.dp))
                            SaverValue("sunset", weather.sunset ?: "–", 20)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SaverValue(icon: String, value: String, size: Int = 28) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon is 6 dp larger than the text size in sp: 28 gives 34 dp, and 20 gives 26 dp.
        ImIcon(icon, ImColors.muted, (size + 6).dp)
        Spacer(Modifier.width(12.dp))
        Text(value, color = Color.White.copy(0.85f), fontSize = size.sp)
    }
}
