/*
 * Holds an ongoing, low-importance foreground notification whose text shows whether
 * Kiosk.isPaused. start() and stop() drive the service from outside. The running flag, set in
 * onStartCommand and cleared in onDestroy, lets refreshNotification re-post only while the service
 * is up.
 */
package eu.dorretix.smarthome.kiosk

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import eu.dorretix.smarthome.R

/** Foreground service that keeps the MQTT display listener alive; its notification shows the kiosk state. */
class DisplayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        running = true
        // startForeground must follow startForegroundService soon, or the system stops the app.
        startForeground(ID, notification(this))
        // After being killed, the service is recreated by the system with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "im_display"
        /**
         * The same ID serves startForeground and notify, so a refresh replaces the existing
         * notification.
         */
        private const val ID = 1

        @Volatile private var running = false

        private fun notification(c: Context): Notification {
            // Creating a channel with an existing ID again is harmless, so each call can do it.
            NotificationManagerCompat.from(c).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(c.getString(R.string.display_channel))
                    .build()
            )
            val text = if (Kiosk.isPaused(c)) R.string.display_paused else R.string.display_active
            return NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(c.getString(R.string.display_channel))
                .setContentText(c.getString(text))
                .setOngoing(true)
                .build()
        }

        /** Starts the service in the foreground. */
        fun start(c: Context) {
            ContextCompat.startForegroundService(c, Intent(c, DisplayService::class.java))
        }

        /** Stops the service. */
        fun stop(c: Context) {
            c.stopService(Intent(c, DisplayService::class.java))
        }

        /** Re-posts the notification so it shows the current pause state. */
        fun refreshNotification(c: Context) {
            // This avoids posting a notification when no service is running to own it.
            if (!running) return
            (c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(ID, notification(c))
        }
    }
}
