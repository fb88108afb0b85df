package eu.dorretix.smarthome.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Wi-Fi state, scan results and joining a network for the Wi-Fi page (the app is device owner in kiosk use). */
@Suppress("DEPRECATION")
object WifiControl {
    /** A network from the scan; SSIDs are unique in [nets], [level] is 0..4 bars. */
    data class Net(val ssid: String, val security: Security, val level: Int)

    /** Kind of protection, which decides the password rules. */
    enum class Security { OPEN, WEP, WPA }

    /** The network the device is on (or joining). */
    data class Current(val ssid: String, val connected: Boolean)

    private val _enabled = MutableStateFlow(false)
    private val _nets = MutableStateFlow<List<Net>>(emptyList())
    private val _current = MutableStateFlow<Current?>(null)

    /** Whether Wi-Fi is switched on. */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    /** Visible networks, strongest first. */
    val nets: StateFlow<List<Net>> = _nets.asStateFlow()

    /** The current connection, or null. */
    val current: StateFlow<Current?> = _current.asStateFlow()

    private var receiver: BroadcastReceiver? = null

    private fun wifi(c: Context) = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /** Listens for scan and state changes and refreshes at once. */
    fun open(c: Context) {
        val app = c.applicationContext
        if (receiver == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = refresh(app)
            }
            val filter = IntentFilter().apply {
                addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
                addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            }
            app.registerReceiver(r, filter)
            receiver = r
        }
        refresh(app)
    }

    /** Stops listening. */
    fun close(c: Context) {
        receiver?.let { runCatching { c.applicationContext.unregisterReceiver(it) } }
        receiver = null
    }

    /** Asks for a new scan; the results arrive through the receiver. */
    fun scan(c: Context) {
        wifi(c).startScan()
        refresh(c)
    }

    private fun refresh(c: Context) {
        val wm = wifi(c)
        _enabled.value = wm.isWifiEnabled
        _nets.value = wm.scanResults
            .filter { !it.SSID.isNullOrBlank() }
            .groupBy { it.SSID }
            .map { (_, results) -> results.maxBy { it.level } }
            .sortedByDescending { it.level }
            .map { best ->
                val caps = best.capabilities ?: ""
                val security = when {
                    "WEP" in caps -> Security.WEP
                    "PSK" in caps || "SAE" in caps || "EAP" in caps -> Security.WPA
                    else -> Security.OPEN
                }
                // The page draws level as 0..4 bars.
                Net(best.SSID, security, WifiManager.calculateSignalLevel(best.level, 5))
            }
        val info = wm.connectionInfo
        val ssid = info?.ssid?.removeSurrounding("\"")
        // Android reports "<unknown ssid>" when there is no connection.
        _current.value = if (info == null || ssid.isNullOrBlank() || ssid == WifiManager.UNKNOWN_SSID) {
            null
        } else {
            Current(ssid, info.ipAddress != 0)
        }
    }

    /** Adds [net] with [password] and joins it; true when Android took it. */
    fun connect(c: Context, net: Net, password: String): Boolean {
        val wm = wifi(c)
        val conf = WifiConfiguration().apply {
            SSID = "\"${net.ssid}\""
            when (net.security) {
                Security.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                Security.WEP -> {
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    wepKeys[0] = "\"$password\""
                    wepTxKeyIndex = 0
                }
                Security.WPA -> preSharedKey = "\"$password\""
            }
        }
        val id = wm.addNetwork(conf)
        val enabled = wm.enableNetwork(id, true) && wm.reconnect()
        return id != -1 && enabled
    }
}
