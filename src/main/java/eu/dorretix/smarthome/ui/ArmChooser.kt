/*
 * Shows a full-screen overlay that asks whether to arm away or at home, warns about open contact
 * sensors and announces them by speech. Nothing is drawn unless ArmChooser.visible is true. Every
 * exit path calls ArmChooser.close(): either choice, cancel, back, a tap on the dimmed background,
 * a 30 s timeout, or the alarm state leaving "disarmed", even at first composition. A chosen mode
 * is passed to armOrDisarm. ArmChoice draws each option card, stacked full-width on compact
 * screens and side by side otherwise.
 */
package eu.dorretix.smarthome.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.HomeState
import kotlinx.coroutines.delay

/** Armed-Modus waehlen + Abfrage offener Sensoren (mobil: wenige grosse Karten). */
@Composable
fun ArmChooserOverlay(h: HomeState, armOrDisarm: (mode: String, forceOpen: Boolean) -> Unit) {
    // Returning before any remember or LaunchedEffect means hiding the overlay drops its state and
    // cancels its effects, so each reopening restarts the 30 s timer and resets spokenFor.
    if (!ArmChooser.visible) return

    val ctx = LocalContext.current
    // Only entities of type "contact" that report isOpen count; other types never trigger the
    // warning or the speech.
    val open = h.entities.filter { it.type == "contact" && it.isOpen }
    val openNames = open.map { it.name }
    // The names fill the format argument joined by a comma, e.g. open sensors "Kitchen" and "Door"
    // give "Kitchen, Door".
    val speech = stringResource(R.string.arm_open_speech, openNames.joinToString(", "))

    // Beim Öffnen mit offenen Sensoren einmal ansagen (pro Sensor-Set).
    var spokenFor by remember { mutableStateOf<List<String>>(emptyList()) }
    // Keyed on the name list, so the effect reruns whenever the set of open sensors changes. The
    // comparison with spokenFor skips an equal list, and an empty list is never spoken.
    LaunchedEffect(openNames) {
        if (openNames.isNotEmpty() && openNames != spokenFor) {
            spokenFor = openNames
            Speech.say(ctx, speech)
        }
    }

    // Schliesst sich nach 30 s von selbst.
    LaunchedEffect(Unit) { delay(30_000); ArmChooser.close() }

    // Back closes without calling armOrDisarm.
    BackHandler { ArmChooser.close() }

    // Nachtraeglich scharfgeschaltet → Dialog ueberfluessig.
    LaunchedEffect(h.alarm.state) { if (h.alarm.state != "disarmed") ArmChooser.close() }

    // The background click uses its own interaction source and indication = null, so closing by
    // tapping outside shows no ripple. The option cards and the cancel button handle their own
    // taps.
    Box(modifier = Modifier.fillMaxSize().background(ImColors.scrim)
        // Ausserhalb der Karten antippen = schliessen.
        .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { ArmChooser.close() },
        contentAlignment = Alignment.Center) {
        // Only this flag chooses between the stacked, full-width layout and the side-by-side
        // fixed-width one.
        val compact = isCompact()
        Column(
            modifier = Modifier.then(if (compact) Modifier.padding(horizontal = 20.dp) else Modifier),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.arm_choose), color = ImColors.muted,
                 fontSize = 20.sp, textAlign = TextAlign.Center)

            // The red warning box appears only when at least one contact is open. It uses a
            // translucent fill of the same red as its border.
            if (openNames.isNotEmpty()) {
                Spacer(Modifier.height(18.dp))
                Column(
                    modifier = Modifier
                        .then(if (compact) Modifier.fillMaxWidth() else Modifier.width(640.dp))
                        .clip(RoundedCornerShape(16.dp)).background(Color(0x33D20000))
                        .border(2.dp, Color(0xFFD20000), RoundedCornerShape(16.dp))
                        .padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ImIcon("alert", ImColors.softRed, 26.dp); Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.open_sensors), color = ImColors.text,
                             fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Lists the same names as the speech, joined by a middle dot instead, e.g.
                    // "Kitchen  ·  Door".
                    Text(open.joinToString("  ·  ") { it.name }, color = ImColors.softRed,
                         fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }
            }

            Spacer(Modifier.height(26.dp))

            // Mobil: untereinander + breit; Desktop: nebeneinander + grosse Karten.
            val lbl = if (openNames.isNotEmpty()) stringResource(R.string.arm_anyway) else null
            // Closes the overlay and stops speech before calling armOrDisarm, so the announcement
            // does not continue after a choice. forceOpen is true exactly when the warning box was
            // shown.
            val go: (String) -> Unit = { mode ->
                ArmChooser.close(); Speech.stop(); armOrDisarm(mode, openNames.isNotEmpty())
            }
            // lbl is null when no sensor is open, so the cards then show no sub-line.
            if (compact) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp),
                       horizontalAlignment = Alignment.Start) {
                    // The modes passed on are the literal strings "arm_away" and "arm_home", and
                    // both cards share the same sub-line.
                    ArmChoice("shield", stringResource(R.string.arm_away), lbl, wide = true) { go("arm_away") }
                    ArmChoice("home", stringResource(R.string.arm_home), lbl, wide = true) { go("arm_home") }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(28.dp),
                    verticalAlignment = Alignment.Top) {
                    ArmChoice("shield", stringResource(R.string.arm_away), lbl) { go("arm_away") }
                    ArmChoice("home", stringResource(R.string.arm_home), lbl) { go("arm_home") }
                }
            }

            Spacer(Modifier.height(26.dp))
            // Cancel closes the overlay and stops speech but never calls armOrDisarm.
            TextButton(onClick = { ArmChooser.close(); Speech.stop() }) {
                Text(stringResource(R.string.cancel), color = ImColors.muted, fontSize = 15.sp)
            }
        }
    }
}

/**
 * Draws one clickable option card with an icon, a bold label and an optional red sub-line. wide
 * gives a full-width card with a 56 dp icon and 22 dp vertical padding; otherwise the card is a
 * fixed 300 dp wide with an 88 dp icon and 36 dp padding.
 */
@Composable
private fun ArmChoice(icon: String, label: String, sub: String?, wide: Boolean = false, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier = Modifier
            .then(if (wide) Modifier.fillMaxWidth() else Modifier.width(300.dp))
            .clip(shape).background(ImColors.gold.copy(alpha = 0.16f))
            .border(2.dp, ImColors.gold, shape).clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = if (wide) 22.dp else 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ImIcon(icon, ImColors.goldLight, if (wide) 56.dp else 88.dp)
        Spacer(Modifier.height(if (wide) 10.dp else 16.dp))
        Text(label, color = ImColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold,
             textAlign = TextAlign.Center)
        // The sub-line is omitted entirely, spacer included, when sub is null.
        if (sub != null) {
            Spacer(Modifier.height(8.dp))
            Text(sub, color = ImColors.softRed, fontSize = 14.sp, textAlign = TextAlign.Center)
        }
    }
}
