/*
 * Drives the whole app under Robolectric against a FakeGateway to check the jobs it runs besides
 * the UI. These are display standby and dimming over MQTT, kiosk lock-task pausing, automatic and
 * manual update checks, joining a Wi-Fi network, and the heartbeat with its charging guard.
 * DeviceKit holds the shared fixtures: the application and device-policy accessors, a builder for
 * the gateway's state JSON, and reset. reset logs the app in and returns app-wide singletons to
 * their start values, through public calls and reflection. Each test runs reset before and after,
 * changes gateway answers with gw.on while the activity runs, and waits with until or nextPoll
 * before asserting.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.view.MotionEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.DeviceKit.admin
import eu.dorretix.smarthome.DeviceKit.app
import eu.dorretix.smarthome.DeviceKit.dpm
import eu.dorretix.smarthome.DeviceKit.makeOwner
import eu.dorretix.smarthome.DeviceKit.state
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.Updater
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.kiosk.Kiosk
import eu.dorretix.smarthome.kiosk.KioskAdminReceiver
import eu.dorretix.smarthome.ui.WifiPage
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Fixtures of the device tests. */
object DeviceKit {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val admin get() = ComponentName(app, KioskAdminReceiver::class.java)
    val dpm: DevicePolicyManager get() = app.getSystemService(DevicePolicyManager::class.java)!!
    fun makeOwner() = shadowOf(dpm).setDeviceOwner(admin)
    /**
     * extra is spliced in just before the closing brace and must start with a comma:
     * state(",\"kiosk_paused\":true") yields
     * {"name":"Station","entities":[],"alarm":{"state":"disarmed"},"kiosk_paused":true}.
     */
    fun state(extra: String = "") = """{"name":"Station","entities":[],"alarm":{"state":"disarmed"}$extra}"""

    /** Logs in against [gw] and resets the singletons the device jobs touch. */
    fun reset(gw: FakeGateway) {
        // commit() writes synchronously, so the activity launched next already reads this gateway
        // and token.
        app.getSharedPreferences("im_store", Context.MODE_PRIVATE).edit()
            .putString("base_url", gw.baseUrl).putString("token", "t1").commit()
        AppLock.setPin(app, "1234")
        AppLock.cameBack()
        AppLock.unlock()
        DisplayControl.userActive(app)
        @Suppress("UNCHECKED_CAST")
        (DisplayControl::class.java.getDeclaredField("_dimShade").apply { isAccessible = true }.get(null) as MutableStateFlow<Float>).value = 0f
        for ((f, v) in listOf("lastTry" to 0L, "lastCode" to 0, "running" to false)) {
            // Private fields of Updater are reset by reflection, so an update check made in one
            // test does not change what the next one sees.
            Updater::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
        }
        Updater.installing.value = null
        WifiPage.close()
        // The factory keeps the first test's Application, whose prefs point to an old gateway.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}

@RunWith(AndroidJUnit4::class)
class DeviceJobsTest {
    /**
     * Each test instance gets a fresh gateway whose default answer is a state with no entities;
     * tests replace it through later on() calls for the same route.
     */
    private val gw = FakeGateway().apply { on("GET zustand") { 200 to state() } }

    /**
     * The rule is empty because ActivityScenario launches the activity; it is only used to find
     * nodes and to wait.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = DeviceKit.reset(gw)

    @After fun tearDown() {
        DeviceKit.reset(gw)
        AppLock.forget(DeviceKit.app)
        gw.close()
    }

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Checks cond for up to 10 s, letting Compose settle before each check.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); cond() }

    /** Lets the 3 s poll come round again. */
    private fun nextPoll(cond: () -> Boolean) = until {
        // Each check moves the main looper's clock on by one second, so the poll timer fires after
        // a few checks without waiting three real seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        cond()
    }

    @Test fun displayStandbyAndDimOverMqtt() {
        val topic = "im/display/station"
        gw.on("GET zustand") { 200 to state(""","mqtt":{"port":1883,"topics":["$topic"]}""") }
        // Needs an MQTT broker on the local machine at port 1883; connect throws otherwise, and
        // the test fails before the app starts.
        val pub = MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence())
        pub.connect()
        launch().use { sc ->
            until { shown("Start") }
            try {
                // Retained, so it also reaches a subscription that comes up later.
                pub.publish(topic, "standby".toByteArray(), 1, true)
                until { DisplayControl.blackout.value }
            } finally {
                // A zero-length retained message clears the retained standby, so later subscribers
                // are not put into standby again.
                pub.publish(topic, ByteArray(0), 1, true)
            }
            rule.waitForIdle()
            assertFalse(shown("Start"))
            pub.publish(topic, "dim 40".toByteArray(), 1, false)
            // The payload "dim 40" must become a shade of 0.4, the percent as a fraction.
            until { DisplayControl.dimShade.value == 0.4f }
            // One touch-down must end standby at once, since blackout is checked right after
            // without waiting.
            sc.onActivity { it.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)) }
            assertFalse(DisplayControl.blackout.value)
            until { shown("Start") }
        }
        pub.disconnect()
        pub.close()
    }

    @Test fun kioskPauseAndResume() {
        makeOwner()
        // Enabling the admin receiver must put exactly the app's own package on the lock-task
        // list; idle() lets the broadcast run first.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setComponent(admin))
        shadowOf(Looper.getMainLooper()).idle()
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        gw.on("GET zustand") { 200 to state(""","kiosk_paused":true""") }
        launch().use {
            until { Kiosk.isPaused(app) }
            assertEquals(0, dpm.getLockTaskPackages(admin).size)
            gw.on("GET zustand") { 200 to state(""","kiosk_paused":false""") }
            nextPoll { !Kiosk.isPaused(app) }
            assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        }
    }

    @Test fun autoUpdateCheck() {
        gw.on("GET zustand") { 200 to state(""","app":{"version_code":8,"version_name":"1.2.0","sha256":"00"}""") }
        gw.on("GET /app/latest.apk") { 200 to "apk".toByteArray() }
        launch().use {
            until { gw.calls("POST lebenszeichen").isNotEmpty() }
            assertTrue(gw.calls("GET /app/latest.apk").isEmpty())
            makeOwner()
            // Device ownership is what the test expects to allow the download. Before makeOwner a
            // heartbeat goes by without it; afterwards the next poll fetches the APK and
            // installing returns to null.
            nextPoll { gw.calls("GET /app/latest.apk").isNotEmpty() && Updater.installing.value == null }
            // Failed before PackageInstaller: no session.
            assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
            rule.waitForIdle()
            assertFalse(shown("Version 1.2.0 wird installiert"))
        }
    }

    @Test fun manualUpdateCheckDialog() {
        gw.on("POST app-update") { 200 to """{"app":{"version_code":7},"error":"Speicher voll"}""" }
        launch().use { sc ->
            until { shown("Start") }
            val back = { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() } }
            // Nine back presses must not start a check, and the tenth must send POST app-update.
            repeat(9) { back() }
            rule.waitForIdle()
            assertTrue(gw.calls("POST app-update").isEmpty())
            back()
            until { shown("Die App ist aktuell.") }
            // The gateway's error text must show next to the up-to-date message.
            assertTrue(shown("Zentrale meldet: Speicher voll"))
            rule.onNodeWithText("Schließen").performClick()
            until { !shown("Die App ist aktuell.") }
        }
    }

    @Test fun wifiConnect() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setScanResults(listOf(ScanResult().apply { SSID = "HausNetz"; BSSID = "02:00:00:00:00:01"; capabilities = "[WPA2-PSK-CCMP]"; level = -50 }))
        launch().use {
            until { shown("Start") }
            rule.onNodeWithText("Einstellungen").performScrollTo().performClick()
            rule.onNodeWithText("Netzwerk prüfen").performScrollTo().performClick()
            rule.onNodeWithText("HausNetz").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("geheim123")
            rule.onNodeWithText("Verbinden").performClick()
            // The network must be added by the time the click returns, and single() also fails if
            // more than one was configured. SSID and key carry quotes, as WifiConfiguration
            // expects for text values.
            val conf = wifi.configuredNetworks.single()
            assertEquals("\"HausNetz\"" to "\"geheim123\"", conf.SSID to conf.preSharedKey)
            until { !shown("Verfügbare Netze") }
        }
    }

    @Test fun heartbeatAndChargeGuard() {
        // Sets the battery to 15 of 100 and unplugged, both as a sticky broadcast and as the
        // BatteryManager capacity.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("scale", 100).putExtra("plugged", 0))
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 15)
        // 15 is below charge_low 20, so the app is expected to switch entity 42 on.
        gw.on("GET zustand") { 200 to state(""","settings":{"charge_entity":42,"charge_low":20,"charge_high":80}""") }
        launch().use {
            until { gw.calls("POST lebenszeichen").isNotEmpty() && gw.calls("POST befehl").isNotEmpty() }
            val beat = gw.calls("POST lebenszeichen").first().body
            assertEquals(listOf(15, false, "1.1.4"), listOf(beat.get("battery"), beat.get("charging"), beat.get("version")))
            // single() fails if the guard has sent more than one command by then.
            val cmd = gw.calls("POST befehl").single().body
            assertEquals(42 to "on", cmd.getInt("entity") to cmd.getString("command"))
        }
    }
}
