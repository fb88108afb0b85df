/*
 * Jetpack Compose screens for connecting to a gateway: a list of discovered gateways with manual
 * address entry, a pairing code display with a countdown, a two-step email-then-code login, and a
 * static blocked notice. Each screen only reads its parameters and reports user actions through
 * callbacks, so the caller owns navigation and the network work. Local state such as typed text
 * and the current time lives in remember. A busy flag from the caller disables the actions while a
 * request runs. The pairing and login screens each run a one-second ticker whose updates recompose
 * the countdown.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.FoundGateway
import kotlinx.coroutines.delay

/**
 * The logo's width is set and its height is left to the image's own proportions; callers pass
 * 260.dp for small layouts and otherwise rely on the 460.dp default.
 */
@Composable
fun Logo(size: Dp = 460.dp) {
    Image(
        painter = painterResource(R.drawable.im_logo),
        contentDescription = "iM Smart Home",
        modifier = Modifier.width(size),
    )
}

/** Liste der gefundenen Gateways plus manuelle Adresseingabe. */
@Composable
fun SearchScreen(
    found: List<FoundGateway>,
    busy: Boolean,
    onConnect: (String) -> Unit,
) {
    // The manually typed address is held in remember with no key, so it survives changes to the
    // found list but not process recreation.
    var manual by remember { mutableStateOf("") }

    // verticalScroll keeps the manual entry reachable when the logo and a long gateway list are
    // taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The logo shrinks from 460.dp to 260.dp whenever isCompact() is true, which leaves more
        // room for the list.
        Logo(if (isCompact()) 260.dp else 460.dp)
        Spacer(Modifier.height(36.dp))

        // widthIn comes before fillMaxWidth, so the panel fills the available width but never
        // grows beyond 640.dp.
        Panel(Modifier.widthIn(max = 640.dp).fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // An empty list is shown as an ongoing search with a spinner, and there is no
                // separate "nothing found" state; the manual field below stays available in both
                // branches.
                if (found.isEmpty()) {
                    CircularProgressIndicator(Modifier.size(40.dp), color = ImColors.gold)
                    Spacer(Modifier.height(16.dp))
                    Text(
                        stringResource(R.string.searching),
                        fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        stringResource(R.string.searching_hint),
                        color = ImColors.muted, fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Text(
                        stringResource(R.string.found_gateways),
                        Modifier.fillMaxWidth(), color = ImColors.goldLight,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(10.dp))
                    // Each row is clickable only while busy is false, which blocks a second
                    // connect while one is running, and it passes gw.baseUrl to onConnect
                    // unchanged.
                    found.forEach { gw ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .background(ImColors.tile, RoundedCornerShape(10.dp))
                                .clickable(enabled = !busy) { onConnect(gw.baseUrl) }
                                .padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            ImIcon("wifi", ImColors.gold, 26.dp)
                            Column(Modifier.padding(start = 14.dp).weight(1f)) {
                                Text(
                                    gw.name, fontWeight = FontWeight.SemiBold,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    gw.baseUrl.removePrefix("http://").removeSuffix(":80"),
                                    color = ImColors.muted, fontSize = 13.sp,
                                )
                            }
                            // In compact mode the row ends in a chevron icon instead of the
                            // connect label, which saves horizontal space.
                            if (isCompact()) {
                                ImIcon("chevron-right", ImColors.gold, 24.dp)
                            } else {
                                Text(
                                    stringResource(R.string.connect),
                                    color = ImColors.gold, fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    stringResource(R.string.manual_ip),
                    Modifier.fillMaxWidth(), color = ImColors.goldLight, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))

                // The field and the button are built as composable lambdas that take a Modifier,
                // so the same widgets can be placed in either the Column or the Row layout below
                // with different sizing.
                val field: @Composable (Modifier) -> Unit = {
                    OutlinedTextField(
                        value = manual,
                        onValueChange = { manual = it },
                        modifier = it,
                        label = { Text(stringResource(R.string.address_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor = ImColors.gold, focusedLabelColor = ImColors.goldLight,
                        ),
                    )
                }
                val connect: @Composable (Modifier) -> Unit = {
                    Button(
                        onClick = { onConnect(manual) },
                        modifier = it,
                        enabled = manual.isNotBlank() && !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold),
                    ) {
                        Text(
                            stringResource(R.string.connect),
                            color = ImColors.backgroundDark, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Auf schmalen Bildschirmen rutscht der Knopf unter das Adressfeld.
                if (isCompact()) {
                    field(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(12.dp))
                    connect(Modifier.fillMaxWidth().height(50.dp))
                } else {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) is built inside the Row's scope, so the field takes all width
                        // left over after the button and the spacer.
                        field(Modifier.weight(1f))
                        Spacer(Modifier.size(12.dp))
                        // Given a plain Modifier, the button takes only its content width.
                        connect(Modifier)
                    }
                }
            }
        }
    }
}

/** Zeigt den Pairing-Code mit Ablauf-Countdown. */
@Composable
fun PairingScreen(
    code: String,
    expiresAt: Long,
    expired: Boolean,
    onNewCode: () -> Unit,
    onBack: () -> Unit,
) {
    // Countdown einmal pro Sekunde.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on expiresAt, so a new code restarts the ticker. The loop ends only when the effect is
    // cancelled, when the screen leaves composition or the key changes. Each tick writes now,
    // which recomposes the countdown.
    LaunchedEffect(expiresAt) {
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }
    // Integer division truncates toward zero, and coerceAtLeast clamps past-due times. For
    // example, 95 500 ms left gives 95 s, and an expiry already passed gives 0 instead of a
    // negative value.
    val leftSeconds = ((expiresAt - now) / 1000).coerceAtLeast(0)
    // Minutes, then seconds padded to two digits: 95 becomes "1:35" and 5 becomes "0:05".
    val clock = "%d:%02d".format(leftSeconds / 60, leftSeconds % 60)

    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The full-size default logo is used here, with no compact variant.
        Logo()
        Spacer(Modifier.height(36.dp))
        Panel(Modifier.widthIn(max = 560.dp).fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    stringResource(R.string.pairing_title),
                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(18.dp))

                // Which branch shows is decided by the caller's expired flag, not by the clock.
                // The clock can therefore read 0:00 while the code is still shown, until the
                // caller sets expired.
                if (!expired) {
                    Box(
                        Modifier
                            .background(ImColors.tile, RoundedCornerShape(14.dp))
                            .padding(horizontal = 34.dp, vertical = 18.dp),
                    ) {
                        // For example, "123456" becomes "123  456". A length that is not a
                        // multiple of three leaves a shorter last group: "1234567" becomes "123
                        // 456  7".
                        Text(
                            // In 3er-Gruppen lesbar machen.
                            code.chunked(3).joinToString("  "),
                            color = ImColors.goldLight,
                            fontSize = 60.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 4.sp,
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    Text(
                        stringResource(R.string.pairing_code_hint),
                        color = ImColors.muted,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(14.dp))
                    // The spinner and the countdown share one line, with the waiting text and the
                    // formatted clock joined by a separator.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = ImColors.gold, strokeWidth = 2.dp)
                        Spacer(Modifier.size(10.dp))
                        Text(
                            stringResource(R.string.pairing_waiting) + "  ·  " +
                                stringResource(R.string.pairing_expires, clock),
                            color = ImColors.muted, fontSize = 13.sp,
                        )
                    }
                } else {
                    Text(
                        stringResource(R.string.pairing_expired),
                        color = ImColors.orange, fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(16.dp))
                    // A new code can only be requested from the expired branch; while a code is
                    // valid, this button does not appear.
                    Button(onClick = onNewCode,
                        colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold)) {
                        Text(stringResource(R.string.pairing_new_code),
                            color = ImColors.backgroundDark, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Back is offered in both states.
                OutlinedButton(onClick = onBack) {
                    Text(stringResource(R.string.pairing_back), color = ImColors.text)
                }
            }
        }
    }
}

/** Anmeldung per E-Mail-Adresse und anschließend sechsstelligem Code. */
@Composable
fun PhoneLoginScreen(
    login: Screen.PhoneLogin,
    busy: Boolean,
    onEmail: (String) -> Unit,
    onCode: (String) -> Unit,
    onChangeEmail: () -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on login.email, so the field is reset to the caller's value whenever that value
    // changes. Local edits are kept otherwise.
    var email by remember(login.email) { mutableStateOf(login.email) }
    // Keyed on login.request, so each new code request starts with an empty code field.
    var code by remember(login.request) { mutableStateOf("") }

    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = ImColors.gold, focusedLabelColor = ImColors.goldLight,
    )

    // Countdown fürs Codefenster, einmal pro Sekunde.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The same one-second ticker as the pairing screen, restarted whenever login.expiresAt
    // changes.
    LaunchedEffect(login.expiresAt) {
        while (true) { now = System.currentTimeMillis(); delay(1000) }
    }

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Logo(260.dp)
        Spacer(Modifier.height(28.dp))
        Panel(Modifier.widthIn(max = 520.dp).fillMaxWidth()) {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.phone_title),
                    fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))

                // A request value of 0 selects the email step; any other value shows the code
                // entry step.
                if (login.request == 0) {
                    Text(stringResource(R.string.phone_email_hint),
                        color = ImColors.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it.trim() },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.phone_email_field)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Email, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (email.isNotBlank() && !busy) onEmail(email)
                        }),
                        colors = fieldColors,
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { onEmail(email) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = email.isNotBlank() && !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold)) {
                        // While busy, the button shows the spinner dots in place of its label.
                        if (busy) SpinnerDots()
                        else Text(stringResource(R.string.phone_send_code),
                            color = ImColors.backgroundDark, fontWeight = FontWeight.Bold)
                    }
                } else {
                    // The same countdown math as the pairing screen: 61 500 ms left gives 61 s,
                    // shown as "1:01".
                    val seconds = ((login.expiresAt - now) / 1000).coerceAtLeast(0)
                    val clock = "%d:%02d".format(seconds / 60, seconds % 60)
                    // The hint is filled with login.email from the caller, not with the local
                    // field.
                    Text(stringResource(R.string.phone_code_hint, login.email),
                        color = ImColors.muted, fontSize = 14.sp)
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.phone_code_field)) },
                        textStyle = TextStyle(color = ImColors.text, fontSize = 26.sp,
                            fontWeight = FontWeight.Bold, letterSpacing = 8.sp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            if (code.length == 6 && !busy) onCode(code)
                        }),
                        colors = fieldColors,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.pairing_expires, clock),
                        color = ImColors.muted, fontSize = 12.sp)
                    Spacer(Modifier.height(14.dp))
                    // Because of truncation, the code counts as expired once less than a whole
                    // second remains. For example, 999 ms left gives 0 s.
                    val expired = seconds <= 0
                    // Checking the code needs all three conditions: six digits, not busy, and not
                    // expired.
                    Button(onClick = { onCode(code) },
                        modifier = Modifier.fillMaxWidth().height(50.dp),
                        enabled = code.length == 6 && !busy && !expired,
                        colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold)) {
                        if (busy) SpinnerDots()
                        else Text(stringResource(R.string.phone_check_code),
                            color = ImColors.backgroundDark, fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.height(6.dp))
                    // This returns to the email step through the caller; the screen itself changes
                    // no state here.
                    TextButton(onClick = onChangeEmail,
                        modifier = Modifier.align(Alignment.CenterHorizontally)) {
                        Text(stringResource(R.string.phone_change_email),
                            color = ImColors.goldLight)
                    }
                }

                // The caller's error text, when present, appears under whichever step is showing.
                login.error?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = ImColors.softRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        // This button sits outside the panel, so it stays available in both steps and while busy.
        OutlinedButton(onClick = onBack) {
            Text(stringResource(R.string.pairing_retry), color = ImColors.text)
        }
    }
}

/**
 * A static screen with no parameters and no callbacks, so it offers no action to the user.
 */
@Composable
fun BlockedScreen() {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Logo()
        Spacer(Modifier.height(36.dp))
        Panel(Modifier.widthIn(max = 640.dp).fillMaxWidth()) {
            // Unlike the other panels, this column has no fillMaxWidth, so its width follows the
            // text.
            Column(horizontalAlignment = Alignment.Start) {
                Text(
                    stringResource(R.string.blocked_title),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    stringResource(R.string.blocked),
                    color = ImColors.text,
                    fontSize = 17.sp,
                )
            }
        }
    }
}
