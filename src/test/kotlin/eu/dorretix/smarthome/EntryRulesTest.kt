/*
 * Checks entry rules directly on AppViewModel, HomeState and AppLock, with no activity. It covers
 * which text each phone-login error shows, the defaults a partial state JSON parses to, how NSD
 * results merge by base URL, and how the app lock reacts to reset values, backgrounding and PINs.
 * A view model made here belongs to no ViewModelStore, so tearDown cancels its scope by hand.
 * Answers that come back through the main looper are awaited with until, which idles the looper in
 * a loop.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.data.Alarm
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.data.FoundGateway
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.data.MqttConfig
import eu.dorretix.smarthome.data.Settings
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.Screen
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the entry jobs rest on: login error texts, state parsing, discovery dedupe, app lock. */
@RunWith(AndroidJUnit4::class)
class EntryRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val gw = FakeGateway()
    private var vm: AppViewModel? = null

    @Before fun setUp() = EntryKit.reset(app)

    @After fun tearDown() {
        vm?.viewModelScope?.cancel()
        gw.close()
    }

    private fun s(id: Int) = app.getString(id)
    private fun newVm() = AppViewModel(app).also { vm = it }

    /** Runs the main looper until [c] holds; network answers come back on it. */
    private fun until(c: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!c()) {
            // Fails with "timeout" after 15 s rather than spinning forever.
            check(System.currentTimeMillis() < end) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test fun phoneLoginErrorsMapToTexts() {
        // Both login routes return whatever answer holds at call time, so err can set the response
        // just before each action.
        var answer = 200 to "{}"
        gw.on("POST handy/code") { answer }
        gw.on("POST handy/bestaetigen") { answer }
        val vm = newVm()
        // With this gateway, connect ends on the phone login screen, which the rest of the test
        // drives.
        vm.connect(gw.baseUrl, "", "")
        until { vm.screen.value is Screen.PhoneLogin }
        fun login() = vm.screen.value as Screen.PhoneLogin
        // Sets the gateway's answer, runs the action, waits until busy clears, then returns the
        // error the login screen shows.
        fun err(status: Int, body: String, act: () -> Unit): String? {
            answer = status to body
            act()
            until { !vm.busy.value }
            return login().error
        }
        val code = { vm.phoneRequestCode("a@b.de") }
        val confirm = { vm.phoneConfirm("123 456") }
        val issued = """{"request":7,"secret":"s"}"""

        // An invalid address is refused at once: the error is read without waiting on busy.
        vm.phoneRequestCode("keine-adresse")
        assertEquals(s(R.string.phone_err_email), login().error)
        // Each code-request error key maps to its text, and an unknown key falls back to the
        // connection error; the key is the assert message.
        listOf(
            "throttled" to R.string.phone_err_throttled, "invalid_email" to R.string.phone_err_email,
            "mail_failed" to R.string.phone_err_mail, "other" to R.string.error_connection,
        ).forEach { (e, id) -> assertEquals(e, s(id), err(400, """{"error":"$e"}""", code)) }
        // A 404 on the code route counts as a gateway too old for mail login.
        assertEquals(s(R.string.phone_err_old_gateway), err(404, "{}", code))

        // Confirm errors that keep the request, then those that void it.
        assertNull(err(200, issued, code))
        listOf(
            400 to """{"error":"invalid"}""" to R.string.phone_err_code, 429 to """{"error":"throttled"}""" to R.string.phone_err_throttled,
            200 to "{}" to R.string.error_connection,
        ).forEach { (a, id) ->
            assertEquals(s(id), err(a.first, a.second, confirm))
            // After each of these errors the request stays 7, so another code can be tried; a 200
            // without token counts as a connection error.
            assertEquals(7, login().request)
        }
        // The code typed as "123 456" reaches the gateway without the space.
        assertEquals("123456", gw.calls("POST handy/bestaetigen")[0].body.getString("code"))
        // Each key here voids the request, so every case first fetches a new one; locked and any
        // unknown key both show the locked text.
        listOf("expired" to R.string.phone_err_expired, "locked" to R.string.phone_err_locked, "unknown" to R.string.phone_err_locked)
            .forEach { (e, id) ->
                err(200, issued, code)
                assertEquals(e, s(id), err(400, """{"error":"$e"}""", confirm))
                // A voided request reads as 0.
                assertEquals(0, login().request)
            }

        // A gateway that takes no connection in time (full accept queue), then none at all.
        val port = URI(gw.baseUrl).port
        // Closing the fake frees its port for the bare ServerSocket below.
        gw.close()
        // Backlog 1 and no accept call, so the queue fills after a few connects.
        ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).use { full ->
            val held = generateSequence {
                runCatching { Socket().apply { connect(full.localSocketAddress, 300) } }.getOrNull()
            }.take(5).toList()
            // The app's request gets no connection in time and shows the slow text; no route is
            // hit, so err's status and body go unused.
            assertEquals(s(R.string.phone_err_slow), err(0, "", code))
            held.forEach { it.close() }
        }
        // With the server socket closed the port refuses, which shows the plain connection error.
        assertEquals(s(R.string.error_connection), err(0, "", code))
    }

    @Test fun homeStateParsesPartialJson() {
        val h = HomeState.parse(
            JSONObject(
                """{"entities":[{"id":4,"type":"light"},1],"weather":{"temp":null,"humidity":60},
                "settings":{"theme":"light"},"mqtt":{}}""",
            ),
        )
        // The non-object item 1 in entities is skipped, leaving one entity.
        val e = h.entities.single()
        assertEquals(4 to "light", e.id to e.type)
        assertNull(e.room)
        assertNull(e.value)
        assertNull(h.weather.temp)
        assertEquals(60, h.weather.humidity)
        assertEquals(Alarm("disarmed", false), h.alarm)
        // Only theme comes from the JSON; every other Settings field is its default.
        assertEquals(Settings(null, "light", 0, 0, 20, 80, emptyList(), "clock", 300, 10), h.settings)
        // An empty mqtt object still parses, with port 1883 and empty rest.
        assertEquals(MqttConfig(1883, "", "", emptyList(), 0), h.mqtt)
        assertTrue(h.rooms.isEmpty() && h.cameras.isEmpty() && h.waste.isEmpty() && h.alarmTest == 0L)
        assertTrue(h.voices == null && h.media == null && h.app == null)
    }

    @Test fun foundGatewaysDedupedByBaseUrl() {
        val vm = newVm()
        // Idling lets the view model start discovery, so its listener is registered before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners("_imhub._tcp.")!!.single()
        fun resolve(name: String, port: Int) {
            val info = NsdServiceInfo().apply { serviceName = name; serviceType = "_imhub._tcp." }
            listener.onServiceFound(info)
            // The newest resolve listener for the found service gets host and port.
            nsd.getResolveListeners(info)!!.last().onServiceResolved(
                NsdServiceInfo().apply { serviceName = name; host = InetAddress.getByName("127.0.0.1"); this.port = port },
            )
        }
        resolve("Haus", 80)
        // The same name and port twice must give one entry.
        resolve("Haus", 80)
        resolve("Keller", 8080)
        until { vm.found.value.size == 2 }
        // One more idle lets any late update land before the exact list is compared.
        shadowOf(Looper.getMainLooper()).idle()
        // Port 80 is left out of the base URL and 8080 kept; entries stay in order of discovery.
        assertEquals(
            listOf(FoundGateway("http://127.0.0.1", "Haus"), FoundGateway("http://127.0.0.1:8080", "Keller")),
            vm.found.value,
        )
    }

    @Test fun appLockResetOncePerValueAndWrongPinKeepsLocked() {
        AppLock.setPin(app, "1234")
        // The first value the station sees is only stored, even when it is not 0.
        assertFalse(AppLock.applyReset(app, 3))
        assertTrue(AppLock.hasPin(app))
        // After the first stored value, 0 resets nothing and 5 clears the PIN; 5 again after a new
        // PIN changes nothing.
        assertFalse(AppLock.applyReset(app, 0))
        assertTrue(AppLock.applyReset(app, 5))
        assertFalse(AppLock.hasPin(app))
        AppLock.setPin(app, "1234")
        assertFalse(AppLock.applyReset(app, 5))
        assertTrue(AppLock.hasPin(app))
        // Locks only after a background.
        AppLock.cameBack()
        assertFalse(AppLock.locked.value)
        AppLock.wentBackground()
        AppLock.cameBack()
        assertTrue(AppLock.locked.value)
        // A wrong PIN returns false and keeps it locked; the right one unlocks.
        assertFalse(AppLock.checkPin(app, "4321"))
        assertTrue(AppLock.locked.value)
        assertTrue(AppLock.checkPin(app, "1234"))
        assertFalse(AppLock.locked.value)
    }
}
