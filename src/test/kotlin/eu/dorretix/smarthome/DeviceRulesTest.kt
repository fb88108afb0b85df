/*
 * Checks two rules against a scripted FakeGateway under Robolectric: the outcomes of
 * Updater.check, and the charge guard that an AppViewModel drives from the battery broadcast and
 * the polled settings. Each test starts and ends with DeviceKit.reset on the same gateway.
 * Teardown also calls AppLock.forget and closes the gateway's server, so neither lock state nor
 * the port carries over. The update test reads the gateway's call log to see which checks reached
 * the network.
 */
package eu.dorretix.smarthome

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.DeviceKit.app
import eu.dorretix.smarthome.DeviceKit.makeOwner
import eu.dorretix.smarthome.DeviceKit.state
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.data.Updater.Result
import eu.dorretix.smarthome.ui.AppViewModel
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DeviceRulesTest {
    private val gw = FakeGateway()

    @Before fun setUp() = DeviceKit.reset(gw)

    @After fun tearDown() {
        DeviceKit.reset(gw)
        AppLock.forget(DeviceKit.app)
        gw.close()
    }

    @Test fun updaterCheckBranches() = runBlocking {
        val apk = "apk".toByteArray()
        // The expected sum is the lowercase hex SHA-256 of the served bytes, two digits per byte,
        // so app(8, sha) describes the served file while the default "00" does not.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        gw.on("GET /app/latest.apk") { 200 to apk }
        // Builds the app entry of the state; the asserts treat version code 7 as the installed one
        // and 8 as newer.
        fun app(code: Int, sum: String = "00") = JSONObject().put("version_code", code).put("version_name", "2.0").put("sha256", sum)
        suspend fun check(a: JSONObject?, force: Boolean = false) = Updater.check(DeviceKit.app, gw.baseUrl, a, force)
        assertEquals(Result.NoApp, check(null))
        assertEquals(Result.Current, check(app(7)))
        assertEquals(Result.NotOwner, check(app(8)))
        // The first three outcomes never touched the gateway: no app entry, the same version and a
        // non-owner all end before any download.
        assertTrue(gw.calls.isEmpty())
        makeOwner()
        // Once owner, a newer version is fetched; with the wrong sum it ends as Failed and nothing
        // is marked as installing.
        assertEquals(Result.Failed, check(app(8)))
        assertNull(Updater.installing.value)
        // The same version again within the cooldown only with force.
        assertEquals(Result.Busy, check(app(8, sha)))
        // The Busy check downloaded nothing: the one GET in the log is the Failed attempt's.
        assertEquals(1, gw.calls("GET /app/latest.apk").size)
        // force passes the cooldown, the download now matches sha, so an install session is opened
        // and installing holds the version name.
        assertEquals(Result.Installing("2.0"), check(app(8, sha), force = true))
        assertEquals("2.0", Updater.installing.value)
        assertEquals(1, DeviceKit.app.packageManager.packageInstaller.mySessions.size)
    }

    /** Runs a view model's polls, poll i answering `settings` [settings]`[i]`; returns the commands sent. */
    private fun chargePolls(plugged: Boolean, vararg settings: String): List<String> {
        // A sticky broadcast gives level 50 of scale 100, so the battery reads 50 %; plugged 1
        // stands for on charger, 0 for unplugged.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 100).putExtra("plugged", if (plugged) 1 else 0))
        val n = AtomicInteger()
        gw.calls.clear()
        // Poll i gets settings[i], and once the cases run out every later poll repeats the last
        // one; charge_entity 7 is the switched device, so commands read "7on" or "7off".
        gw.on("GET zustand") { 200 to state(""","settings":{"charge_entity":7,${settings[minOf(n.getAndIncrement(), settings.lastIndex)]}}""") }
        val store = ViewModelStore()
        // Getting the view model from the factory starts its polling; store.clear below ends it.
        ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[AppViewModel::class.java]
        val end = System.currentTimeMillis() + 10_000
        // One poll more than cases, so the last case has been handled.
        while (gw.calls("GET zustand").size <= settings.size && System.currentTimeMillis() < end) {
            // Robolectric's main looper clock only moves when told, so each round advances it a
            // second to let the poll timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(10)
        }
        // Gives the command from the last handled poll time to reach the log.
        Thread.sleep(200)
        store.clear()
        // Each command becomes entity id plus command, e.g. 7 and "on" give "7on".
        return gw.calls("POST befehl").map { it.body.getInt("entity").toString() + it.body.getString("command") }
    }

    /**
     * Trace of the first run: low 49 is below 50, nothing; low 50 sends on; the third poll is at
     * low again but inside the 2 minutes, so one "7on" only. Second run: high 51 is above 50,
     * nothing; high 50 sends off.
     */
    @Test fun chargeGuardThresholds() {
        // Battery 50 %: on only at/below low when unplugged, then not again within 2 min.
        assertEquals(
            listOf("7on"),
            chargePolls(false, "\"charge_low\":49,\"charge_high\":50", "\"charge_low\":50", "\"charge_low\":50"),
        )
        // Off only at/above high when plugged.
        assertEquals(listOf("7off"), chargePolls(true, "\"charge_low\":50,\"charge_high\":51", "\"charge_high\":50"))
    }
}
