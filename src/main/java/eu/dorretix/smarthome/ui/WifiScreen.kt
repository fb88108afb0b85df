/*
 * Builds a Compose Wi‑Fi page on top of WifiControl, plus a button whose tap calls
 * WifiPage.open(). WifiScreen reads WifiControl's enabled, nets and current flows as state and
 * redraws whenever they change. It calls WifiControl.open on entry, calls close when it leaves
 * composition, and rescans every 15 s while Wi‑Fi is on. Each network row gets the shared picked
 * state, and a non-null value shows WifiPasswordDialog. A successful connect clears picked and
 * leaves through onBack; a failed one keeps the dialog open with an error line.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.kiosk.WifiControl

import kotlinx.coroutines.delay

/**
 * Takes no callback: the click goes straight to WifiPage.open(), so callers only choose placement
 * and size through modifier.
 */
@Composable
fun NetworkCheckButton(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(ImColors.ink(0.08f))
            .border(1.dp, ImColors.gold.copy(alpha = 0.6f), RoundedCornerShape(12.dp))
            .clickable { WifiPage.open() }
            .padding(horizontal = 22.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        ImIcon("wifi", ImColors.goldLight, 20.dp)
        Spacer(Modifier.width(10.dp))
        Text(stringResource(R.string.net_check), color = ImColors.goldLight, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun WifiScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // collectAsState turns each WifiControl flow into Compose state, so a new value from a scan or
    // a connection change recomposes the screen.
    val enabled by WifiControl.enabled.collectAsState()
    val nets by WifiControl.nets.collectAsState()
    val current by WifiControl.current.collectAsState()
    // Network whose dialog is showing; null means no dialog. It uses remember, not
    // rememberSaveable, so a recreated activity starts with the dialog closed.
    val picked = remember { mutableStateOf<WifiControl.Net?>(null) }

    // Sends the system back gesture to onBack, the same path as the arrow and the bottom button.
    BackHandler { onBack() }

    // Refresh whenever the page opens; keep scanning every 15 s while Wi‑Fi is on.
    DisposableEffect(Unit) {
        // Keyed on Unit, so open runs once when the screen enters composition, and the paired
        // onDispose calls close however the screen is left.
        WifiControl.open(ctx); onDispose { WifiControl.close(ctx) }
    }
    // Keyed on enabled: a change cancels and restarts the coroutine, and when enabled is false the
    // loop ends at once. The delay comes before scan, so the loop's first scan runs 15 s after
    // Wi‑Fi turns on.
    LaunchedEffect(enabled) {
        while (enabled) {
            delay(15_000)
            WifiControl.scan(ctx)
        }
    }

    // The empty click handler with no indication takes taps on the background area without showing
    // a ripple.
    val bg = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .appBackground()
            .clickable(interactionSource = bg, indication = null) {},
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content is capped at 820 dp wide, and the outer Box's TopCenter alignment centres it on
        // wide screens.
        Column(modifier = Modifier.widthIn(max = 820.dp).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(48.dp).clip(CircleShape).clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) { ImIcon("arrow-left", ImColors.text, 26.dp) }
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.wifi_title), fontSize = 26.sp, fontWeight = FontWeight.Bold)
            }

            // Status panel; the network list follows below.
            Panel(Modifier.fillMaxWidth(), pad = 18.dp) {
                WifiPanelContent(ctx, current, enabled)
            }

            // The list and rescan link appear only while Wi‑Fi is on. The else branch's weighted
            // Spacer fills the same height, so the back button stays at the bottom either way.
            if (enabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.wifi_available),
                        color = ImColors.goldLight, fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    Text(
                        stringResource(R.string.wifi_rescan),
                        color = ImColors.gold, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { WifiControl.scan(ctx) }
                            .padding(8.dp)
                    )
                }

                // An empty list shows a small spinner with the "none" text. The LazyColumn below
                // is still composed and simply has no rows.
                if (nets.isEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp), color = ImColors.muted, strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.wifi_none), color = ImColors.muted)
                    }
                }

                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // LazyColumn requires unique keys, so each ssid in nets must be distinct.
                    // Keying by ssid lets a row keep its state when a rescan reorders the list.
                    items(nets, key = { it.ssid }) { net ->
                        WifiNetItem(net, picked)
                    }
                }
            } else {
                // Takes the weight the list would use, keeping the layout height the same when
                // Wi‑Fi is off.
                Spacer(Modifier.weight(1f))
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center
            ) {
                Text(
                    text = stringResource(R.string.wifi_back),
                    color = ImColors.muted,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.dp, ImColors.border, RoundedCornerShape(12.dp))
                        .clickable { onBack() }
                        .padding(horizontal = 26.dp, vertical = 13.dp)
                )
            }
        }
    }

    // The dialog sits outside the layout Box. Dismissing only clears picked, while a successful
    // connect also leaves the page through onBack.
    picked.value?.let { net ->
        WifiPasswordDialog(
            net = net,
            onDismiss = { picked.value = null },
            onDone = { picked.value = null; onBack() },
        )
    }
}

/**
 * Holds the password, visibility and error state only while its net is picked; a new pick starts
 * with an empty field.
 */
@Composable
private fun WifiPasswordDialog(
    net: WifiControl.Net,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val ctx = LocalContext.current
    val password = remember { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Resolved during composition because stringResource is composable and cannot be called from
    // the onClick lambda below.
    val failedMsg = stringResource(R.string.wifi_failed)
    val isOpen = net.security == WifiControl.Security.OPEN

    // The confirm button needs a minimum password length that depends on security. For example,
    // OPEN needs 0, WEP needs 1 and anything else needs 8, so a 7-character WPA password leaves
    // the button disabled and the 8th character enables it. On click, connect's Boolean result
    // either closes the page or sets the error text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val minLen = if (isOpen) 0 else if (net.security == WifiControl.Security.WEP) 1 else 8
            val can = password.value.length >= minLen || (net.security == WifiControl.Security.OPEN && minLen == 0)
            TextButton(
                onClick = {
                    val ok = WifiControl.connect(ctx, net, password.value)
                    if (ok) onDone() else error.value = failedMsg
                },
                enabled = can,
            ) { WifiPasswordDialogConfirm(can) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { WifiPasswordDialogCancel() }
        },
        title = { Text(net.ssid, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                // Open networks get no input field, so password stays empty and connect receives
                // an empty string.
                if (isOpen) {
                    Text(stringResource(R.string.wifi_open_net), color = ImColors.muted)
                } else {
                    // Each edit also clears error, so a failure message disappears as soon as the
                    // user changes the password.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it; error.value = null },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { WifiPasswordDialogLabel() },
                        visualTransformation = if (visible.value) VisualTransformation.None
                        else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        trailingIcon = { WifiPasswordToggleIcon(visible) },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = ImColors.gold,
                            focusedLabelColor = ImColors.goldLight,
                        ),
                    )
                }
                // Shown below the field only after a failed connect, and it stays until the next
                // edit.
                error.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = ImColors.softRed, fontSize = 14.sp)
                }
            }
        },
        containerColor = ImColors.panel,
    )
}
