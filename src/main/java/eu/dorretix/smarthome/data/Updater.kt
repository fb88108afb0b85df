package eu.dorretix.smarthome.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.kiosk.Kiosk
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Self-Update Client.
 *
 * Sieht ein snapshot eine neuere version_code als die installierte, laedt der
 * Updater die APK vom Server, prueft sha256 und installiert ueber PackageInstaller.
 *
 * Ohne Device-Owner-Status wird nichts installiert ([Result.NotOwner]).
 *
 * Installations-Flow: PackageInstaller-Session anlegen, APK reinschreiben,
 * commit ueber einen Intent auf [InstallResultReceiver].
 *
 * Das installing-Flag zeigt einen Bildschirm-Hinweis; bei Fehlern wird es
 * wieder auf null gesetzt.
 */
object Updater {
    private const val TAG = "ImUpdate"
    /** Prefs mit dem Marker "target": gesetzt bevor commit() greift,
     *  gelesen und geloescht in [takeJustUpdated]. */
    private const val PREFS = "im_update"
    /** Cooldown: derselbe version_code wird ohne force nicht vor Ablauf erneut versucht. */
    private const val RETRY_MS = 30 * 60_000L

    /** Zuletzt versuchte Version und Zeitpunkt (debounce). */
    private var lastTry = 0L
    private var lastCode = 0

    /** Wird mit der aktuell laufenden Install-Version gesetzt.
     *  null = kein Update aktiv. */
    val installing = MutableStateFlow<String?>(null)

    /** Gesetzt, solange ein check() Download/Installation durchfuehrt. */
    @Volatile
    private var running = false

    /** Resultat eines check()-Durchlaufs (fuer testbare Verzweigungen). */
    sealed class Result {
        /** Kein app-Block im snapshot. */
        data object NoApp : Result()
        /** Server gleichauf oder aelter. */
        data object Current : Result()
        /** Kein Device-Owner -> keine Installation. */
        data object NotOwner : Result()
        /** Update laeuft bereits oder derselbe Versuch liegt zu kurz zurueck. */
        data object Busy : Result()
        /** Update läuft. [versionName] dient als "Installiere gerade Y"-Anzeige. */
        data class Installing(val versionName: String) : Result()
        /** Download oder Prüfsumme scheiterten. */
        data object Failed : Result()
    }

    /** Liefert die Version, falls gerade eben auf diese Version aktualisiert wurde.
     *  Liest den Marker aus den Prefs und loescht ihn sofort, sodass
     *  das Update-Overlay nur einmal erscheint. */
    fun takeJustUpdated(context: Context): String? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val target = p.getString("target", null) ?: return null
        p.edit().remove("target").apply()
        return target.takeIf { it == BuildConfig.VERSION_NAME }
    }

    suspend fun check(context: Context, baseUrl: String, app: JSONObject?, force: Boolean = false): Result {
        if (app == null) return Result.NoApp
        val code = app.optInt("version_code", 0)
        if (code <= BuildConfig.VERSION_CODE) return Result.Current
        if (!Kiosk.isOwner(context)) return Result.NotOwner

        // Re-entrancy: nur ein Durchlauf gleichzeitig.
        if (running) return Result.Busy
        if (!force && code == lastCode && System.currentTimeMillis() - lastTry < RETRY_MS) return Result.Busy
        running = true
        lastCode = code
        lastTry = System.currentTimeMillis()
        val name = app.optString("version_name")
        installing.value = name

        return try {
            val apk = File(context.cacheDir, "update.apk")
            val ok = withContext(Dispatchers.IO) {
                download("$baseUrl/app/latest.apk", apk, app.optString("sha256"))
            }
            if (!ok) {
                Log.w(TAG, "Download/Prüfsumme fehlgeschlagen ($code)")
                running = false; installing.value = null
                return Result.Failed
            }
            Log.i(TAG, "Installiere Version $name ($code)")
            // Marker fuer takeJustUpdated() nach dem Neustart.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("target", name).commit()
            withContext(Dispatchers.IO) { install(context, apk) }
            // Das Ergebnis der Installation meldet der InstallResultReceiver.
            running = false
            Result.Installing(name)
        } catch (e: Exception) {
            Log.w(TAG, "Update: $e")
            running = false; installing.value = null
            if (e is CancellationException) throw e
            Result.Failed
        } catch (e: Throwable) {
            running = false; installing.value = null
            throw e
        }
    }

    private fun download(url: String, target: File, sha256: String): Boolean {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000; conn.readTimeout = 60_000
        try {
            if (conn.responseCode != 200) return false
            val md = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { inp ->
                FileOutputStream(target).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        md.update(buf, 0, n); out.write(buf, 0, n)
                    }
                }
            }
            val hex = md.digest().joinToString("") { "%02x".format(it) }
            if (!hex.equals(sha256, ignoreCase = true)) { target.delete(); return false }
            return true
        } finally { conn.disconnect() }
    }

    private fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                setAppPackageName(context.packageName)
                // Ab Android 12: Installation ohne Nutzerbestaetigung anfordern.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { s ->
            try {
                s.openWrite("app.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    s.fsync(out)
                }
            } catch (e: IOException) {
                s.abandon()
                throw e
            }
            // Ab API 31 MUTABLE, damit das System das Ergebnis in den Intent schreiben kann.
            val pi = run {
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags = flags or PendingIntent.FLAG_MUTABLE
                val intent = Intent(context, InstallResultReceiver::class.java)
                PendingIntent.getBroadcast(context, sessionId, intent, flags)
            }
            s.commit(pi.intentSender)
        }
    }
}
