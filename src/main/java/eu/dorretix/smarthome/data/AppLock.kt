package eu.dorretix.smarthome.data

import android.app.KeyguardManager
import android.content.Context
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-Sperre am Handy: eigene PIN (als SHA-256 in den Prefs "im_lock") oder Displaysperre.
 * Nach einer Rückkehr aus dem Hintergrund ist die App gesperrt, sofern eines von beiden existiert.
 */
object AppLock {
    private val _locked = MutableStateFlow(false)
    /** true, solange das Sperrbild entsperrt werden muss. */
    val locked: StateFlow<Boolean> = _locked.asStateFlow()

    private val _pinVersion = MutableStateFlow(0)
    /** Zählt jede Änderung der PIN (setzen, löschen, zurücksetzen). */
    val pinVersion: StateFlow<Int> = _pinVersion.asStateFlow()

    private val _unlockError = MutableStateFlow<String?>(null)
    /** Fehlertext für das Sperrbild, null = keiner. */
    val unlockError: StateFlow<String?> = _unlockError.asStateFlow()

    // cameBack() hat keinen Kontext: der letzte Aufruf mit Kontext liefert ihn.
    private var app: Context? = null
    private var wasBackground = false

    private fun prefs(c: Context) = remember(c).getSharedPreferences("im_lock", Context.MODE_PRIVATE)

    private fun remember(c: Context): Context = c.applicationContext.also { app = it }

    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256").digest(pin.toByteArray()).joinToString("") { "%02x".format(it) }

    fun setUnlockError(t: String?) {
        _unlockError.value = t
    }

    fun unlock() {
        _locked.value = false
        _unlockError.value = null
    }

    /** App kommt in den Vordergrund: nach einem Hintergrund sperren, wenn PIN oder Displaysperre besteht. */
    fun cameBack() {
        if (!wasBackground) return
        wasBackground = false
        val c = app ?: return
        if (hasPin(c) || deviceSecure(c)) _locked.value = true
    }

    fun wentBackground() {
        wasBackground = true
    }

    /** Ob das Gerät eine Displaysperre hat. */
    fun deviceSecure(c: Context): Boolean =
        (remember(c).getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    fun hasPin(c: Context): Boolean = prefs(c).getString("pin", null) != null

    fun setPin(c: Context, pin: String) {
        prefs(c).edit().putString("pin", hash(pin)).apply()
        _pinVersion.value++
    }

    /** Prüft die PIN; eine richtige entsperrt. */
    fun checkPin(c: Context, pin: String): Boolean {
        val ok = prefs(c).getString("pin", null) == hash(pin)
        if (ok) unlock()
        return ok
    }

    /** Löscht PIN und Sperrzustand (Anmeldung, Widerruf, Abmeldung). */
    fun forget(c: Context) {
        prefs(c).edit().remove("pin").remove("reset").apply()
        _locked.value = false
        _pinVersion.value++
    }

    /** Setzt die PIN einmal je neuem Rücksetz-Wert der Zentrale zurück; true, wenn das geschah. */
    fun applyReset(c: Context, pinReset: Long): Boolean {
        val p = prefs(c)
        // Der erste Wert, den die Station sieht, ist kein Auftrag: nur merken.
        if (!p.contains("reset")) {
            p.edit().putLong("reset", pinReset).apply()
            return false
        }
        if (pinReset == 0L || pinReset == p.getLong("reset", 0L)) return false
        p.edit().remove("pin").putLong("reset", pinReset).apply()
        _pinVersion.value++
        return true
    }
}
