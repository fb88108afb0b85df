/*
 * Compose screens for the app's update flow. One is a full-screen overlay that blocks input while
 * an update installs. One is a bottom banner that announces a finished update and calls back after
 * five seconds. The last is a modal dialog that turns an AppViewModel.UpdateCheck state into a
 * message. The dialog re-reads its state on each recomposition, shows a spinner and disables Close
 * only while the state is Checking, and adds an orange gateway error line when a Done state
 * carries one.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Updater
import kotlinx.coroutines.delay

/**
 * Covers the whole screen with the scrim, a spinner and two texts. The pointerInput loop never
 * ends and consumes every pointer change, so taps and drags cannot reach any content beneath while
 * this is composed.
 */
@Composable
fun UpdateInstallingScreen(version: String) {
    Box(
        Modifier.fillMaxSize().background(ImColors.scrim)
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent().changes.forEach { it.consume() } } },
        contentAlignment = Alignment.Center,
    ) {
        Column(Modifier.padding(40.dp), verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            CircularProgressIndicator(modifier = Modifier.size(64.dp), color = ImColors.gold, strokeWidth = 4.dp)
            Text(stringResource(R.string.update_running_title, version), color = ImColors.text,
                fontSize = 30.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(stringResource(R.string.update_running_text), color = ImColors.muted,
                fontSize = 19.sp, textAlign = TextAlign.Center, lineHeight = 26.sp)
        }
    }
}

@Composable
fun UpdateDoneBanner(version: String, onDone: () -> Unit) {
    // The effect is keyed on version, so a new version restarts the five-second wait. If the
    // banner leaves composition before the delay ends, the coroutine is cancelled and onDone is
    // not called.
    LaunchedEffect(version) { delay(5_000); onDone() }
    Box(Modifier.fillMaxSize().padding(bottom = 40.dp), contentAlignment = Alignment.BottomCenter) {
        Text(
            stringResource(R.string.update_done, version),
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(ImColors.gold)
                .padding(horizontal = 26.dp, vertical = 14.dp),
            color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Both when blocks are used as values, so they must cover every case of UpdateCheck and
 * Updater.Result. Adding a case there means adding its message here. Installing is the only result
 * that puts a value, its versionName, into the string.
 */
@Composable
fun UpdateCheckDialog(state: AppViewModel.UpdateCheck, onClose: () -> Unit) {
    val text = when (state) {
        AppViewModel.UpdateCheck.Checking -> stringResource(R.string.update_checking)
        AppViewModel.UpdateCheck.Offline -> stringResource(R.string.update_offline)
        is AppViewModel.UpdateCheck.Done -> when (val r = state.result) {
            Updater.Result.Current -> stringResource(R.string.update_current)
            Updater.Result.NoApp -> stringResource(R.string.update_no_app)
            Updater.Result.NotOwner -> stringResource(R.string.update_not_owner)
            Updater.Result.Busy -> stringResource(R.string.update_busy)
            Updater.Result.Failed -> stringResource(R.string.update_failed)
            is Updater.Result.Installing -> stringResource(R.string.update_installing, r.versionName)
        }
    }
    // This is null for Checking and Offline. For Done it is whatever the state holds, and the
    // extra error line below appears only when it is not null.
    val gatewayError = (state as? AppViewModel.UpdateCheck.Done)?.gatewayError
    // Back presses and outside clicks are turned off, and onDismissRequest does nothing. The Close
    // button is therefore the only way to call onClose, and it stays disabled while the state is
    // Checking.
    AlertDialog(
        onDismissRequest = { /* closed only via the Close button */ },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        containerColor = ImColors.panel,
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Always shows this build's own version name, so the user can compare it with the
                // result line, for example against the target version of an Installing result.
                Text(
                    stringResource(R.string.update_installed, BuildConfig.VERSION_NAME),
                    color = ImColors.muted,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // This is an equality check against the Checking object, so the spinner shows
                    // only for that state and not for Offline or any Done.
                    if (state == AppViewModel.UpdateCheck.Checking) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = ImColors.gold)
                    }
                    Text(text)
                }
                if (gatewayError != null) {
                    Text(
                        stringResource(R.string.update_gateway_error, gatewayError),
                        color = ImColors.orange,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onClose, enabled = state != AppViewModel.UpdateCheck.Checking) {
                Text(stringResource(R.string.close))
            }
        },
    )
}
