/*
 * Handles the status broadcast of the PackageInstaller session. A pending user action opens the
 * system's confirmation screen, and success is only logged. Any other status logs the message and
 * clears Updater.installing.
 */
package eu.dorretix.smarthome.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Empfängt das Ergebnis der PackageInstaller-Session aus [Updater]. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status counts as a failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
        when (status) {
            // Das System verlangt doch eine Bestätigung: deren Dialog öffnen.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
                // context, not from an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "Update installiert")
            else -> {
                Log.w(TAG, "Update fehlgeschlagen ($status): $message")
                // Only on failure is the installing state reset here.
                Updater.installing.value = null
            }
        }
    }

    private companion object {
        const val TAG = "ImUpdate"
    }
}
