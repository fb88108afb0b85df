package eu.dorretix.smarthome.kiosk

import android.app.admin.DeviceAdminReceiver

/** Device-admin receiver that makes the app eligible as device owner (policy @xml/device_admin). */
class KioskAdminReceiver : DeviceAdminReceiver()
