/*
 * Runs the whole app in one Compose activity. It applies the stored language, reports foreground
 * and background changes to AppLock, and runs device authentication through BiometricPrompt or the
 * keyguard credential screen; results reach the UI only through AppLock. The Compose tree collects
 * state from AppViewModel, AppLock, Updater and DisplayControl and picks a screen from vm.screen.
 * It then draws the phone lock, install overlay, update banner and dim shade on top of that
 * screen, in that order. Touch dispatch feeds DisplayControl, and resumeTick tells the lock screen
 * to check the device lock again after each resume.
 */
package eu.dorretix.smarthome

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.Kiosk
import eu.dorretix.smarthome.kiosk.NetworkState
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.BlockedScreen
import eu.dorretix.smarthome.ui.HomeRoot
import eu.dorretix.smarthome.ui.PairingScreen
import eu.dorretix.smarthome.ui.Palettes
import eu.dorretix.smarthome.ui.PhoneLockScreen
import eu.dorretix.smarthome.ui.PhoneLoginScreen
import eu.dorretix.smarthome.ui.ScreenShape
import eu.dorretix.smarthome.ui.Screen
import eu.dorretix.smarthome.ui.SearchScreen
import eu.dorretix.smarthome.ui.UpdateCheckDialog
import eu.dorretix.smarthome.ui.UpdateDoneBanner
import eu.dorretix.smarthome.ui.UpdateInstallingScreen
import eu.dorretix.smarthome.ui.appBackground
import eu.dorretix.smarthome.ui.isPhoneScreen
import eu.dorretix.smarthome.ui.ImTheme
import java.util.Locale
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so the same instance survives rotation and the
     * recreate() after a language change.
     */
    private val vm: AppViewModel by viewModels()
    /** Zählt Rückkehren in den Vordergrund — das Sperrbild nutzt ihn als
     *  Schlüssel, um die Displaysperre neu abzufragen (PIN/Muster einrichten). */
    private val resumeTick = mutableIntStateOf(0)

    // App-eigene Sprache auf den Basis-Kontext anwenden
    override fun attachBaseContext(newBase: Context) {
        // attachBaseContext runs before onCreate, so every resource this activity resolves,
        // including getString in the unlock prompts, uses the wrapped context.
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    /**
     * The stored tag is applied only when it is non-blank; a null or blank value leaves the
     * default locale as it is. ScreenShape then receives the new configuration before super
     * handles it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // eine explizite Spracheinstellung bleibt beim Drehen erhalten
        AppLanguage.get(this)?.takeIf { it.isNotBlank() }
            ?.let { Locale.setDefault(Locale.forLanguageTag(it)) }
        ScreenShape.update(newConfig)
        super.onConfigurationChanged(newConfig)
    }

    // AppLock über Wechsel in den Vorder-/Hintergrund informieren
    override fun onStart() {
        super.onStart()
        // Called on every start, including the start that follows a recreate.
        AppLock.cameBack()
    }

    override fun onStop() {
        super.onStop()
        // isChangingConfigurations is true during rotation and recreate(), so those restarts are
        // not reported to AppLock as leaving the app.
        if (!isChangingConfigurations) AppLock.wentBackground()
    }

    // Geräteauthentifizierung: ab API 29 Biometrie-Prompt,
    // Gerätecode und Muster als Fallback.

    /** Biometrie-Prompt bzw. Gerätecode; Ergebnis über AppLock. */
    fun requestDeviceUnlock() {
        // Clears any earlier error first, so a new attempt does not show stale text.
        AppLock.setUnlockError(null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The new signal becomes current before the old one is cancelled. The old prompt's
            // error callback then sees unlockSignal !== its own signal and returns without falling
            // back to the keyguard or setting an error.
            val previous = unlockSignal
            val signal = CancellationSignal()
            unlockSignal = signal
            previous?.cancel()
            val builder = BiometricPrompt.Builder(this)
                .setTitle(getString(R.string.lock_prompt_title))
                .setSubtitle(getString(R.string.lock_prompt_sub))
            // On API 30+ the prompt accepts weak biometrics or PIN/pattern. On API 29 only the
            // deprecated flag can allow the device credential.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
            } else {
                @Suppress("DEPRECATION")
                builder.setDeviceCredentialAllowed(true)
            }
            // If building or starting the prompt throws, the failure is captured here instead of
            // crashing, and the keyguard fallback below handles it.
            val started = runCatching {
                builder.build().authenticate(signal, mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                        // Clears the field only when it still belongs to this prompt, so it never
                        // drops a newer prompt's signal.
                        if (unlockSignal === signal) unlockSignal = null
                        AppLock.unlock()
                    }
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                        if (unlockSignal !== signal) return // einem neueren Prompt Platz machen
                        // From here on, this prompt is the current one. A user cancel ends without
                        // text; any other error first tries the keyguard screen and shows
                        // errString only if that screen could not be started.
                        unlockSignal = null
                        // vom Nutzer abgebrochen — kein Fehlertext
                        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) return
                        // bei Fehler auf den Gerätecode ausweichen
                        if (!confirmWithKeyguard()) AppLock.setUnlockError(errString?.toString())
                    }
                })
            }
            // Reached when the prompt never started. The error text is set only when the keyguard
            // screen could not be started either.
            if (started.isFailure && !confirmWithKeyguard()) {
                AppLock.setUnlockError(getString(R.string.lock_device_failed))
            }
        } else if (!confirmWithKeyguard()) {
            // Below API 29 only the keyguard credential screen is used.
            AppLock.setUnlockError(getString(R.string.lock_device_failed))
        }
    }

    /**
     * Signal of the newest pending prompt, or null. The callbacks compare it by identity to tell
     * whether they still own the unlock attempt.
     */
    private var unlockSignal: CancellationSignal? = null

    /** Systemdialog für Gerätecode/Muster. */
    private fun confirmWithKeyguard(): Boolean {
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set up;
        // this method then returns false. True means only that the screen was launched. The
        // outcome arrives in onActivityResult.
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val intent = km.createConfirmDeviceCredentialIntent(
            getString(R.string.lock_prompt_title),
            getString(R.string.lock_prompt_sub)
        ) ?: return false
        return runCatching { @Suppress("DEPRECATION") startActivityForResult(intent, REQ_UNLOCK) }.isSuccess
    }

    @Deprecated("Android 8–9: Rückmeldung der Displaysperre")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for REQ_UNLOCK unlocks. A cancelled credential screen leaves the app
        // locked and sets no error text.
        if (requestCode == REQ_UNLOCK && resultCode == RESULT_OK) AppLock.unlock()
    }

    override fun onResume() {
        super.onResume()
        // Bumping the tick makes remember(resumeTick.intValue) recompute deviceSecure. A PIN or
        // pattern set up in system settings is therefore seen on return. In kiosk mode any
        // exception from startLockTask is swallowed.
        resumeTick.intValue++
        // Kiosk: sicherstellen, dass der Sperrmodus läuft
        if (Kiosk.isActive(this)) runCatching { startLockTask() }
    }

    private fun watchNetwork() {
        // NetworkState is started once here and again on every pausedChanged emission of false.
        // The collector lives in lifecycleScope and ends when the activity is destroyed.
        NetworkState.start(this)
        lifecycleScope.launch {
            Kiosk.pausedChanged.collect { paused ->
                if (!paused) NetworkState.start(this@MainActivity)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // im Standby weckt eine Berührung das Display und wird verschluckt,
        // damit sie nicht zugleich als Tap ankommt
        if (DisplayControl.blackout.value) {
            // During blackout every event is consumed, and only ACTION_DOWN wakes the display. The
            // rest of that gesture, such as moves and the up event, is swallowed too.
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) DisplayControl.userActive(this)
            return true
        }
        // Only ACTION_DOWN is reported, so one gesture counts once rather than once per move
        // event.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) DisplayControl.userActive(this)
        return super.dispatchTouchEvent(ev)
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Systemleisten werden hier bewusst nicht ausgeblendet
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Echte Maße VOR allem Zeichnen:
        ScreenShape.update(applicationContext.resources.configuration)
        // Portrait is requested only on phone-sized screens. USER_PORTRAIT allows portrait or
        // reverse portrait, depending on the user's rotation setting.
        if (isPhoneScreen(this)) {
            // Smartphone: Hochformat
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
        // Systemleisten bleiben zugänglich
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Started before setContent, so network state is watched from the first frame.
        watchNetwork()
        setContent {
            val theme by vm.theme.collectAsState()
            val uiScale by vm.uiScale.collectAsState()
            // The stored theme id is resolved to a palette, and the UI scale is passed through.
            ImTheme(Palettes.byId(theme), uiScale) {
                // 10 Zurück-Gesten, jeweils weniger als 2 s auseinander,
                // starten eine manuelle Update-Prüfung.
                var backTaps by remember { mutableIntStateOf(0) }
                // The first ever press compares against 0, so the gap is huge and the count starts
                // at 1. Example: presses 1.5 s apart keep counting; a 2.0 s gap restarts at 1; the
                // tenth press in a chain runs the check and resets the count to 0.
                var backTapsAt by remember { mutableLongStateOf(0L) }
                val onBack = {
                    val now = System.currentTimeMillis()
                    backTaps = if (now - backTapsAt < 2000) backTaps + 1 else 1
                    backTapsAt = now
                    if (backTaps >= 10) {
                        backTaps = 0
                        vm.manualUpdateCheck()
                    }
                }
                // Enabled unconditionally, so back never closes the activity here. It only feeds
                // the counter above.
                BackHandler(true, onBack)
                // einmalige Meldung nach einem Update
                val justUpdated = remember { mutableStateOf(Updater.takeJustUpdated(this@MainActivity)) }
                // Ergebnis der manuellen Update-Prüfung
                val updateCheck by vm.updateCheck.collectAsState()
                // während einer Installation deckt UpdateInstallingScreen (unten)
                // alles ab; der Prüfdialog erscheint nur ohne laufende Installation
                val installing by Updater.installing.collectAsState()
                // Example: if installing is non-null while updateCheck holds a result, the dialog
                // is not composed.
                if (installing == null) {
                    updateCheck?.let { state ->
                        UpdateCheckDialog(state) { vm.closeUpdateCheck() }
                    }
                }
                val screen by vm.screen.collectAsState()
                val found by vm.found.collectAsState()
                val busy by vm.busy.collectAsState()
                val message by vm.message.collectAsState()
                val ctx = LocalContext.current
                // Resolved in the current language and handed to vm.connect, vm.useGatewayHint and
                // vm.requestPairing as error texts.
                val notAHub = stringResource(R.string.not_a_gateway)
                val connFailed = stringResource(R.string.error_connection)
                // Meldungen des ViewModels anzeigen
                LaunchedEffect(message) {
                    // Keyed on message, so a toast appears only when the value changes. The
                    // BLOCKED marker becomes localized text; any other message is shown verbatim.
                    message?.let { Toast.makeText(ctx, if (it == AppViewModel.BLOCKED) ctx.getString(R.string.blocked) else it, Toast.LENGTH_LONG).show() }
                }
                // Start: gespeicherte Verbindung prüfen
                LaunchedEffect(Unit) {
                    // Runs once per activity instance, so it runs again after the recreate()
                    // below.
                    vm.useGatewayHint(notAHub, connFailed)
                }
                // nach einem Sprachwechsel die Activity mit der neuen Sprache neu aufbauen
                val languageChanged by vm.languageChanged.collectAsState()
                LaunchedEffect(languageChanged) {
                    if (languageChanged) {
                        // The flag is reset before recreating. Because the ViewModel survives
                        // recreate(), the new instance would otherwise see true again and recreate
                        // endlessly.
                        vm.languageApplied()
                        recreate()
                    }
                }
                val blackout by DisplayControl.blackout.collectAsState()
                // safeDrawing insets keep all content clear of system bars and cutouts, since the
                // bars stay visible.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .appBackground()
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                ) {
                    // Blackout replaces everything: screens, lock screen, overlays and dim shade.
                    if (blackout) {
                        // Standby: schwarzer Bildschirm
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Color.Black)
                        )
                    } else {
                        // außerhalb des Hubs und bei gesperrtem Zugang das Hintergrundbild
                        val blocked by vm.blocked.collectAsState()
                        // True on every screen except Home; on Home, only while access is blocked.
                        val webBg = screen !is Screen.Home || blocked != null
                        if (webBg) {
                            Image(
                                painter = painterResource(R.drawable.web_background),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop
                            )
                        }
                        val locked by AppLock.locked.collectAsState()
                        val pinVersion by AppLock.pinVersion.collectAsState()
                        // deviceSecure is re-read only when resumeTick changes, and hasPin only
                        // when pinVersion changes, not on every recomposition.
                        val deviceSecure = remember(resumeTick.intValue) {
                            AppLock.deviceSecure(this@MainActivity)
                        }
                        // Example: on Home with locked false, no device lock and no PIN,
                        // phoneLockShown is still true, so the hub stays hidden until one of them
                        // exists.
                        val hasPin = remember(pinVersion) { AppLock.hasPin(this@MainActivity) }
                        // Sperrbild im Hub: wenn gesperrt oder weder Displaysperre
                        // noch PIN eingerichtet ist
                        val phoneLockShown = screen is Screen.Home &&
                            (locked || (!deviceSecure && !hasPin))
                        // Selects the base screen. The lock screen and overlays below are drawn on
                        // top of it.
                        when (val current = screen) {
                            Screen.Search -> SearchScreen(
                                found = found,
                                busy = busy,
                                onConnect = { input -> vm.connect(input, notAHub, connFailed) }
                            )
                            is Screen.Pairing -> PairingScreen(
                                code = current.code,
                                expiresAt = current.expiresAt,
                                expired = current.expired,
                                onNewCode = {
                                    vm.requestPairing(current.baseUrl, connFailed)
                                },
                                onBack = { vm.startSearch() }
                            )
                            is Screen.PhoneLogin -> PhoneLoginScreen(
                                login = current,
                                busy = busy,
                                onEmail = { n -> vm.phoneRequestCode(n) },
                                onCode = { c -> vm.phoneConfirm(c) },
                                onChangeEmail = { vm.phoneChangeEmail() },
                                onBack = { vm.startSearch() }
                            )
                            Screen.Home -> {
                                val blocked by vm.blocked.collectAsState()
                                // gesperrter Zugang vor Sperrbild vor Hub
                                when {
                                    // A blocked state wins over the lock screen, and the lock
                                    // screen wins over the hub. The hub is not composed while
                                    // locked.
                                    blocked != null -> BlockedScreen()
                                    phoneLockShown -> Unit // Sperrbild wird direkt unten gezeichnet
                                    else -> HomeRoot(vm)
                                }
                            }
                        }
                        // Drawn after the screen so it covers it. Its BackHandler is composed
                        // after the outer one, so while it is shown, back moves the task to the
                        // background instead of counting presses.
                        if (phoneLockShown) {
                            // Zurück-Geste schickt die App in den Hintergrund
                            BackHandler { moveTaskToBack(true) }
                            // Passes whether a device lock exists, so the screen can offer the
                            // system unlock from requestDeviceUnlock.
                            PhoneLockScreen(
                                hasDeviceCredential = deviceSecure,
                                onUnlock = { requestDeviceUnlock() }
                            )
                        }
                        // Update-Installation: Vollbild über allem
                        installing?.let { UpdateInstallingScreen(it) }
                        // takeJustUpdated is read once per activity instance, and the banner's
                        // close callback clears the value.
                        justUpdated.value?.let { to ->
                            UpdateDoneBanner(to) { justUpdated.value = null }
                        }
                        // Abdunkelung über allem Inhalt
                        DisplayControl.dimShade.collectAsState().value.let { shade ->
                            if (shade > 0f) {
                                // Composed last, so the shade darkens everything, including the
                                // install screen. A shade of 0 adds no layer.
                                Box(
                                    Modifier
                                        .fillMaxSize()
                                        .background(Color.Black.copy(alpha = shade))
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognize the credential screen's result.
         */
        private const val REQ_UNLOCK = 4711
    }
}
