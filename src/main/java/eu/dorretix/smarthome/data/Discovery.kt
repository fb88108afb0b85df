/*
 * Finds hubs on the local network in two independent ways, each returned as a cold Flow of
 * FoundGateway. browse() registers an NSD DNS-SD discovery listener, resolves each found service
 * and sends its address until the collector stops, and then stops discovery again. scanSubnet()
 * takes the /24 prefix from ownAddress() and probes all 254 hosts concurrently with Api.probe. It
 * emits only the hosts that answer as a hub.
 */
package eu.dorretix.smarthome.data

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Eine gefundene Zentrale: Basisadresse ("http://a.b.c.d[:port]") und Anzeigename. */
data class FoundGateway(val baseUrl: String, val name: String)

/** Sucht Zentralen im lokalen Netz: per NSD (mDNS) oder durch Abfragen des eigenen /24-Netzes. */
class Discovery(private val app: Application) {

    /** Meldet per NSD aufgelöste Zentralen, bis der Sammler abbricht; ohne NSD kommt nichts. */
    fun browse(): Flow<FoundGateway> = callbackFlow {
        // If the NSD service cannot be obtained, nsd is null. No discovery starts, and the flow
        // only waits for its collector to cancel.
        val nsd = runCatching { app.getSystemService(Context.NSD_SERVICE) as? NsdManager }.getOrNull()
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                runCatching {
                    // Each found service is resolved on its own. runCatching swallows a throw from
                    // resolveService so that one bad service does not end the flow.
                    nsd?.resolveService(info, object : NsdManager.ResolveListener {
                        // A failed resolution is dropped, so that service just does not appear.
                        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
                        override fun onServiceResolved(info: NsdServiceInfo) {
                            val host = info.host?.hostAddress ?: return
                            val port = if (info.port == 80) "" else ":${info.port}"
                            // trySend does not suspend inside the callback. A service reported
                            // twice is sent twice, because nothing here removes duplicates.
                            trySend(FoundGateway("http://$host$port", info.serviceName))
                        }
                    })
                }
            }
            // Lost services and status callbacks are ignored. Gateways already sent are not
            // withdrawn.
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        // This is true only if discoverServices returned without throwing. awaitClose then stops
        // just a listener that was really registered.
        val started = nsd != null &&
            runCatching { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) }.isSuccess
        awaitClose { if (started) runCatching { nsd?.stopServiceDiscovery(listener) } }
    }

    /** Fragt .1–.254 des eigenen /24-Netzes auf Port 80 nach GET info ab; ohne eigene IPv4 nichts. */
    fun scanSubnet(): Flow<FoundGateway> = channelFlow {
        val prefix = ownAddress()?.substringBeforeLast('.') ?: return@channelFlow
        // All 254 coroutines launch at once, but at most 32 probes are in flight.
        val gate = Semaphore(32)
        for (i in 1..254) {
            launch {
                val base = "http://$prefix.$i"
                // The probe uses 1.5 s for connecting and for reading. It gives null for a host
                // that is not a hub or that fails, and that coroutine then ends silently.
                val json = gate.withPermit { Api.probe(base, 1_500) } ?: return@launch
                send(FoundGateway(base, json.optString("home").ifBlank { "$prefix.$i" }))
            }
        }
    }

    /** Eigene IPv4-Adresse aus dem WLAN, sonst aus dem aktiven Netz. */
    private fun ownAddress(): String? {
        val wifi = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // connectionInfo is deprecated. An ipAddress of 0 means no Wi-Fi address, so the active
        // network is tried next.
        @Suppress("DEPRECATION")
        val ip = wifi?.connectionInfo?.ipAddress ?: 0
        // WifiInfo liefert die Adresse als Little-Endian-Int.
        if (ip != 0) return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip ushr 24}"
        // The fallback takes the first IPv4 link address of the active network. It gives null when
        // there is no such network.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        return cm.getLinkProperties(cm.activeNetwork)?.linkAddresses
            ?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
    }

    private companion object {
        const val SERVICE_TYPE = "_imhub._tcp."
    }
}
