package eu.dorretix.smarthome.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Kiosk mode as device owner: lock task and the pause flag the web admin sets. */
object Kiosk {
    private const val PREFS = "im_kiosk"
    private const val KEY_PAUSED = "paused"

    private val _pausedChanged = MutableSharedFlow<Boolean>(extraBufferCapacity = 1)

    /** Emits the new pause flag after each [setPaused]. */
    val pausedChanged: Flow<Boolean> = _pausedChanged.asSharedFlow()

    private fun dpm(c: Context) = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    private fun admin(c: Context) = ComponentName(c, KioskAdminReceiver::class.java)

    /** True when this app is the device owner. */
    fun isOwner(c: Context): Boolean = dpm(c).isDeviceOwnerApp(c.packageName)

    /** True when the kiosk lock should run: device owner and not paused. */
    fun isActive(c: Context): Boolean = isOwner(c) && !isPaused(c)

    /** The persisted pause flag. */
    fun isPaused(c: Context): Boolean =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_PAUSED, false)

    /** Persists the pause flag and emits it on [pausedChanged]. */
    fun setPaused(c: Context, paused: Boolean) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_PAUSED, paused).apply()
        _pausedChanged.tryEmit(paused)
    }

    /** Allows lock task for this app again (owner only). */
    fun apply(c: Context) {
        if (!isOwner(c)) return
        dpm(c).setLockTaskPackages(admin(c), arrayOf(c.packageName))
    }

    /** Lifts lock task: no package may lock the screen any more. */
    fun release(c: Context) {
        dpm(c).setLockTaskPackages(admin(c), emptyArray())
    }
}
