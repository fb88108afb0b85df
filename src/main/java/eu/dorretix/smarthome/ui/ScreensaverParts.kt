/*
 * Screensaver building blocks: a clock value that ticks each second, weather helpers, a photo
 * decoder and a waste-pickup panel. weatherIcon and conditionText both run the gateway's free-text
 * condition through one shared grouping. Because of that, an icon and its label always come from
 * the same group, and adding a group means touching all three functions. loadSlideshowBitmap
 * decodes a file in two passes, first reading only the size and then decoding it downsampled.
 * WasteSaverPanel filters, sorts and caps the pickups before drawing anything.
 */
package eu.dorretix.smarthome.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.WastePickup

import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.delay

/** The current local time, recomposing every second (the clock's colon blinks by the second). */
@Composable
fun rememberNow(): LocalDateTime {
    // The producer coroutine lives only while rememberNow is in composition, so leaving
    // composition cancels the endless loop.
    val now by produceState(LocalDateTime.now()) {
        // The delay aligns to the wall-clock second. For example, at 350 ms past a second the wait
        // is 650 ms.
        while (true) {
            // Wait for the next full second so the display does not lag behind.
            delay(1000L - System.currentTimeMillis() % 1000L)
            value = LocalDateTime.now()
        }
    }
    return now
}

// Groups the gateway's condition words; null = unknown.
private fun conditionKind(condition: String?): String? {
    // Plain substring tests, checked in order. "Thunder showers" gives storm because storm is
    // tested before rain, "Partly cloudy" gives partly because partly comes before cloud, and
    // "Sunny" gives clear through "sun".
    val c = condition?.lowercase() ?: return null
    return when {
        "storm" in c || "thunder" in c -> "storm"
        "snow" in c || "sleet" in c -> "snow"
        "rain" in c || "drizzle" in c || "shower" in c -> "rain"
        "fog" in c || "mist" in c -> "fog"
        "partly" in c -> "partly"
        "cloud" in c || "overcast" in c -> "cloudy"
        "clear" in c || "sun" in c -> "clear"
        else -> null
    }
}

/** ImIcon name for a weather condition ("cloud" when unknown). */
fun weatherIcon(condition: String?): String = when (conditionKind(condition)) {
    "clear" -> "sun"
    "partly" -> "cloud-sun"
    "rain" -> "rain"
    "snow" -> "snow"
    "fog" -> "fog"
    "storm" -> "storm"
    else -> "cloud"
}

/** Localised text of a weather condition; an unknown condition is shown as given. */
@Composable
fun conditionText(condition: String?): String = when (conditionKind(condition)) {
    "clear" -> stringResource(R.string.weather_clear)
    "partly" -> stringResource(R.string.weather_partly)
    "cloudy" -> stringResource(R.string.weather_cloudy)
    "rain" -> stringResource(R.string.weather_rain)
    "snow" -> stringResource(R.string.weather_snow)
    "fog" -> stringResource(R.string.weather_fog)
    "storm" -> stringResource(R.string.weather_storm)
    else -> condition.orEmpty()
}

/** Decodes a photo downsampled to about 1920 px on its long side (memory); null when it fails. */
fun loadSlideshowBitmap(file: File): ImageBitmap? {
    // The first pass decodes only the size, filling outWidth and outHeight without allocating
    // pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    val long = maxOf(bounds.outWidth, bounds.outHeight)
    // An unreadable file leaves both sizes non-positive, so it returns null without a second
    // decode.
    if (long <= 0) return null
    var sample = 1
    // Doubles the sample while the halved result still reaches 1920, so the long side stays at
    // least 1920. A 5000 px photo gets sample 2 and about 2500 px; a 1500 px photo keeps sample 1.
    while (long / (sample * 2) >= 1920) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // A null from decodeFile and any thrown exception or error both end as null.
    return runCatching { BitmapFactory.decodeFile(file.path, opts)?.asImageBitmap() }.getOrNull()
}

/** The next waste pickups on the photo frame; nothing when there are none. */
@Composable
fun ColumnScope.WasteSaverPanel(waste: List<WastePickup>) {
    // Read once per composition, so every row is compared against the same day.
    val today = LocalDate.now()
    // Past dates drop out; unreadable dates stay, listed last.
    val next = waste.map { it to runCatching { LocalDate.parse(it.date) }.getOrNull() }
        .filter { (_, d) -> d == null || !d.isBefore(today) }
        .sortedBy { (_, d) -> d ?: LocalDate.MAX }
        .take(5)
    // Returns before the Column, so no panel frame is drawn for an empty list.
    if (next.isEmpty()) return
    Column(
        Modifier.width(350.dp).clip(RoundedCornerShape(20.dp)).background(Color.Black.copy(alpha = 0.7f)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.waste_title), color = Color.White, fontSize = 24.sp)
        // Sorting is stable, so unreadable dates keep their input order after the dated pickups.
        next.forEach { (p, d) ->
            val day = when (d?.let { ChronoUnit.DAYS.between(today, it) }) {
                // Only an unreadable date gets here; its raw text is shown as it came.
                null -> p.date
                0L -> stringResource(R.string.today)
                1L -> stringResource(R.string.tomorrow)
                else -> d.format(DateTimeFormatter.ofPattern("dd.MM."))
            }
            // A colour string that parseColor rejects falls back to gray instead of failing the
            // panel.
            val dot = runCatching { Color(android.graphics.Color.parseColor(p.color)) }.getOrDefault(Color.Gray)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(14.dp).clip(CircleShape).background(dot))
                Spacer(Modifier.width(10.dp))
                // The weight makes the name take the remaining width, which pushes the day text to
                // the right edge.
                Text(p.name, color = Color.White, fontSize = 18.sp, modifier = Modifier.weight(1f))
                Text(day, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
