package eu.dorretix.smarthome.data

import android.app.Application
import android.content.Context
import java.util.UUID

/** Gespeicherte Verbindung zur Zentrale (Prefs "im_store"). */
class Store(app: Application) {
    private val prefs = app.getSharedPreferences("im_store", Context.MODE_PRIVATE)

    /** Adresse der gekoppelten Zentrale, z. B. "http://192.168.1.5". */
    var baseUrl: String?
        get() = prefs.getString("base_url", null)
        set(v) = prefs.edit().putString("base_url", v).apply()

    /** Zugangstoken dieser Station. */
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()

    /** Zuletzt für die Anmeldung benutzte E-Mail-Adresse. */
    var lastEmail: String?
        get() = prefs.getString("last_email", null)
        set(v) = prefs.edit().putString("last_email", v).apply()

    /** Vorgegebene Adresse einer Zentrale (Provisionierung), einmalig genutzt. */
    var gatewayHint: String?
        get() = prefs.getString("gateway_hint", null)
        set(v) = prefs.edit().putString("gateway_hint", v).apply()

    /** Feste Kennung dieser Installation, beim ersten Zugriff erzeugt. */
    val deviceUid: String
        get() = prefs.getString("device_uid", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_uid", it).apply() }

    /** Vergisst Zentrale und Token; die E-Mail-Adresse bleibt für die nächste Anmeldung. */
    fun forget() {
        prefs.edit().remove("base_url").remove("token").apply()
    }
}
