/*
 * Runs the app's whole life cycle against a home gateway, from finding one on the network to
 * logging in or pairing, then polling its state every few seconds and publishing everything to the
 * UI through StateFlows. The Store holds the gateway address and token, and api() builds a new
 * client from them on every call, so any change to the store affects the next request. The init
 * block starts either the home poll or the search. Login and pairing write the store and call
 * startHome. A 401 in refresh clears the store and goes back to the search. Two IOExceptions in a
 * row start a rescue scan, which can move the stored address to another gateway. Each successful
 * poll also starts photo sync, the display listener, kiosk pause handling, the display ticker, the
 * charge guard and the update check.
 */
package eu.dorretix.smarthome.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.BatteryManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.WindowManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.dorretix.smarthome.BuildConfig
import eu.dorretix.smarthome.MainActivity
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Api
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.AppNotification
import eu.dorretix.smarthome.data.Discovery
import eu.dorretix.smarthome.data.FoundGateway
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.data.MediaAlbum
import eu.dorretix.smarthome.data.MqttConfig
import eu.dorretix.smarthome.data.Store
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.DisplayService
import eu.dorretix.smarthome.kiosk.Kiosk
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private var discoveryJob: Job? = null
    /**
     * Last MQTT config handed to startDisplayListener. tryGateway resets it to null so the
     * listener reconnects against the new host.
     */
    private var displayConfig: MqttConfig? = null
    private var displayJob: Job? = null
    private var displayTimer: Job? = null
    /**
     * Counts consecutive IOExceptions in refresh. A successful response resets it to 0, and the
     * rescue scan starts when it reaches 2. Non-ok HTTP answers neither raise nor reset it.
     */
    private var failures = 0
    /**
     * Time in milliseconds of the last charge-socket command. chargeGuard uses it to keep commands
     * at least 120 s apart.
     */
    private var lastChargeCommand = 0L
    private var pairingJob: Job? = null
    private var photoJob: Job? = null
    private var pollJob: Job? = null
    private var rescueJob: Job? = null
    /**
     * Album whose photos were last fully synced. syncPhotos compares it by equality, so an
     * unchanged album is not fetched again.
     */
    private var syncedMedia: MediaAlbum? = null

    internal val store = Store(app)
    private val discovery = Discovery(app)

    private val _screen = MutableStateFlow<Screen>(Screen.Search)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    private val _found = MutableStateFlow<List<FoundGateway>>(emptyList())
    val found: StateFlow<List<FoundGateway>> = _found.asStateFlow()

    private val _home = MutableStateFlow<HomeState?>(null)
    val home: StateFlow<HomeState?> = _home.asStateFlow()

    /**
     * Starts as true, so no offline state is shown before the first poll has answered.
     */
    private val _connected = MutableStateFlow(true)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Name reported by the gateway while it answers with 423, otherwise null.
     */
    private val _blocked = MutableStateFlow<String?>(null)
    val blocked: StateFlow<String?> = _blocked.asStateFlow()

    /**
     * A default AlarmFeedback means there is nothing to show. alarm() replaces it when the gateway
     * answers 409.
     */
    private val _alarmFeedback = MutableStateFlow(AlarmFeedback())
    val alarmFeedback: StateFlow<AlarmFeedback> = _alarmFeedback.asStateFlow()

    /**
     * Builds a fresh client from the current store values on every call. An address switch in
     * tryGateway or a new token therefore applies to the next request without resetting anything
     * else.
     */
    internal fun api() = Api(store.baseUrl ?: "", store.token)

    /**
     * Ids of the safety hits seen in the previous successful refresh. They are used to spot hits
     * that are new.
     */
    private var lastSafetyIds: Set<Int> = emptySet()

    private val _rescue = MutableStateFlow<List<RescueGateway>>(emptyList())
    val rescue: StateFlow<List<RescueGateway>> = _rescue.asStateFlow()

    /**
     * Base URL that tryGateway is currently checking, or null. It acts as a lock so only one
     * gateway attempt runs at a time.
     */
    private val _rescueBusy = MutableStateFlow<String?>(null)
    val rescueBusy: StateFlow<String?> = _rescueBusy.asStateFlow()

    companion object {
        // Put into message instead of a readable text when the gateway rejects the token.
        // Observers can then tell this case apart from ordinary messages.
        const val BLOCKED = "__blocked__"
        // Initial scale in percent for phone screens when no scale has been saved yet. Other
        // screens start at 100.
        const val PHONE_SCALE_DEFAULT = 80

        /** Ab einer kleinsten Breite von 600 dp gilt das Gerät als Tablet. */
        fun isTablet(c: Configuration): Boolean =
            c.smallestScreenWidthDp >= 600

        /** Bekannte Abschnitte der Phone-Startseite. */
        val START_SECTIONS = listOf("alarm", "weather", "waste", "scenes", "devices")
    }

    /**
     * Passing null clears the current message.
     */
    fun showMessage(text: String?) {
        _message.value = text
    }

    /**
     * Cancels polling and pairing first, so neither loop can overwrite the Search screen
     * afterwards, and clears the earlier results. Browsing runs for the whole life of
     * discoveryJob. If it has found nothing after 3 s, a subnet scan runs alongside it. Cancelling
     * discoveryJob stops both.
     */
    fun startSearch() {
        pollJob?.cancel()
        pairingJob?.cancel()
        _screen.value = Screen.Search
        _found.value = emptyList()
        discoveryJob?.cancel()
        discoveryJob = viewModelScope.launch {
            // A child coroutine, so browsing keeps going while the parent waits and then scans.
            launch {
                discovery.browse().collect { gw ->
                    _found.update { list -> if (list.any { it.baseUrl == gw.baseUrl }) list else list + gw }
                }
            }
            delay(3000L)
            // Erst wenn nach 3 s nichts gefunden wurde, das Subnetz absuchen.
            if (_found.value.isEmpty()) {
                // Uses the same baseUrl check as browsing, so a gateway found by both sources is
                // listed only once.
                discovery.scanSubnet().collect { gw ->
                    _found.update { list -> if (list.any { it.baseUrl == gw.baseUrl }) list else list + gw }
                }
            }
        }
    }

    fun connect(address: String, notGatewayText: String, errorText: String) {
        val trimmed = address.trim()
        val base = (if (!trimmed.startsWith("http")) "http://$trimmed" else trimmed).trimEnd('/')
        viewModelScope.launch {
            _busy.value = true
            try {
                // Only an address that passes Api.isGateway leads to the login screen. Otherwise
                // the given text is shown and the screen stays unchanged.
                if (!Api.isGateway(base)) {
                    _message.value = notGatewayText
                    return@launch
                }
                discoveryJob?.cancel()
                // The email field is prefilled with the last email that successfully received a
                // code.
                _screen.value = Screen.PhoneLogin(base, store.lastEmail ?: "")
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Resolves error texts through the context from AppLanguage.wrap, so they follow the app's
     * language setting.
     */
    private fun str(id: Int): String = AppLanguage.wrap(getApplication()).getString(id)

    fun phoneRequestCode(email: String) {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        val mail = email.trim().lowercase(Locale.ROOT)
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            _screen.value = s.copy(email = mail, error = str(R.string.phone_err_email))
            return
        }
        viewModelScope.launch {
            _busy.value = true
            try {
                val body = JSONObject()
                    .put("uid", store.deviceUid)
                    .put("email", mail)
                    .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("name", Build.MODEL)
                    .put("lang", Locale.getDefault().language)
                // Zeitüberschreitung wird getrennt von anderen Verbindungsfehlern gemeldet.
                var timedOut = false
                // SocketTimeoutException is a subclass of IOException, so it must be caught first.
                // Otherwise a slow gateway would be reported as a general connection error.
                val result = try {
                    Api(s.baseUrl).postSlow("handy/code", body)
                } catch (e: SocketTimeoutException) {
                    timedOut = true
                    null
                } catch (e: IOException) {
                    null
                }
                when {
                    result == null -> _screen.value = s.copy(
                        email = mail,
                        error = str(if (timedOut) R.string.phone_err_slow else R.string.error_connection)
                    )
                    // A 404 without an error text is reported as an outdated gateway. A 404 that
                    // carries an error text falls through to the mapping below.
                    result.status == 404 && result.error.isEmpty() -> _screen.value = s.copy(
                        email = mail,
                        error = str(R.string.phone_err_old_gateway)
                    )
                    // The email is remembered only after a code was sent. Without expires_in the
                    // code lasts 600 s, so expiresAt is now plus 600,000 ms.
                    result.ok -> {
                        store.lastEmail = mail
                        _screen.value = s.copy(
                            email = mail,
                            request = result.json.optInt("request"),
                            secret = result.json.optString("secret"),
                            expiresAt = System.currentTimeMillis() + result.json.optLong("expires_in", 600L) * 1000,
                            error = null
                        )
                    }
                    else -> {
                        // Known error codes get their own text. Any other code falls back to the
                        // connection error.
                        val errorRes = when (result.json.optString("error")) {
                            "throttled" -> R.string.phone_err_throttled
                            "invalid_email" -> R.string.phone_err_email
                            "mail_failed" -> R.string.phone_err_mail
                            else -> R.string.error_connection
                        }
                        _screen.value = s.copy(email = mail, error = str(errorRes))
                    }
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Sends the request id and secret from the current PhoneLogin state. Non-digits are removed
     * from the code, so "123 456" is sent as "123456". The confirm call gets a 30,000 argument in
     * place of the default used elsewhere.
     */
    fun phoneConfirm(code: String) {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        viewModelScope.launch {
            _busy.value = true
            try {
                val body = JSONObject()
                    .put("request", s.request)
                    .put("secret", s.secret)
                    .put("code", code.filter { it.isDigit() })
                val result = try {
                    Api(s.baseUrl).postSlow("handy/bestaetigen", body, 30000)
                } catch (e: IOException) {
                    null
                }
                // Only an ok answer with a non-blank token logs in. The store is written before
                // startHome, because its poll loop and the icon loader read the address and token
                // from there.
                if (result != null && result.ok && result.json.optString("token").isNotBlank()) {
                    store.baseUrl = s.baseUrl
                    store.token = result.json.optString("token")
                    AppLock.forget(getApplication())
                    AppLock.unlock()
                    startHome()
                    return@launch
                }
                // expired, locked and unknown reset the request and secret, which returns the
                // screen to the email step. throttled and invalid keep them so the same code can
                // be retried. A missing response gives the connection error.
                _screen.value = when (result?.json?.optString("error")) {
                    "expired" -> s.copy(request = 0, secret = "", error = str(R.string.phone_err_expired))
                    "throttled" -> s.copy(error = str(R.string.phone_err_throttled))
                    "locked", "unknown" -> s.copy(request = 0, secret = "", error = str(R.string.phone_err_locked))
                    "invalid" -> s.copy(error = str(R.string.phone_err_code))
                    else -> s.copy(error = str(R.string.error_connection))
                }
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Setting request to 0 and the secret to blank returns to email entry, in the same way as the
     * expiry cases in phoneConfirm. The typed email is kept.
     */
    fun phoneChangeEmail() {
        val s = _screen.value as? Screen.PhoneLogin ?: return
        _screen.value = s.copy(request = 0, secret = "", error = null)
    }

    /**
     * The hint is used only once. It is cleared before connect, even if that connect fails, and
     * only while there is no token and the Search screen is showing.
     */
    fun useGatewayHint(notGatewayText: String, errorText: String) {
        val hint = store.gatewayHint ?: return
        if (store.token == null && _screen.value == Screen.Search) {
            store.gatewayHint = null
            connect(hint, notGatewayText, errorText)
        }
    }

    /**
     * Reports the device as tablet or phone using isTablet, which means a smallest width of at
     * least 600 dp.
     */
    fun requestPairing(base: String, errorText: String) {
        pairingJob?.cancel()
        pairingJob = viewModelScope.launch {
            val tablet = isTablet(getApplication<Application>().resources.configuration)
            val body = JSONObject()
                .put("uid", store.deviceUid)
                .put("kind", if (tablet) "tablet" else "phone")
                .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                .put("name", Build.MODEL)
            val result = try {
                Api(base).post("kopplung", body)
            } catch (e: IOException) {
                null
            }
            // On failure the screen stays as it is and discovery keeps running. Discovery stops
            // only once a pairing request has been accepted.
            if (result == null || !result.ok) {
                _message.value = errorText
                return@launch
            }
            discoveryJob?.cancel()
            val request = result.json.optInt("request")
            val secret = result.json.optString("secret")
            // Same expiry rule as the phone login: expires_in in seconds, with 600 when it is
            // missing.
            val expiresAt = System.currentTimeMillis() + result.json.optLong("expires_in", 600L) * 1000
            _screen.value = Screen.Pairing(base, result.json.optString("code"), expiresAt)
            // Alle 2 s nachfragen, bis die Kopplung bestätigt, abgelehnt oder abgelaufen ist.
            while (isActive) {
                delay(2000L)
                val poll = try {
                    Api(base).get("kopplung/$request?secret=$secret")
                } catch (e: IOException) {
                    null
                }
                // IO errors and unknown statuses, such as one still waiting, give no match, so
                // polling simply continues.
                when (poll?.json?.optString("status")) {
                    "active" -> {
                        store.baseUrl = base
                        // The token from the status answer is stored before startHome reads it.
                        store.token = poll?.json?.optString("token")
                        startHome()
                        return@launch
                    }
                    "expired", "unknown", "blocked" -> {
                        // Marks the pairing as expired only if the Pairing screen is still
                        // showing. Any other screen is left unchanged.
                        _screen.update { (it as? Screen.Pairing)?.copy(expired = true) ?: it }
                        return@launch
                    }
                }
                // A local deadline ends the loop even if the gateway stops answering.
                if (System.currentTimeMillis() > expiresAt) {
                    _screen.update { (it as? Screen.Pairing)?.copy(expired = true) ?: it }
                    return@launch
                }
            }
        }
    }

    /**
     * Stops discovery, points CustomIconLoader at the current credentials and replaces any earlier
     * poll loop, so only one loop runs at a time.
     */
    private fun startHome() {
        discoveryJob?.cancel()
        CustomIconLoader.configure(store.baseUrl, store.token)
        _screen.value = Screen.Home
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Starting at 0 makes the first pass send a heartbeat at once. After that, a heartbeat
            // goes out at most every 60 s, checked once per poll.
            var lastHeartbeat = 0L
            while (isActive) {
                refresh()
                if (System.currentTimeMillis() - lastHeartbeat > 60_000L) {
                    lastHeartbeat = System.currentTimeMillis()
                    heartbeat()
                }
                // The wait comes after refresh, so one cycle takes the refresh time plus 3 s.
                delay(3000L)
            }
        }
    }

    /**
     * Called by the poll loop and after user commands. Status 423 only marks the gateway as
     * blocked. 401 drops all credentials. Ok replaces the home state. Other statuses change
     * nothing except clearing blocked.
     */
    suspend fun refresh() {
        try {
            val r = api().get("zustand")
            // A blank name is replaced with a placeholder, so a non-null value always means
            // blocked.
            _blocked.value = if (r.status == 423) r.json.optString("name").ifBlank { "\u2013" } else null
            if (r.status == 423) {
                _connected.value = true
                return
            }
            if (r.status == 401) {
                store.forget()
                AppLock.forget(getApplication())
                _home.value = null
                _message.value = BLOCKED
                // startSearch cancels pollJob, which is the coroutine running this code when it is
                // called from the loop. The loop ends at its next suspension.
                startSearch()
                return
            }
            // A successful answer resets the failure count and stops any rescue scan that is
            // running.
            if (r.ok) {
                _home.value = HomeState.parse(r.json)
                _connected.value = true
                failures = 0
                stopRescue()
                _home.value?.voices?.let { Speech.setVoices(it) }
                _home.value?.settings?.language?.let { language ->
                    Speech.setLanguage(language.ifBlank { null })
                    // AppLanguage.set returning true raises languageChanged, which stays set until
                    // languageApplied is called.
                    if (AppLanguage.set(getApplication(), language)) {
                        _languageChanged.value = true
                    }
                }
                // Only a non-blank theme that differs from the current one is taken over. It is
                // saved to the same "im_theme" preferences that _theme is read from at startup.
                _home.value?.settings?.theme?.let { theme ->
                    if (theme.isNotBlank() && theme != _theme.value) {
                        _theme.value = theme
                        getApplication<Application>().getSharedPreferences("im_theme", Context.MODE_PRIVATE).edit()
                            .putString("theme", theme).apply()
                    }
                }
                _home.value?.settings?.let { settings ->
                    if (AppLock.applyReset(getApplication(), settings.pinReset)) {
                        _message.value = getApplication<Application>().getString(R.string.lock_reset_done)
                    }
                }
                // Only ids not seen last time wake the display. For example, {3} followed by {3,
                // 7} gives {7} and wakes it, while {3, 7} followed by {3} gives an empty set and
                // does not.
                _home.value?.let { state ->
                    val ids = safetyHits(state).map { it.id }.toSet()
                    // A new hit wakes a blacked-out screen.
                    if ((ids - lastSafetyIds).isNotEmpty()) DisplayControl.userActive(getApplication())
                    lastSafetyIds = ids
                    AlarmTestRun.take(state.alarmTest)
                }
                // The side tasks run in their own coroutine so the poll loop is not held up. The
                // state is read again there, so it can already be newer than the one parsed above.
                // Each helper has its own guard against running twice.
                viewModelScope.launch {
                    val state = _home.value ?: return@launch
                    syncPhotos(state.media)
                    startDisplayListener(state.mqtt)
                    applyKioskPause(r.json.optBoolean("kiosk_paused"))
                    startDisplayTicker()
                    chargeGuard()
                    Updater.check(getApplication(), store.baseUrl ?: "", state.app)
                }
            }
        } catch (e: IOException) {
            // Only IOExceptions count as lost connection. From the second one in a row a rescue
            // scan starts, and startRescue ignores repeated calls while its job is active.
            _connected.value = false
            // Ab dem zweiten Fehlschlag in Folge nach der Zentrale suchen.
            if (++failures >= 2) startRescue()
        }
    }

    /**
     * Returns null for a URL that cannot be parsed. A null URL is parsed as an empty string.
     */
    private fun host(url: String?): String? = runCatching { URI(url ?: "").host }.getOrNull()

    /**
     * Also clears the list and the busy marker, so no leftover rescue choices remain on screen.
     */
    private fun stopRescue() {
        rescueJob?.cancel()
        rescueJob = null
        _rescue.value = emptyList()
        _rescueBusy.value = null
    }

    /**
     * While the connection is down, each pass scans the subnet for up to 12 s, publishes the
     * gateways found, switches on its own when exactly one non-current gateway answers, then waits
     * 20 s. A successful refresh sets connected again, which ends the loop, and it also calls
     * stopRescue.
     */
    private fun startRescue() {
        if (rescueJob?.isActive == true) return
        rescueJob = viewModelScope.launch {
            // Prüft eine gefundene Adresse und führt sie je Gateway-ID höchstens einmal;
            // die bisher verwendete Adresse hat Vorrang.
            suspend fun add(seen: LinkedHashMap<String, RescueGateway>, gateway: FoundGateway) {
                // Any exception while querying info, not only IO, simply skips this candidate.
                val json = try {
                    Api(gateway.baseUrl).get("info").json
                } catch (e: Exception) {
                    return
                }
                if (json.optString("product") != "iM Smart Home Gateway") return
                // The key is gateway_id, or else the host, or else the whole base URL. The same
                // gateway reached at two addresses is therefore kept once.
                val id = json.optString("gateway_id").ifBlank { host(gateway.baseUrl) ?: gateway.baseUrl }
                val current = host(gateway.baseUrl) == host(store.baseUrl)
                val known = seen[id]
                // A known id is replaced only by its current-address entry. If the gateway is
                // first seen at a new IP and then at the stored one, the stored one wins.
                if (known == null || current && !known.current) {
                    seen[id] = RescueGateway(id, json.optString("home").ifBlank { gateway.name }, gateway.baseUrl, current)
                    _rescue.value = seen.values.toList()
                }
            }

            while (isActive && !_connected.value) {
                val seen = LinkedHashMap<String, RescueGateway>()
                // Gateways collected before the timeout stay in seen, and the scan is cancelled.
                withTimeoutOrNull(12_000L) {
                    discovery.scanSubnet().collect { add(seen, it) }
                }
                val list = seen.values.toList()
                _rescue.value = list
                // Connection came back during the scan, so the loop stops without switching.
                if (_connected.value) return@launch
                // Genau eine andere Zentrale gefunden: selbstständig dorthin wechseln.
                val only = list.singleOrNull()
                // pairIfRejected is false here, so an automatic switch never drops the stored
                // credentials.
                if (only != null && !only.current) {
                    tryGateway(only.baseUrl, false)
                }
                delay(20_000L)
            }
        }
    }

    /**
     * The user's pick may start a new pairing if the chosen gateway rejects the token.
     */
    fun chooseGateway(baseUrl: String) {
        viewModelScope.launch {
            tryGateway(baseUrl, true)
        }
    }

    /**
     * A call made while another attempt runs returns at once; it is not queued. The finally block
     * always releases the lock, including on the early returns.
     */
    private suspend fun tryGateway(baseUrl: String, pairIfRejected: Boolean) {
        if (_rescueBusy.value != null) return
        _rescueBusy.value = baseUrl
        try {
            val result = try {
                // Tries the stored token against the candidate address before anything is changed.
                Api(baseUrl, store.token).get("zustand")
            } catch (e: IOException) {
                null
            } ?: return
            // 423 is accepted because a blocked gateway still knows the token. A 401 on a user
            // pick drops the credentials, stops polling and starts pairing at that address. Every
            // other failure returns with nothing changed.
            if (!result.ok && result.status != 423) {
                if (result.status == 401 && pairIfRejected) {
                    stopRescue()
                    store.forget()
                    _home.value = null
                    pollJob?.cancel()
                    requestPairing(baseUrl, getApplication<Application>().getString(R.string.error_connection))
                }
                return
            }
            Log.i("ImApp", "Gateway-Adresse gewechselt: " + store.baseUrl + " \u2192 " + baseUrl)
            // Switches the stored address. Clearing displayConfig and cancelling the listener
            // makes the next startDisplayListener reconnect to the new host, and refresh runs at
            // once instead of waiting for the next poll.
            store.baseUrl = baseUrl
            CustomIconLoader.configure(store.baseUrl, store.token)
            displayConfig = null
            displayJob?.cancel()
            refresh()
        } finally {
            _rescueBusy.value = null
        }
    }

    /**
     * Returns null when no bytes arrive or decoding fails. Decoding runs on the Default
     * dispatcher, off the main thread.
     */
    suspend fun cameraSnapshot(id: Int): ImageBitmap? {
        val bytes = api().bytes("kamera/$id/bild") ?: return null
        return withContext(Dispatchers.Default) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }
    }

    private val _updateCheck = MutableStateFlow<UpdateCheck?>(null)
    /** Ergebnis der manuellen Prüfung; null = keine Prüfung angezeigt. */
    val updateCheck: StateFlow<UpdateCheck?> = _updateCheck.asStateFlow()

    /**
     * Starts from the saved theme, or an empty string when none is saved.
     */
    private val _theme = MutableStateFlow(
        getApplication<Application>().getSharedPreferences("im_theme", Context.MODE_PRIVATE)
            .getString("theme", "") ?: ""
    )
    /** Farbschema, lokal gespeichert und beim Abruf aus den Zentraleinstellungen übernommen. */
    val theme: StateFlow<String> = _theme.asStateFlow()

    // --- Phone-/Tablet-Einstellungen ---

    private val _uiScale = MutableStateFlow(phonePrefs().getInt(
        "ui_scale",
        if (isPhoneScreen(getApplication())) AppViewModel.PHONE_SCALE_DEFAULT else 100
    ))
    /** Darstellungsgröße in Prozent. */
    val uiScale: StateFlow<Int> = _uiScale.asStateFlow()

    private val _phoneStart = MutableStateFlow(parseStart(phonePrefs().getString("start_layout", null)))
    /** Reihenfolge der Startabschnitte samt Sichtbarkeit. */
    val phoneStart: StateFlow<List<Pair<String, Boolean>>> = _phoneStart.asStateFlow()

    /**
     * One preferences file holds both the scale and the start layout.
     */
    private fun phonePrefs() = getApplication<Application>().getSharedPreferences("im_phone", Context.MODE_PRIVATE)

    /** Rundet auf 5-%-Schritte ab und begrenzt auf 50–100 %. */
    fun setPhoneScale(percent: Int) {
        // Rounds down to a multiple of 5, then clamps. For example, 87 becomes 85, 43 becomes 40
        // and then 50, and 120 becomes 100.
        val p = ((percent / 5) * 5).coerceIn(50, 100)
        _uiScale.value = p
        phonePrefs().edit().putInt("ui_scale", p).apply()
    }

    /**
     * Saved as key:flag pairs, for example "alarm:0,weather:1".
     */
    fun setPhoneStart(list: List<Pair<String, Boolean>>) {
        _phoneStart.value = list
        phonePrefs().edit()
            .putString("start_layout", list.joinToString(",") { "${it.first}:${if (it.second) 1 else 0}" })
            .apply()
    }

    /**
     * Unknown keys are dropped, and for a duplicate key the first entry wins. A part without a
     * colon counts as visible. Sections that are missing are appended in START_SECTIONS order, all
     * visible except alarm. For example, "weather:0,foo:1,alarm" gives weather hidden, alarm
     * visible, then waste, scenes and devices visible. A null value gives the defaults.
     */
    private fun parseStart(raw: String?): List<Pair<String, Boolean>> {
        val parsed = (raw ?: "").split(',').mapNotNull { part ->
            val key = part.substringBefore(':')
            if (key !in AppViewModel.START_SECTIONS) null else key to (part.substringAfter(':', "1") != "0")
        }.distinctBy { it.first }
        return parsed + AppViewModel.START_SECTIONS.filter { key -> parsed.none { it.first == key } }
            .map { it to (it != "alarm") }
    }

    /** Adresse der gekoppelten Zentrale, leer wenn keine gespeichert ist. */
    fun getGatewayUrl(): String = store.baseUrl ?: ""

    /** Meldet diese Station bei der Zentrale ab und kehrt zur Suche zurück. */
    fun unpair(failText: String) {
        // Busy covers only the network call. On failure the local credentials are kept.
        viewModelScope.launch {
            _busy.value = true
            val response = try {
                api().post("abmelden", JSONObject())
            } catch (e: IOException) {
                null
            }
            _busy.value = false
            // 401 zählt ebenso als Erfolg: die Sitzung ist ohnehin ungültig.
            if (response == null || (!response.ok && response.status != 401)) {
                _message.value = failText
                return@launch
            }
            // Polling stops before the store and the home state are cleared, then the search
            // starts again.
            pollJob?.cancel()
            store.forget()
            AppLock.forget(getApplication())
            _home.value = null
            startSearch()
        }
    }

    private val _languageChanged = MutableStateFlow(false)
    /** Wird nach einem Sprachwechsel gesetzt, bis [languageApplied] aufgerufen wird. */
    val languageChanged: StateFlow<Boolean> = _languageChanged.asStateFlow()

    fun languageApplied() {
        _languageChanged.value = false
    }

    fun closeUpdateCheck() {
        _updateCheck.value = null
    }

    /** Prüft auf Wunsch über die Zentrale, ob ein App-Update vorliegt. */
    fun manualUpdateCheck() {
        // Ignores the request while a check is already running.
        if (_updateCheck.value == UpdateCheck.Checking) return
        _updateCheck.value = UpdateCheck.Checking
        viewModelScope.launch {
            val response = try {
                api().post("app-update")
            } catch (e: IOException) {
                null
            }
            // An unreachable gateway or a non-ok answer both show as Offline.
            if (response == null || !response.ok) {
                _updateCheck.value = UpdateCheck.Offline
                return@launch
            }
            val result = Updater.check(
                getApplication(), store.baseUrl ?: "",
                response.json.optJSONObject("app"), true
            )
            // A JSON null or a blank error both become null.
            val gatewayError = if (response.json.isNull("error")) null
                               else response.json.optString("error").takeIf { it.isNotBlank() }
            _updateCheck.value = UpdateCheck.Done(result, gatewayError)
        }
    }

    private val _photos = MutableStateFlow<List<File>>(emptyList())
    val photos: StateFlow<List<File>> = _photos.asStateFlow()

    private val _notifications = MutableStateFlow<List<AppNotification>>(emptyList())
    val notifications: StateFlow<List<AppNotification>> = _notifications.asStateFlow()

    /**
     * Skipped when the album is unchanged or a sync is still running. syncedMedia is set only when
     * the job has finished, so an album that changes during a run is handled by a later refresh.
     * Files already on disk are not downloaded again. Failed downloads are left out of the list.
     */
    private fun syncPhotos(media: MediaAlbum?) {
        if (media == syncedMedia || photoJob?.isActive == true) return
        val dir = File(getApplication<Application>().filesDir, "photos").apply { mkdirs() }
        photoJob = viewModelScope.launch {
            val files = withContext(Dispatchers.IO) {
                media?.files.orEmpty().mapNotNull { name ->
                    val file = File(dir, File(name).name)
                    if (!file.exists()) {
                        val bytes = try {
                            api().bytes(name)
                        } catch (e: IOException) {
                            null
                        } ?: return@mapNotNull null
                        file.writeBytes(bytes)
                    }
                    file
                }
            }
            _photos.value = files
            syncedMedia = media
        }
    }

    /**
     * With an unchanged config, null returns at once, and a non-null config restarts only if its
     * job has ended. A changed config cancels the old listener first.
     */
    private fun startDisplayListener(cfg: MqttConfig?) {
        if (cfg == displayConfig) {
            if (cfg == null) return
            if (displayJob?.isActive == true) return
        }
        displayJob?.cancel()
        displayConfig = cfg
        val application = getApplication<Application>()
        if (cfg != null && cfg.topics.isNotEmpty()) {
            // Without a host in the stored address there is nothing to connect to. The old job is
            // already cancelled at this point.
            val host = runCatching { URI(store.baseUrl ?: "").host }.getOrNull() ?: return
            DisplayService.start(application)
            displayJob = viewModelScope.launch {
                DisplayControl.listen(application, host, cfg)
            }
            return
        }
        // A null config or one without topics stops the display service.
        DisplayService.stop(application)
    }

    private fun applyKioskPause(paused: Boolean) {
        val application = getApplication<Application>()
        // Acts only when the app is the device owner and the paused state actually changes.
        if (!Kiosk.isOwner(application) || Kiosk.isPaused(application) == paused) return
        Kiosk.setPaused(application, paused)
        DisplayService.refreshNotification(application)
        if (paused) {
            Kiosk.release(application)
        } else {
            Kiosk.apply(application)
            // Bringing MainActivity back after a resume is best effort, and a failing start is
            // swallowed.
            runCatching {
                application.startActivity(
                    Intent(application, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        Log.i("ImOwner", if (paused) "Kiosk pausiert (Web-Verwaltung)" else "Kiosk wieder aktiv (Web-Verwaltung)")
    }

    private fun startDisplayTicker() {
        // A single ticker at a time, calling DisplayControl.tick every 60 s.
        if (displayTimer?.isActive == true) return
        val application = getApplication<Application>()
        displayTimer = viewModelScope.launch {
            while (isActive) {
                DisplayControl.tick(application)
                delay(60_000L)
            }
        }
    }

    /** Schaltet die Ladesteckdose je nach Akkustand ein oder aus, höchstens alle 2 min. */
    private suspend fun chargeGuard() {
        // Needs a charge entity, a battery broadcast, a positive scale and a non-negative level.
        // Otherwise it returns without doing anything.
        val settings = _home.value?.settings ?: return
        if (settings.chargeEntity <= 0) return
        val intent = getApplication<Application>()
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val scale = intent.getIntExtra("scale", 100).takeIf { it > 0 } ?: return
        val level = intent.getIntExtra("level", -1).takeIf { it >= 0 } ?: return
        // Integer percent. Level 45 on scale 50 gives 90.
        val percent = level * 100 / scale
        val plugged = intent.getIntExtra("plugged", 0) != 0
        // For example, with low set to 20, 18 % on battery turns the socket on. With high set to
        // 90, 95 % while plugged in turns it off. Any level in between does nothing.
        val command = when {
            percent <= settings.chargeLow && !plugged -> "on"
            percent >= settings.chargeHigh && plugged -> "off"
            else -> return
        }
        // The time limit is checked only once a command is due. The timestamp is set before
        // sending, so a failed send also waits 2 min before the next try.
        if (System.currentTimeMillis() - lastChargeCommand < 120_000L) return
        lastChargeCommand = System.currentTimeMillis()
        Log.i("ImCharge", "Akku $percent %, Strom ${if (plugged) "ja" else "nein"} \u2192 Ladesteckdose $command")
        try {
            api().post("befehl", JSONObject().put("entity", settings.chargeEntity).put("command", command))
            // Sends a heartbeat right away so the gateway sees the new state.
            heartbeat()
        } catch (e: IOException) {
        }
    }

    /**
     * Reports capacity from BatteryManager, charging from the plugged extra, the app version, the
     * screen size and DisplayControl.systemTimeout. Send errors are ignored.
     */
    private suspend fun heartbeat() {
        val application = getApplication<Application>()
        val manager = application.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val intent = application.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val charging = (intent?.getIntExtra("plugged", 0) ?: 0) != 0
        val body = JSONObject()
            .put("battery", manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
            .put("charging", charging)
            .put("version", BuildConfig.VERSION_NAME)
            .put("screen_w", screenSize(application).first)
            .put("screen_h", screenSize(application).second)
            .put("screen_timeout", DisplayControl.systemTimeout(application))
        try {
            api().post("lebenszeichen", body)
        } catch (e: IOException) {
        }
    }

    /**
     * Both branches give the pixel size of the whole display rather than the app window.
     */
    private fun screenSize(ctx: Context): Pair<Int, Int> {
        val manager = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = manager.maximumWindowMetrics.bounds
            bounds.width() to bounds.height()
        } else {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            manager.defaultDisplay.getRealMetrics(metrics)
            metrics.widthPixels to metrics.heightPixels
        }
    }

    /**
     * A successful command triggers an immediate refresh instead of waiting for the next poll.
     */
    fun command(entityId: Int, command: String, value: String? = null, failText: String) {
        viewModelScope.launch {
            val body = JSONObject().put("entity", entityId).put("command", command)
            if (value != null) body.put("value", value)
            val result = try {
                api().post("befehl", body)
            } catch (e: IOException) {
                null
            }
            if (result == null || !result.ok) _message.value = failText else refresh()
        }
    }

    /**
     * Sends close to each entity in turn. A failure does not stop the rest, and refresh always
     * runs afterwards.
     */
    fun closeLeakAlarm(entityIds: List<Int>) {
        viewModelScope.launch {
            var failed = false
            for (id in entityIds) {
                try {
                    if (!api().post("befehl", JSONObject().put("entity", id).put("command", "close")).ok) failed = true
                } catch (e: IOException) {
                    failed = true
                }
            }
            if (failed) _message.value = getApplication<Application>().getString(R.string.command_failed)
            refresh()
        }
    }

    /**
     * Any failure keeps the previous list. A missing level becomes "info".
     */
    fun loadNotifications() {
        viewModelScope.launch {
            val result = try {
                api().get("benachrichtigungen")
            } catch (e: IOException) {
                null
            } ?: return@launch
            if (!result.ok) return@launch
            val items = result.json.optJSONArray("items") ?: return@launch
            _notifications.value = (0 until items.length()).map { i ->
                val item = items.getJSONObject(i)
                AppNotification(
                    item.optInt("id"),
                    item.optString("level", "info"),
                    item.optString("title"),
                    item.optString("body"),
                    item.optBoolean("read"),
                    item.optLong("at")
                )
            }
        }
    }

    /** Markiert lokal als gelesen bzw. löscht und meldet die Änderung an die Zentrale. */
    fun updateNotifications(id: Int? = null, level: String? = null, all: Boolean = false, delete: Int? = null) {
        // Changes the list locally before contacting the gateway. A deleted id is removed, even if
        // it also matches read. A level marks every notification of that level as read. Send
        // errors are ignored and the local change stays.
        _notifications.value = _notifications.value.mapNotNull { n ->
            when {
                delete != null && n.id == delete -> null
                all || (id != null && n.id == id) || (level != null && n.level == level) -> n.copy(read = true)
                else -> n
            }
        }
        viewModelScope.launch {
            val body = JSONObject()
            if (delete != null) body.put("delete", delete)
            if (id != null) body.put("read", id)
            if (level != null) body.put("level", level)
            if (all) body.put("all", true)
            try {
                api().post("benachrichtigungen", body)
            } catch (e: IOException) {
            }
        }
    }

    /**
     * Updates the home state locally first. On failure only the message is shown, and the next
     * refresh replaces the local value with the gateway's.
     */
    fun saveHomeEntities(ids: List<Int>, failText: String) {
        _home.value?.let { state ->
            _home.value = state.copy(settings = state.settings.copy(homeEntities = ids))
        }
        viewModelScope.launch {
            val result = try {
                api().post("einstellungen", JSONObject().put("home_entities", JSONArray(ids)))
            } catch (e: IOException) {
                null
            }
            if (result == null || !result.ok) _message.value = failText
        }
    }

    fun scene(id: Int, okText: String, failText: String) {
        viewModelScope.launch {
            val result = try {
                api().post("szene/$id")
            } catch (e: IOException) {
                null
            }
            _message.value = if (result != null && result.ok) okText else failText
        }
    }

    /**
     * 403 means a wrong PIN and 423 means locked. 409 stores the action and PIN together with the
     * open items returned by the gateway. Success triggers an immediate refresh.
     */
    fun alarm(
        action: String,
        pin: String?,
        force: Boolean = false,
        wrongText: String,
        lockedText: String,
        failText: String
    ) {
        viewModelScope.launch {
            val body = JSONObject().put("action", action).put("force", force)
            if (pin != null) body.put("pin", pin)
            val result = try {
                api().post("alarm", body)
            } catch (e: IOException) {
                null
            }
            when {
                result != null && result.ok -> refresh()
                result != null && result.status == 403 -> _message.value = wrongText
                result != null && result.status == 423 -> _message.value = lockedText
                result != null && result.status == 409 -> _alarmFeedback.value = AlarmFeedback(action, pin,
                    result.json.optJSONArray("open")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty())
                else -> _message.value = failText
            }
        }
    }

    fun clearAlarmFeedback() {
        _alarmFeedback.value = AlarmFeedback()
    }

    // After every property: a fast gateway can answer the first poll before the coroutine suspends.
    init {
        // The home poll starts only when both the address and the token are stored. Otherwise
        // discovery starts.
        if (store.baseUrl != null && store.token != null) startHome() else startSearch()
    }

    /**
     * current is true when the host matches the stored gateway address.
     */
    data class RescueGateway(
        val id: String,
        val name: String,
        val baseUrl: String,
        val current: Boolean
    )

    /**
     * Checking blocks repeated checks. Done carries the updater result and an optional gateway
     * error. Offline covers an unreachable gateway and non-ok answers.
     */
    sealed class UpdateCheck {
        data object Checking : UpdateCheck()
        data class Done(val result: Updater.Result, val gatewayError: String?) : UpdateCheck()
        data object Offline : UpdateCheck()
    }
}
