/*
 * Drives the entry paths end to end with Robolectric and a Compose test rule: scan and manual
 * address, mail-code login, pairing, blocked and revoked stations, rescue to another gateway,
 * unpairing, the background lock and a language switch from the gateway. Each test scripts one or
 * more FakeGateway instances. It optionally seeds base URL, token and app PIN, then launches
 * MainActivity. It waits on shown text, toasts, the view model's flows and the gateways' call
 * logs. EntryKit.reset has to run before launch so AppLock and the ViewModel factory bind to this
 * test's Application.
 */
package eu.dorretix.smarthome

import android.app.Application
import android.app.KeyguardManager
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.Screen
import java.net.InetAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Shared setup of the Entry tests: a clean [AppLock] and a Wi-Fi address on loopback, so a scan only probes 127.0.0.x. */
internal object EntryKit {
    fun reset(app: Application) {
        // AppLock and the default ViewModel factory keep the first Application they saw;
        // Robolectric gives each test a new one.
        AppLock::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // cameBack takes up a background mark a previous test may have left, which can lock;
        // unlock after it leaves the lock open for the next launch.
        AppLock.cameBack()
        AppLock.unlock()
        // The shadow WifiManager hands this info to the app as its current connection.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }
}

/** Finding, logging in, pairing and losing the gateway, through MainActivity → AppViewModel → the screens. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h900dp")
class EntryJobsTest {
    /**
     * Empty rule: the activity comes from ActivityScenario in start, and the rule only finds and
     * drives nodes in it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The main gateway answers the state poll with STATE unless a test replaces the route.
     */
    private val gw = FakeGateway().apply { on("GET zustand") { 200 to STATE } }
    /**
     * Every extra gateway made through gateway(), closed together with gw in tearDown.
     */
    private val more = mutableListOf<FakeGateway>()
    private var sc: ActivityScenario<MainActivity>? = null
    /**
     * Set in start from the launched activity, so it can be read only after start.
     */
    private lateinit var vm: AppViewModel

    @Before fun setUp() {
        EntryKit.reset(app)
        // 50 % lets all page buttons fit.
        prefs("im_phone").edit().putInt("ui_scale", 50).commit()
    }

    @After fun tearDown() {
        sc?.close()
        (more + gw).forEach { runCatching { it.close() } }
    }

    private fun gateway(port: Int = 0) = FakeGateway(port).also { more += it }
    private fun prefs(name: String) = app.getSharedPreferences(name, 0)
    private fun s(id: Int) = app.getString(id)
    // waitUntil alone does not run the main looper, where network answers come back.
    private fun until(c: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); c() }
    /**
     * Substring match, so a label inside a longer text counts as shown.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Clicks the first node whose text contains t.
     */
    private fun click(t: String) = rule.onAllNodesWithText(t, substring = true)[0].performClick()
    private fun type(t: String) = rule.onNode(hasSetTextAction()).performTextInput(t)
    /**
     * Moves the main looper's clock by ms and runs whatever falls due, such as poll timers.
     */
    private fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /** Like [until], letting time pass for the polls. */
    private fun later(c: () -> Boolean) = until { pass(500); c() }
    /**
     * The settings page button only appears once the home screen is up.
     */
    private fun home() = until { shown(s(R.string.page_settings)) }
    private fun toast(t: String) = until { ShadowToast.getTextOfLatestToast() == t }

    /** Starts the app, logged in at [gw] with an app PIN (so no PIN set-up screen) unless [login] is false. */
    private fun start(login: Boolean = true) {
        if (login) {
            // With base_url and token in im_store the launch skips search and polls gw with Bearer
            // t1.
            prefs("im_store").edit().putString("base_url", gw.baseUrl).putString("token", "t1").commit()
            AppLock.setPin(app, "1234")
        }
        sc = ActivityScenario.launch(MainActivity::class.java)
        // The activity's own ViewModelProvider returns the AppViewModel instance the screens use.
        sc!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
    }

    @Test fun subnetScanListsGateway() {
        gateway(80)
        // Not logged in, so the app opens on the search screen.
        start(false)
        // The scan starts when NSD found nothing for 3 s.
        pass(3000)
        until { shown("Testhaus") }
    }

    @Test fun manualAddressWithoutGatewayShowsError() {
        // Without the info route gw answers 404 there, which the connect step reports as not a
        // gateway.
        gw.routes.remove("GET info")
        start(false)
        type(gw.baseUrl)
        click(s(R.string.connect))
        toast(s(R.string.not_a_gateway))
        assertEquals(Screen.Search, vm.screen.value)
    }

    @Test fun phoneLoginByMailCode() {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        gw.on("POST handy/code") { 200 to """{"request":7,"secret":"s1","expires_in":600}""" }
        gw.on("POST handy/bestaetigen") {
            // The first confirm is refused with invalid and every later one accepted, so the code
            // has to be sent twice.
            if (gw.calls("POST handy/bestaetigen").size == 1) 400 to """{"error":"invalid"}""" else 200 to """{"token":"tok"}"""
        }
        start(false)
        type(gw.baseUrl)
        click(s(R.string.connect))
        until { shown(s(R.string.phone_send_code)) }
        // Typed with capitals; the assert on the first code request shows it sent lowercased.
        type("Anna@Example.org")
        click(s(R.string.phone_send_code))
        until { shown(s(R.string.phone_check_code)) }
        type("123456")
        click(s(R.string.phone_check_code))
        until { shown(s(R.string.phone_err_code)) }
        click(s(R.string.phone_check_code))
        home()
        assertEquals("tok", prefs("im_store").getString("token", null))
        assertEquals("anna@example.org", gw.calls("POST handy/code")[0].body.getString("email"))
        // The retry sends the request id and secret from the code answer together with the typed
        // code.
        assertEquals("""{"request":7,"secret":"s1","code":"123456"}""", gw.calls("POST handy/bestaetigen")[1].body.toString())
        until { gw.calls("GET zustand").any { it.auth == "Bearer tok" } }
    }

    @Test fun pairingWhenChosenGatewayRejectsToken() {
        val other = gateway()
        // The other gateway accepts only the token that pairing hands out, so polls with t1 get
        // 401.
        other.on("GET zustand") { if (it.auth == "Bearer p1") 200 to STATE else 401 to "{}" }
        other.on("POST kopplung") { 200 to """{"request":5,"secret":"k","code":"123456","expires_in":600}""" }
        other.on("GET kopplung/5") { 200 to """{"status":"active","token":"p1"}""" }
        start()
        home()
        vm.chooseGateway(other.baseUrl)
        // The pairing code 123456 from the kopplung answer is shown in two groups of three.
        until { shown("123  456") }
        later { other.calls("GET zustand").any { it.auth == "Bearer p1" } }
        home()
        // The pairing status is polled with the secret from the kopplung answer as query.
        assertEquals("secret=k", other.calls("GET kopplung/5")[0].query)
        assertEquals(other.baseUrl, prefs("im_store").getString("base_url", null))
    }

    @Test fun blockedStationShowsBlockedScreen() {
        // Status 423 on the state poll is the blocked case.
        gw.on("GET zustand") { 423 to """{"name":"Flur"}""" }
        start()
        until { shown(s(R.string.blocked_title)) && shown(s(R.string.blocked)) }
    }

    @Test fun revokedStationReturnsToSearch() {
        // 401 on the poll with the stored token drops token and app PIN and returns to search.
        gw.on("GET zustand") { 401 to "{}" }
        start()
        toast(s(R.string.blocked))
        until { shown(s(R.string.manual_ip)) }
        assertNull(prefs("im_store").getString("token", null))
        assertFalse(AppLock.hasPin(app))
    }

    @Test fun rescueAfterTwoFailuresSwitchesGateway() {
        // Port 80 so the scan can reach it; info answers with its own id and home name.
        val other = gateway(80)
        other.on("GET info") { 200 to """{"product":"iM Smart Home Gateway","gateway_id":"gw2","home":"Zweithaus"}""" }
        other.on("GET zustand") { 200 to STATE }
        start()
        home()
        // With gw closed every following poll fails.
        gw.close()
        later { !vm.connected.value }
        // One failed poll shows the offline panel but starts no scan; the next one does.
        assertTrue(shown(s(R.string.offline_title)) && other.calls("GET info").isEmpty())
        // Moving the clock 3 s lets the next poll fail too, which starts the scan.
        pass(3000)
        until { shown("Zweithaus") }
        click("Zweithaus")
        // The gateway on port 80 is stored without a port.
        until { vm.connected.value && prefs("im_store").getString("base_url", null) == "http://127.0.0.1" }
        // A further poll to the new gateway shows polling carries on there.
        val polls = other.calls("GET zustand").size
        later { other.calls("GET zustand").size > polls }
    }

    @Test fun unpairReturnsToSearch() {
        gw.on("POST abmelden") { 200 to "{}" }
        start()
        home()
        click(s(R.string.page_settings))
        rule.onNodeWithText(s(R.string.settings_unpair)).performScrollTo().performClick()
        until { shown(s(R.string.manual_ip)) }
        // Unpair sends abmelden once with the old token before the token is dropped.
        assertEquals("Bearer t1", gw.calls("POST abmelden").single().auth)
        assertNull(prefs("im_store").getString("token", null))
    }

    @Test fun lockedAfterBackgroundUnlocksWithPin() {
        start()
        home()
        // CREATED and back to RESUMED passes through the background; with the PIN set by start the
        // lock screen follows.
        sc!!.moveToState(Lifecycle.State.CREATED)
        sc!!.moveToState(Lifecycle.State.RESUMED)
        until { shown(s(R.string.lock_title)) }
        type("1234")
        click(s(R.string.lock_unlock))
        home()
    }

    @Test fun hubLanguageAndThemeApplied() {
        start()
        home()
        lateinit var first: MainActivity
        sc!!.onActivity { first = it }
        // The replace inserts language and theme in front of screensaver_mode, so they land inside
        // the settings object of STATE.
        gw.on("GET zustand") { 200 to STATE.replace("{\"screen", "{\"language\":\"en\",\"theme\":\"light\",\"screen") }
        // A new language rebuilds the activity.
        later { first.isDestroyed }
        // The recreate is no return from the background: no lock with the PIN set.
        home()
        assertFalse(AppLock.locked.value)
        assertEquals("en", AppLanguage.get(app))
        // The theme from the gateway is kept in the im_theme prefs.
        assertEquals("light", prefs("im_theme").getString("theme", null))
    }

    private companion object {
        /**
         * Station name plus settings with screensaver_mode off; tests that change the poll answer
         * build on this text.
         */
        const val STATE = """{"name":"Station","settings":{"screensaver_mode":"off"}}"""
    }
}
