/*
 * Builds the Wi-Fi settings pieces: a status row, one row per scanned network, and the labels and
 * show/hide toggle of the password dialog. None of them keeps state of its own. The network row
 * and the toggle write into MutableState objects passed in by the caller, which owns the picked
 * network and the password visibility. The status row only reads the connection it is given, and
 * while Wi-Fi is off it offers a way into the system Wi-Fi settings.
 */
package eu.dorretix.smarthome.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.kiosk.WifiControl

/** Wi-Fi status: off, connected, connecting or not connected. */
@Composable
fun WifiPanelContent(ctx: Context, current: WifiControl.Current?, enabled: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Gold only when Wi-Fi is on and the connection reports connected; a connection still
        // being set up, or none, stays muted.
        ImIcon("wifi", if (enabled && current?.connected == true) ImColors.gold else ImColors.muted, 28.dp)
        Spacer(Modifier.width(14.dp))
        Text(
            when {
                !enabled -> stringResource(R.string.wifi_off)
                current == null -> stringResource(R.string.wifi_not_connected)
                current.connected -> stringResource(R.string.wifi_connected, current.ssid)
                else -> stringResource(R.string.wifi_connecting, current.ssid)
            },
            color = ImColors.text, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        if (!enabled) {
            // The app cannot switch Wi-Fi on itself (Android 10+), so it opens the system page.
            Text(
                stringResource(R.string.wifi_turn_on), color = ImColors.gold, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable {
                    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an
                    // Activity; runCatching drops the failure if nothing handles the settings
                    // intent, and the tap then does nothing.
                    runCatching { ctx.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }.padding(8.dp),
            )
        }
    }
}

/** One scanned network; a tap picks it for the password dialog. */
@Composable
fun LazyItemScope.WifiNetItem(net: WifiControl.Net, picked: MutableState<WifiControl.Net?>) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ImColors.ink(0.08f))
            .clickable { picked.value = net }.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(net.ssid, color = ImColors.text, fontSize = 17.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // Any security other than OPEN gets the secured label.
        if (net.security != WifiControl.Security.OPEN) {
            Text(stringResource(R.string.wifi_secured), color = ImColors.muted, fontSize = 13.sp)
            Spacer(Modifier.width(12.dp))
        }
        // Signal as four bars; level runs 0..4.
        Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            for (i in 1..4) {
                // Bars grow 6, 10, 14 and 18 dp tall and are bottom-aligned; bar i is lit when
                // level ≥ i, so level 2 lights the two short bars and level 0 lights none.
                Box(
                    Modifier.width(4.dp).height((4 * i + 2).dp).clip(RoundedCornerShape(1.dp))
                        .background(if (net.level >= i) ImColors.gold else ImColors.ink(0.13f)),
                )
            }
        }
    }
}

/** Confirm label of the password dialog; muted while the password is too short. */
@Composable
fun RowScope.WifiPasswordDialogConfirm(can: Boolean) {
    // Only the colour follows can; this label takes no clicks itself, so whether a tap connects is
    // decided where it is placed.
    Text(stringResource(R.string.connect), color = if (can) ImColors.gold else ImColors.muted, fontWeight = FontWeight.Bold)
}

/** Cancel label of the password dialog. */
@Composable
fun RowScope.WifiPasswordDialogCancel() {
    Text(stringResource(R.string.cancel), color = ImColors.muted)
}

/** Label of the password field. */
@Composable
fun WifiPasswordDialogLabel() {
    Text(stringResource(R.string.wifi_password))
}

/** Show/hide toggle of the password field, as a word. */
@Composable
fun WifiPasswordToggleIcon(visible: MutableState<Boolean>) {
    // Tapping flips visible, and the same state picks between the hide and show words on the next
    // recomposition.
    Text(
        stringResource(if (visible.value) R.string.wifi_hide else R.string.wifi_show),
        color = ImColors.goldLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { visible.value = !visible.value }.padding(8.dp),
    )
}
