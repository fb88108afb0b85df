package eu.dorretix.smarthome.data

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Eigene Sprache der App, von der Zentrale vorgegeben (Prefs "im_language"). */
object AppLanguage {
    private fun prefs(c: Context) = c.getSharedPreferences("im_language", Context.MODE_PRIVATE)

    /** Kontext mit der gespeicherten Sprache; ohne Vorgabe unverändert. */
    fun wrap(c: Context): Context {
        val tag = get(c)?.takeIf { it.isNotBlank() } ?: return c
        val config = Configuration(c.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return c.createConfigurationContext(config)
    }

    /** Gespeicherter Sprach-Tag; null oder leer = Systemsprache. */
    fun get(c: Context): String? = prefs(c).getString("language", null)

    /** Speichert die Sprache; true nur, wenn sie sich geändert hat. */
    fun set(c: Context, language: String): Boolean {
        if ((get(c) ?: "") == language) return false
        prefs(c).edit().putString("language", language).apply()
        return true
    }
}
