/*
 * Runs the hub's logged-in pages through the real MainActivity and Compose screens against one
 * FakeGateway. It covers polling, device commands and filters, the Home editor, scenes, arming and
 * disarming, safety alerts, cameras, notifications, screensaver, phone settings and exit. setUp
 * stores gw's URL and token, sets the UI scale and a secure device lock, and clears singletons. It
 * also answers every command with 200. Each test then calls start, which scripts the state poll,
 * launches the activity and waits for the Start page. Asserts mostly compare the logged request
 * bodies as JSON text, so key order in the app's bodies matters.
 */
package eu.dorretix.smarthome

import android.app.KeyguardManager
import android.content.Context
import android.os.Looper
import android.os.Process
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.data.AppLock
import eu.dorretix.smarthome.kiosk.DisplayControl
import eu.dorretix.smarthome.ui.AppViewModel
import eu.dorretix.smarthome.ui.ArmChooser
import eu.dorretix.smarthome.ui.CameraLive
import eu.dorretix.smarthome.ui.HomePick
import eu.dorretix.smarthome.ui.SceneRun
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

/** The hub's jobs, logged in, through MainActivity → AppViewModel → HomeRoot against a [FakeGateway]. */
@RunWith(AndroidJUnit4::class)
class HubJobsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val gw = FakeGateway()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Three devices in Küche and Büro on EG and OG, scene 7, camera 3 and 21.5 °C; extra and rooms
     * are spliced in after the last entity and room, so they must begin with a comma.
     */
    private fun state(
        extra: String = "",
        alarm: String = """{"state":"disarmed"}""",
        settings: String = """"screensaver_mode":"off"""",
        scene: String = "Abend",
        rooms: String = "",
    ) = """{"name":"Station","entities":[
        {"id":1,"name":"Deckenlicht","type":"light","icon":"light","room":1,"zone":1,"state":"off"},
        {"id":2,"name":"Stehlampe","type":"light","icon":"light","room":2,"zone":2,"state":"on"},
        {"id":3,"name":"Kaffee","type":"socket","icon":"socket","room":1,"zone":1,"state":"off"}$extra],
        "rooms":[{"id":1,"name":"Küche","zone":1},{"id":2,"name":"Büro","zone":2}$rooms],
        "zones":[{"id":1,"name":"EG"},{"id":2,"name":"OG"}],"scenes":[{"id":7,"name":"$scene","icon":"scene"}],
        "cameras":[{"id":3,"name":"Einfahrt","has_snapshot":true}],"weather":{"temp":21.5},
        "alarm":$alarm,"settings":{$settings}}"""

    @Before fun setUp() {
        app.getSharedPreferences("im_store", Context.MODE_PRIVATE).edit()
            .putString("base_url", gw.baseUrl).putString("token", "t1").commit()
        // 50 % lets all page buttons fit; the lock screen stays away (device lock set, not locked).
        app.getSharedPreferences("im_phone", Context.MODE_PRIVATE).edit().putInt("ui_scale", 50).commit()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        DisplayControl.userActive(app)
        reset()
        gw.on("POST befehl") { 200 to "{}" }
        // The factory keeps the first test's Application in a static; a stale one reads old prefs.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() {
        scenario?.close()
        gw.close()
        reset()
    }

    /** Singletons this class touches; also clears the background flag so the next start is not locked. */
    private fun reset() {
        AppLock.cameBack()
        AppLock.unlock()
        // Closes the open pickers and dialogs and clears the scene run, which otherwise outlive
        // the activity.
        ArmChooser.close(); HomePick.close(); SceneRun.clear(); CameraLive.close()
    }

    private fun start(json: String = state()) {
        gw.on("GET zustand") { 200 to json }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The "Start" label only appears once the home UI is drawn.
        until { shown("Start") }
    }

    private fun until(c: () -> Boolean) = rule.waitUntil(10_000) { rule.waitForIdle(); c() }
    /**
     * Whole-text match, not substring.
     */
    private fun shown(t: String) = rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
    private fun click(t: String, i: Int = 0) = rule.onAllNodesWithText(t)[i].performClick()
    /**
     * Each logged body as compact JSON text, for string comparison.
     */
    private fun bodies(key: String) = gw.calls(key).map { it.body.toString() }
    private fun toast(t: String) = until { ShadowToast.getTextOfLatestToast() == t }

    @Test fun homePollsStateWithToken() {
        val home = """"screensaver_mode":"off","home_entities":[9]"""
        start(state(settings = home))
        until { shown("Abend") }
        // The first poll carries the seeded token.
        assertEquals("Bearer t1", gw.calls("GET zustand")[0].auth)
        // The saved Home device 9 only comes with a later poll.
        gw.on("GET zustand") { 200 to state(""",{"id":9,"name":"Wandlampe","type":"light"}""", settings = home, scene = "Morgen") }
        // The next poll comes 3 s after the last one; the looper's clock is moved on until it shows.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); shown("Morgen") }
        // Device 9 shows in Home once a poll lists it.
        until { shown("Wandlampe") }
    }

    @Test fun deviceTileSendsCommand() {
        start()
        click("Geräte")
        click("Deckenlicht")
        // A tap on a tile sends toggle for its id, here entity 1.
        until { bodies("POST befehl") == listOf("""{"entity":1,"command":"toggle"}""") }
    }

    @Test fun devicesPageFilters() {
        start()
        click("Geräte")
        // OG leaves Stehlampe (room 2, zone 2); then all floors with Küche give Deckenlicht and
        // Kaffee; type Steckdose narrows that to Kaffee.
        click("OG")
        until { !shown("Deckenlicht") }
        assertTrue(shown("Stehlampe") && !shown("Kaffee"))
        click("Alle Etagen")
        click("Küche")
        until { shown("Deckenlicht") && shown("Kaffee") && !shown("Stehlampe") }
        click("Steckdose")
        until { !shown("Deckenlicht") }
        assertTrue(shown("Kaffee"))
    }

    @Test fun homeDevicesEditAndSave() {
        // Room names plus first ids that read the same ("Bad"+55, "Bad5"+5) head the picker's list.
        start(state(""",{"id":55,"name":"Spiegel","type":"light","room":3},{"id":5,"name":"Lüfter","type":"socket","room":4}""",
            rooms = """,{"id":3,"name":"Bad"},{"id":4,"name":"Bad5"}"""))
        // A held finger that jitters within the slop still makes a long press.
        rule.onAllNodesWithText("Lange drücken, um Geräte hinzuzufügen")[0].performTouchInput {
            down(center)
            // Five steps of 150 ms hold the finger 750 ms while it moves 5 px in all.
            repeat(5) { advanceEventTime(150); moveBy(Offset(1f, 0f)) }
            up()
        }
        click("Gerät hinzufügen")
        click("Spiegel")
        // Picking a device closes the picker before Save is pressed.
        until { !HomePick.visible }
        click("Speichern")
        // Save sends only the Home list, here [55].
        until { bodies("POST einstellungen") == listOf("""{"home_entities":[55]}""") }
    }

    @Test fun sceneRunsWithOkToast() {
        gw.on("POST szene/7") { 200 to "{}" }
        start()
        click("Szenen")
        click("Abend")
        toast("Szene ausgeführt.")
        // The scene POST is sent exactly once.
        assertEquals(1, gw.calls("POST szene/7").size)
    }

    @Test fun armWithOpenSensorsRetriesWithForce() {
        // Without force the gateway answers 409 with the open sensors; with force it accepts.
        gw.on("POST alarm") { c ->
            if (c.body.optBoolean("force")) 200 to "{}" else 409 to """{"error":"open_sensors","open":["Haustür"]}"""
        }
        start()
        click("Sicherheit")
        click("Scharfschalten")
        click("Abwesend")
        until { shown("Nicht scharfgeschaltet, offen: Haustür") }
        click("Trotzdem scharfschalten")
        until { gw.calls("POST alarm").size == 2 }
        // The retry resends the same action with force true.
        assertEquals(
            listOf("""{"action":"arm_away","force":false}""", """{"action":"arm_away","force":true}"""),
            bodies("POST alarm"),
        )
    }

    @Test fun disarmWithWrongPinShowsToast() {
        gw.on("POST alarm") { 403 to """{"error":"wrong_pin"}""" }
        // armed_away with pin_required makes disarm ask for a PIN.
        start(state(alarm = """{"state":"armed_away","pin_required":true}"""))
        click("Sicherheit")
        click("Unscharf schalten")
        rule.onNode(hasSetTextAction()).performTextReplacement("1234")
        click("Bestätigen")
        toast("Falsche PIN.")
        // The PIN goes in the alarm body; after the 403 only the toast follows, with no second
        // request.
        assertEquals(listOf("""{"action":"disarm","force":false,"pin":"1234"}"""), bodies("POST alarm"))
    }

    @Test fun safetyAlarmClosesValves() {
        start()
        // A new hit wakes a blacked-out screen.
        DisplayControl::class.java.getDeclaredField("_blackout").apply { isAccessible = true }
            .get(null).let { @Suppress("UNCHECKED_CAST") (it as MutableStateFlow<Boolean>).value = true }
        // A water sensor with alarm true is the new hit; the two valves are what the close button
        // acts on.
        gw.on("GET zustand") { 200 to state(""",{"id":4,"name":"Leck Bad","type":"water","alarm":true},
            {"id":5,"name":"Hauptventil","type":"valve"},{"id":6,"name":"Gartenventil","type":"valve"}""") }
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); !DisplayControl.blackout.value }
        until { shown("Gefahrenmeldung") && shown("Leck Bad") }
        click("Ventile schließen")
        until { gw.calls("POST befehl").size == 2 }
        // Compared as a set, so the order of the two commands does not matter.
        assertEquals(
            setOf("""{"entity":5,"command":"close"}""", """{"entity":6,"command":"close"}"""),
            bodies("POST befehl").toSet(),
        )
    }

    @Test fun cameraShowsSnapshot() {
        val png = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
        )
        // The decoded bytes are served as the snapshot of camera 3.
        gw.on("GET kamera/3/bild") { 200 to png }
        start()
        click("Kameras")
        // The image is found by the camera name as content description.
        until { rule.onAllNodesWithContentDescription("Einfahrt").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun notificationsReadAndDelete() {
        gw.on("GET benachrichtigungen") {
            // Item 1 unread, item 2 already read.
            200 to """{"items":[{"id":1,"title":"Post da","body":"Briefkasten"},{"id":2,"title":"Alt","body":"x","read":true}]}"""
        }
        gw.on("POST benachrichtigungen") { 200 to "{}" }
        start()
        click("Mitteilungen")
        until { shown("Post da") && shown("Alt") }
        click("Gelesen")
        click("Löschen", 1)
        until { !shown("Alt") && gw.calls("POST benachrichtigungen").size == 2 }
        // Gelesen marks item 1 and the second Löschen button deletes item 2, one POST each.
        assertEquals(setOf("""{"read":1}""", """{"delete":2}"""), bodies("POST benachrichtigungen").toSet())
    }

    @Test fun screensaverAfterIdleAndTouchDismisses() {
        start(state(settings = """"screensaver_mode":"clock","screensaver_after":5"""))
        // The temperature text is built with the default locale, as the screensaver formats it.
        val temp = "%.1f °C".format(21.5)
        assertTrue(!shown(temp))
        // The Compose clock moves 6 s, past screensaver_after 5.
        rule.mainClock.advanceTimeBy(6_000)
        until { shown(temp) }
        // Any touch on the root ends the screensaver.
        rule.onRoot().performTouchInput { down(center); up() }
        until { !shown(temp) }
    }

    @Test fun phoneScaleAndStartLayout() {
        start()
        lateinit var vm: AppViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        val prefs = app.getSharedPreferences("im_phone", Context.MODE_PRIVATE)
        click("Einstellungen")
        click("Größer")
        // Größer raises the scale from 50 to 55 and stores it in im_phone.
        until { vm.uiScale.value == 55 }
        assertEquals(55, prefs.getInt("ui_scale", 0))
        assertTrue(!shown("Alarmanlage unscharf"))
        // Toggling the first switch stores a layout with alarm at 1, after which the Start page
        // shows the alarm status.
        rule.onAllNodes(isToggleable())[0].performClick()
        until { prefs.getString("start_layout", "") == "alarm:1,weather:1,waste:1,scenes:1,devices:1" }
        click("Start")
        until { shown("Alarmanlage unscharf") }
    }

    @Test fun exitAsksThenFinishesAndKills() {
        start()
        lateinit var act: MainActivity
        scenario!!.onActivity { act = it }
        click("Einstellungen")
        // App beenden lies below the fold, so it is scrolled into view first.
        rule.onAllNodesWithText("App beenden")[0].performScrollTo().performClick()
        // Beenden confirms the question.
        click("Beenden")
        // Robolectric's ShadowProcess only records killProcess, so the test JVM lives on.
        until { act.isFinishing }
        // killProcess was called with the app's own pid.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
