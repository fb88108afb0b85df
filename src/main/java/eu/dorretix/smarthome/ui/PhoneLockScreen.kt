/*
 * Full-screen lock composable plus the masked PIN field it uses. It reads AppLock's unlock error
 * and PIN version as state, and re-reads whether a PIN is saved each time that version changes.
 * From these it picks one of three modes: hand off to the system prompt when a device credential
 * exists, set a new PIN typed twice when there is neither a credential nor a PIN, or check the
 * typed PIN. Every edit of a field clears the shown error, so only the button's outcome puts a
 * message on screen.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AppLock

/**
 * Full-screen phone lock. With a device credential the button hands over to the system prompt
 * ([onUnlock]); otherwise the app's own PIN is checked through [AppLock], or set first (typed twice).
 */
@Composable
fun PhoneLockScreen(hasDeviceCredential: Boolean, onUnlock: () -> Unit) {
    val ctx = LocalContext.current
    val error by AppLock.unlockError.collectAsState()
    val pinVersion by AppLock.pinVersion.collectAsState()
    // Keyed on pinVersion, so the saved PIN is looked up once per version change and not on every
    // recomposition.
    val hasPin = remember(pinVersion) { AppLock.hasPin(ctx) }
    // The typed digits are held across recompositions but are lost when the screen leaves
    // composition.
    var pin by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    // Resolved here because the button's onClick is not composable and cannot call stringResource
    // itself.
    val wrong = stringResource(R.string.lock_wrong_pin)
    val mismatch = stringResource(R.string.lock_pin_mismatch)

    // Taps must not reach the hub drawn underneath.
    Box(
        Modifier.fillMaxSize().appBackground()
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Panel(Modifier.widthIn(max = 460.dp).fillMaxWidth().padding(20.dp)) {
            // With a device credential this is always false, so no PIN field is drawn; it is only
            // true when there is neither a credential nor a saved PIN.
            val setting = !hasDeviceCredential && !hasPin
            Text(
                stringResource(if (setting) R.string.lock_set_title else R.string.lock_title),
                fontSize = 20.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            if (!hasDeviceCredential) {
                PinField(pin, R.string.lock_pin_field) { pin = it; AppLock.setUnlockError(null) }
                if (setting) {
                    Spacer(Modifier.height(8.dp))
                    PinField(repeat, R.string.lock_pin_repeat) { repeat = it; AppLock.setUnlockError(null) }
                }
                Spacer(Modifier.height(16.dp))
            }
            // Without a credential the button needs at least 4 digits in the first field; PinField
            // caps it at 8, so a usable PIN has 4 to 8 digits. The repeat field's length is not
            // checked here, and a short repeat ends up in the mismatch branch.
            Button(
                onClick = {
                    when {
                        hasDeviceCredential -> onUnlock()
                        // The branch order matters: the credential case wins outright, and a
                        // mismatch is caught before anything is saved. Both fields keep their
                        // text, so the user can correct one.
                        setting && pin != repeat -> AppLock.setUnlockError(mismatch)
                        setting -> { AppLock.setPin(ctx, pin); AppLock.unlock() }
                        // checkPin unlocks by itself on success.
                        !AppLock.checkPin(ctx, pin) -> { AppLock.setUnlockError(wrong); pin = "" }
                    }
                },
                enabled = hasDeviceCredential || pin.length >= 4,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold),
            ) {
                Text(
                    stringResource(if (setting) R.string.lock_pin_save else R.string.lock_unlock),
                    color = ImColors.backgroundDark, fontWeight = FontWeight.Bold,
                )
            }
            // Shown until the next edit of either field, because each field's onChange clears it.
            error?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = ImColors.softRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** A masked PIN field (digits only, at most 8). */
@Composable
internal fun PinField(value: String, label: Int, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = { onChange(it.filter { c -> c.isDigit() }.take(8)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
    )
}
