package eu.dorretix.smarthome.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import eu.dorretix.smarthome.ui.WifiPage

/** Opens the Wi-Fi page while the kiosk runs without any network, so a locked tablet can pick one. */
object NetworkState {
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** Starts watching connectivity once; later calls only check again. */
    fun start(c: Context) {
        val app = c.applicationContext
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (callback == null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) = check(app, cm)
            }
            cm.registerDefaultNetworkCallback(cb)
            callback = cb
        }
        check(app, cm)
    }

    private fun check(c: Context, cm: ConnectivityManager) {
        if (Kiosk.isActive(c) && cm.activeNetwork == null) WifiPage.open()
    }
}
