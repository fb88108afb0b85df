package eu.dorretix.smarthome.kiosk

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

/** Device-admin receiver that makes the app eligible as device owner (policy @xml/device_admin). */
class KioskAdminReceiver : DeviceAdminReceiver() {
    // A new device owner puts itself on the lock-task list at once.
    override fun onEnabled(context: Context, intent: Intent) = Kiosk.apply(context)
}
