/*
 * Builds the whole hub screen from AppViewModel flows: a row of page buttons, the page chosen by
 * index, and overlays layered above. HomeState drives almost everything; while it is null only a
 * loading spinner shows and the overlays that need it are skipped. Arming and disarming go through
 * one ArmChooserAction built from the current state, which either calls the alarm at once or fills
 * pinFor and pinText so PinDialog appears. Scenes requested by tiles run here when
 * SceneRun.pending changes, and a touch counter restarts the screensaver timer. Several lazy items
 * are item classes cast to the composable lambda types the builders expect.
 */
@file:Suppress("UNCHECKED_CAST")

package eu.dorretix.smarthome.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.HomeState
import kotlinx.coroutines.delay

/** Page buttons of the hub, in the order they are shown. */
private val PAGES = listOf(
    R.string.page_start,
    R.string.page_devices,
    R.string.page_scenes,
    R.string.page_security,
    R.string.page_cameras,
    R.string.page_notifications,
    R.string.page_settings,
)

/** Kind chips of the devices page: entity type → (icon, label). */
private val KINDS: List<Pair<String, Pair<String, Int>>> = listOf(
    "light" to ("light" to R.string.kind_light),
    "dimmer" to ("dimmer" to R.string.kind_dimmer),
    "switch" to ("switch" to R.string.kind_switch),
    "socket" to ("socket" to R.string.kind_socket),
    "blind" to ("blind" to R.string.kind_blind),
    "thermostat" to ("thermo" to R.string.kind_thermostat),
    "valve" to ("valve" to R.string.kind_valve),
    "contact" to ("contact" to R.string.kind_contact),
    "smoke" to ("smoke" to R.string.kind_smoke),
    "water" to ("drop" to R.string.kind_water),
    "gas" to ("gas" to R.string.kind_gas),
    "sensor" to ("sensor" to R.string.kind_sensor),
)

/** Entity types shown on the security page. */
private val SECURITY_TYPES = setOf("contact", "smoke", "water", "gas")

/**
 * The hub screen once the station is logged in: a page switch (start, devices, scenes, security,
 * cameras, notifications, settings) plus the overlays that cover every page.
 */
@Composable
fun HomeRoot(vm: AppViewModel) {
    val h = vm.home.collectAsState().value
    val connected by vm.connected.collectAsState()
    val photos by vm.photos.collectAsState()
    // Index into PAGES; the when block further down maps it to a page, so both must keep the same
    // order.
    var page by remember { mutableIntStateOf(0) }
    val alarmStrings = AlarmStrings(
        stringResource(R.string.alarm_wrong_pin),
        stringResource(R.string.alarm_locked),
        stringResource(R.string.alarm_failed),
    )
    // Pending (mode, force) while the PIN pad is up, and the typed PIN (filled by armOrAskPin).
    val pinFor = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val pinText = remember { mutableStateOf("") }
    // Null while no HomeState has arrived; the page area and the overlays check it together with
    // h.
    val armOrDisarm = h?.let { ArmChooserAction(it.alarm.pinRequired, it, vm, alarmStrings, pinFor, pinText) }
    // The hub's alarm test is spoken with the app's context (AlarmTestRun has none of its own).
    val appContext = LocalContext.current.applicationContext
    // Runs once per entry into composition and hands AlarmTestRun's speech a context that outlives
    // this screen.
    LaunchedEffect(Unit) { Speech.context = appContext }

    // Scene tiles only hand over the scene; it is run here with the texts.
    val okText = stringResource(R.string.scene_ok)
    val sceneFail = stringResource(R.string.scene_failed)
    // The effect below is keyed by this value, so it runs each time a tile sets a new pending
    // scene.
    val pending = SceneRun.pending
    LaunchedEffect(pending) {
        if (pending != null) {
            vm.scene(pending.id, okText, sceneFail)
            // Cleared after the call so the same scene can be requested again; otherwise pending
            // would stay unchanged and the effect would not run a second time.
            SceneRun.clear()
        }
    }

    // Screensaver after the hub's idle time; every touch restarts the clock.
    var touches by remember { mutableIntStateOf(0) }
    var saver by remember { mutableStateOf(false) }
    val settings = h?.settings
    // Any change of these keys cancels the running delay and starts a new one, so the screensaver
    // comes only after a full idle period. For example, screensaverAfter 60 waits 60000 ms since
    // the last touch; mode "off" or a time of 0 never starts it.
    LaunchedEffect(touches, settings?.screensaverMode, settings?.screensaverAfter) {
        if (settings != null && settings.screensaverMode != "off" && settings.screensaverAfter > 0) {
            delay(settings.screensaverAfter * 1000L)
            saver = true
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Watches in the initial pass and consumes nothing, so the touch still reaches
                // the page.
                awaitEachGesture {
                    // requireUnconsumed = false still counts touches that a child has already
                    // consumed.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    touches++
                }
            },
    ) {
        Column(Modifier.fillMaxSize()) {
            if (!connected) OfflinePanel(vm)
            // Until the first snapshot arrives the screen shows only the offline panel (when
            // disconnected) and the spinner.
            if (h == null || armOrDisarm == null) {
                Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                    SpinnerDots()
                    Text(stringResource(R.string.home_loading), color = ImColors.muted)
                }
            } else {
                LazyRow(Modifier.fillMaxWidth()) {
                    items(PAGES.size) { i ->
                        TextButton(onClick = { page = i }) {
                            Text(
                                stringResource(PAGES[i]),
                                color = if (page == i) ImColors.gold else ImColors.muted,
                                fontWeight = if (page == i) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                }
                // Shown above every page, so a smoke, water or gas alarm is visible whichever page
                // is open.
                SafetyPanel(h, vm)
                Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp)) {
                    // Index 6 and any larger value fall to the settings page.
                    when (page) {
                        0 -> StartPage(h, vm, alarmStrings, armOrDisarm)
                        1 -> ControlPage(h, vm)
                        2 -> LazyVerticalGrid(
                            GridCells.Adaptive(160.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The item class is cast to the grid's composable item type and gets
                            // each index to draw.
                            items(h.scenes.size, itemContent = ScenesPageItem(h.scenes) as @Composable LazyGridItemScope.(Int) -> Unit)
                        }
                        3 -> SecurityPage(h, vm, alarmStrings, armOrDisarm)
                        4 -> {
                            // Rebuilt only when the camera list changes, not on every
                            // recomposition of the hub.
                            val gridItem = remember(h.cameras) { CamerasGridItem(h.cameras, vm) }
                            LazyVerticalGrid(
                                GridCells.Adaptive(280.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(h.cameras.size) { index -> with(gridItem) { Item(index) } }
                            }
                        }
                        5 -> NotificationsPage(vm)
                        else -> SettingsPage(vm)
                    }
                }
            }
        }
        // Drawn after the page column, so these overlays cover the pages; the live view draws
        // itself only while a camera is open.
        if (h != null && armOrDisarm != null) {
            HomePickOverlay(h, vm)
            ArmChooserOverlay(h, armOrDisarm)
            CameraLiveView(h.cameras)
        }
        // Outside the h check, since the dialog itself returns early while pinFor is null.
        PinDialog(vm, alarmStrings, pinFor, pinText)
        if (WifiPage.visible) WifiScreen(onBack = { WifiPage.close() })
        // The screensaver's callback only hides it; the next touch after that restarts the timer.
        if (saver && settings != null && h != null) {
            Screensaver(settings.screensaverMode, photos, settings.slideSeconds, h.weather, h.waste) { saver = false }
        }
    }
}

/** Start page: the sections of vm.phoneStart in their order, each only when switched on. */
@Composable
private fun StartPage(h: HomeState, vm: AppViewModel, strings: AlarmStrings, armOrDisarm: (String, Boolean) -> Unit) {
    // A list of (section key, switched on) pairs in display order, shared with the settings page
    // that reorders and toggles it.
    val sections by vm.phoneStart.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys missing from the when below are skipped silently.
        sections.filter { it.second }.forEach { (key, _) ->
            when (key) {
                "alarm" -> AlarmBlock(h, vm, strings, armOrDisarm)
                "weather" -> Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
                    Text(stringResource(R.string.start_weather), color = ImColors.muted)
                    Text(
                        (h.weather.temp?.let { "%.1f °C".format(it) } ?: "–") + "  " + conditionText(h.weather.condition),
                        color = ImColors.text,
                        fontSize = 22.sp,
                    )
                }
                "waste" -> Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
                    Text(stringResource(R.string.start_waste), color = ImColors.muted)
                    h.waste.forEach { Text("${it.date}  ${it.name}", color = ImColors.text) }
                }
                "scenes" -> LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(h.scenes) { StartPageSceneItem(it) }
                }
                "devices" -> HomeDevicesSection(h, vm)
            }
        }
    }
}

/** Alarm state with arm (chooser) or disarm, and the feedback of a refused arming. */
@Composable
private fun AlarmBlock(h: HomeState, vm: AppViewModel, strings: AlarmStrings, armOrDisarm: (String, Boolean) -> Unit) {
    // Held as State and read inside the panel, so a new refusal recomposes only this block.
    val feedback = vm.alarmFeedback.collectAsState()
    val state = h.alarm.state
    Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
        Text(
            when (state) {
                "disarmed" -> stringResource(R.string.alarm_state_disarmed)
                "armed_away" -> stringResource(R.string.alarm_state_away)
                "armed_home" -> stringResource(R.string.alarm_state_home)
                "triggered" -> stringResource(R.string.alarm_state_triggered)
                else -> state
            },
            color = if (state == "triggered") ImColors.softRed else ImColors.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // Arming first opens the mode chooser; only the chooser calls armOrDisarm with a mode and
        // force flag.
        if (state == "disarmed") GoldButton(stringResource(R.string.alarm_arm)) { ArmChooser.open() }
        // Disarming goes through the same callback, which asks for the PIN when the hub wants one.
        else GoldButton(stringResource(R.string.alarm_disarm)) { armOrDisarm("disarm", false) }
        // A refused arm carries the action to retry in pending; the message lists the open sensors
        // separated by commas.
        if (feedback.value.pending != null) {
            Text(
                stringResource(R.string.alarm_refused, feedback.value.open.joinToString(", ")),
                color = ImColors.softRed,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                (HomeRootFeedbackAction(feedback, vm, strings) as @Composable () -> Unit)()
                TextButton(onClick = { vm.clearAlarmFeedback() }) {
                    Text(stringResource(R.string.close), color = ImColors.muted)
                }
            }
        }
    }
}

/** Security page: the alarm and the tiles of the security sensors. */
@Composable
private fun SecurityPage(h: HomeState, vm: AppViewModel, strings: AlarmStrings, armOrDisarm: (String, Boolean) -> Unit) {
    // Only contact, smoke, water and gas entities; their tiles only show state.
    val sensors = h.entities.filter { it.type in SECURITY_TYPES }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        AlarmBlock(h, vm, strings, armOrDisarm)
        LazyVerticalGrid(
            GridCells.Adaptive(170.dp),
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(sensors.size, itemContent = SecurityEntityItem(sensors, h) as @Composable LazyGridItemScope.(Int) -> Unit)
        }
    }
}

/** Devices page: level tabs, room chips, kind chips and the filtered entity grid. */
@Composable
private fun ControlPage(h: HomeState, vm: AppViewModel) {
    val failText = stringResource(R.string.command_failed)
    val kind = remember { mutableStateOf<String?>(null) }
    // 0 = all levels, -1 = no level, otherwise a zone id.
    val zone = remember { mutableIntStateOf(0) }
    val room = remember { mutableStateOf<Int?>(null) }
    // Zone 0 shows every room, -1 the rooms whose zone is 0, any other value the rooms of that
    // zone; with z = 3, only rooms with zone 3 show.
    val z = zone.intValue
    val rooms = when (z) {
        0 -> h.rooms
        -1 -> h.rooms.filter { it.zone == 0 }
        else -> h.rooms.filter { it.zone == z }
    }
    // A kind chip appears only when at least one entity has that type, kept in the KINDS order.
    val kinds = KINDS.filter { (type, _) -> h.entities.any { it.type == type } }
    // All three filters must match. With z = -1 an entity passes only if its zone is 0; a null
    // room or kind lets every value through.
    val filtered = h.entities.filter { e ->
        (z == 0 || e.zone == (if (z == -1) 0 else z)) &&
            (room.value == null || e.room == room.value) &&
            (kind.value == null || e.type == kind.value)
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Level chips in order: all levels, one per zone, then unassigned; picking a level
            // also clears the room filter.
            item(content = ControlPageAllLevelsItem(zone, room) as @Composable LazyItemScope.() -> Unit)
            items(h.zones.size, itemContent = ControlPageZoneItem(h.zones, zone, room) as @Composable LazyItemScope.(Int) -> Unit)
            item(content = ControlPageUnassignedLevelItem(zone, room) as @Composable LazyItemScope.() -> Unit)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The room chips come from rooms, so they follow the level chosen above.
            item(content = ControlPageAllRoomsItem(room) as @Composable LazyItemScope.() -> Unit)
            items(rooms.size, itemContent = ControlPageRoomChipItem(rooms, room) as @Composable LazyItemScope.(Int) -> Unit)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item(content = ControlPageAllDevicesItem(kind) as @Composable LazyItemScope.() -> Unit)
            items(kinds.size, itemContent = ControlPageKindItem(kinds, kind) as @Composable LazyItemScope.(Int) -> Unit)
        }
        LazyVerticalGrid(
            GridCells.Adaptive(170.dp),
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                filtered.size,
                itemContent = ControlPageGridEntityItem(filtered, h, vm, failText) as @Composable LazyGridItemScope.(Int) -> Unit,
            )
        }
    }
}

/** Notifications page: loaded when shown; read, delete, all read. */
@Composable
private fun NotificationsPage(vm: AppViewModel) {
    // Reloads every time this page enters composition, that is each time the tab is opened.
    LaunchedEffect(Unit) { vm.loadNotifications() }
    val list by vm.notifications.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = { vm.updateNotifications(all = true) }) {
            Text(stringResource(R.string.notif_all_read), color = ImColors.goldLight)
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keying by id keeps each row's state attached to its notification when the list
            // changes.
            items(list, key = { it.id }) { n ->
                Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
                    Text(
                        n.title,
                        color = ImColors.text,
                        fontWeight = if (n.read) FontWeight.Normal else FontWeight.Bold,
                    )
                    Text(n.body, color = ImColors.muted)
                    Row {
                        if (!n.read) TextButton(onClick = { vm.updateNotifications(id = n.id) }) {
                            Text(stringResource(R.string.notif_read), color = ImColors.goldLight)
                        }
                        TextButton(onClick = { vm.updateNotifications(delete = n.id) }) {
                            Text(stringResource(R.string.notif_delete), color = ImColors.softRed)
                        }
                    }
                }
            }
        }
    }
}

/** Settings page: display size, start sections, gateway address, Wi-Fi, log off, exit. */
@Composable
private fun SettingsPage(vm: AppViewModel) {
    val scale by vm.uiScale.collectAsState()
    val sections by vm.phoneStart.collectAsState()
    val exitAsk = remember { mutableStateOf(false) }
    val unpairFail = stringResource(R.string.settings_unpair_failed)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
            Text(stringResource(R.string.settings_scale, scale), color = ImColors.text)
            Row {
                // Steps of 5; the buttons turn off at 50 and 100, so from a multiple of 5 the
                // scale stays within 50..100.
                TextButton(onClick = { vm.setPhoneScale(scale - 5) }, enabled = scale > 50) {
                    Text(stringResource(R.string.settings_smaller))
                }
                TextButton(onClick = { vm.setPhoneScale(scale + 5) }, enabled = scale < 100) {
                    Text(stringResource(R.string.settings_larger))
                }
            }
        }
        Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
            Text(stringResource(R.string.settings_start), color = ImColors.text)
            // Each row reads the section list as it stood at this recomposition; every change
            // sends a whole new list to setPhoneStart.
            sections.forEachIndexed { i, (key, on) ->
                // Swaps the section with its neighbour at j.
                val move = { j: Int ->
                    vm.setPhoneStart(sections.toMutableList().also { it[i] = sections[j]; it[j] = sections[i] })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(sectionLabel(key), Modifier.weight(1f), color = ImColors.text)
                    TextButton(onClick = { move(i - 1) }, enabled = i > 0) {
                        Text(stringResource(R.string.settings_up))
                    }
                    TextButton(onClick = { move(i + 1) }, enabled = i < sections.lastIndex) {
                        Text(stringResource(R.string.settings_down))
                    }
                    // Replaces only the pair with this key and keeps the order.
                    Switch(on, { v -> vm.setPhoneStart(sections.map { if (it.first == key) key to v else it }) })
                }
            }
        }
        Panel(Modifier.fillMaxWidth(), pad = 16.dp) {
            Text(stringResource(R.string.settings_gateway, vm.getGatewayUrl()), color = ImColors.text)
            NetworkCheckButton()
        }
        GoldButton(stringResource(R.string.settings_unpair)) { vm.unpair(unpairFail) }
        GoldButton(stringResource(R.string.settings_exit)) { exitAsk.value = true }
    }
    // Confirming runs the exit action with the current context; dismissing or cancel only resets
    // the flag.
    if (exitAsk.value) {
        AlertDialog(
            onDismissRequest = { exitAsk.value = false },
            confirmButton = HomeRootExitAction(LocalContext.current, exitAsk) as @Composable () -> Unit,
            dismissButton = {
                TextButton(onClick = { exitAsk.value = false }) { Text(stringResource(R.string.cancel)) }
            },
            text = { Text(stringResource(R.string.settings_exit_ask)) },
        )
    }
}

/** Label of a start-page section key. */
@Composable
private fun sectionLabel(key: String): String = stringResource(
    when (key) {
        "alarm" -> R.string.start_alarm
        "weather" -> R.string.start_weather
        "waste" -> R.string.start_waste
        "scenes" -> R.string.page_scenes
        else -> R.string.page_devices
    },
)

/** While the hub is unreachable: the gateways the rescue scan found, and a manual address. */
@Composable
private fun OfflinePanel(vm: AppViewModel) {
    val rescue by vm.rescue.collectAsState()
    val busy by vm.rescueBusy.collectAsState()
    // Kept only in this panel, so it is lost when the panel leaves composition on reconnect.
    var address by remember { mutableStateOf("") }
    Panel(Modifier.fillMaxWidth().padding(8.dp), pad = 16.dp) {
        Text(stringResource(R.string.offline_title), color = ImColors.softRed, fontWeight = FontWeight.Bold)
        rescue.forEach { g ->
            Row(
                Modifier.fillMaxWidth().clickable { vm.chooseGateway(g.baseUrl) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${g.name}  ${g.baseUrl}", Modifier.weight(1f), color = ImColors.text)
                // rescueBusy holds the base URL of the gateway being tried, or null when none is.
                if (busy == g.baseUrl) SpinnerDots()
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            SearchField(address, { address = it }, Modifier.weight(1f))
            TextButton(
                onClick = {
                    val a = address.trim()
                    vm.chooseGateway((if (a.startsWith("http")) a else "http://$a").trimEnd('/'))
                },
                enabled = address.isNotBlank() && busy == null,
            ) { Text(stringResource(R.string.connect), color = ImColors.goldLight) }
        }
    }
}

/** Smoke, water or gas alarm: who reports it, and a button that closes all valves. */
@Composable
private fun SafetyPanel(h: HomeState, vm: AppViewModel) {
    val hits = safetyHits(h)
    // Nothing at all is drawn while no safety sensor is in alarm.
    if (hits.isEmpty()) return
    Panel(Modifier.fillMaxWidth().padding(8.dp), pad = 16.dp) {
        Text(stringResource(R.string.safety_title), color = ImColors.softRed, fontWeight = FontWeight.Bold)
        Text(hits.joinToString(", ") { it.name }, color = ImColors.text)
        GoldButton(stringResource(R.string.safety_close_valves)) {
            // Sends the ids of every valve entity at once, whatever room or level they are in.
            vm.closeLeakAlarm(h.entities.filter { it.type == "valve" }.map { it.id })
        }
    }
}

/** PIN pad for an alarm action the hub only takes with a PIN. */
@Composable
private fun PinDialog(
    vm: AppViewModel,
    strings: AlarmStrings,
    pinFor: MutableState<Pair<String, Boolean>?>,
    pinText: MutableState<String>,
) {
    // Returns without a dialog while no action waits for a PIN; otherwise unpacks the waiting mode
    // and force flag.
    val (mode, force) = pinFor.value ?: return
    // Clears both the waiting action and the typed PIN, so the next request starts empty.
    val close = { pinFor.value = null; pinText.value = "" }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(stringResource(R.string.pin_title)) },
        text = { PinField(pinText.value, R.string.lock_pin_field) { pinText.value = it } },
        confirmButton = {
            TextButton(
                onClick = {
                    vm.alarm(mode, pinText.value, force, strings.wrong, strings.locked, strings.fail)
                    close()
                },
                enabled = pinText.value.isNotEmpty(),
            ) { Text(stringResource(R.string.pin_confirm)) }
        },
        dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
    )
}

/** Gold button as on the pairing screens. */
@Composable
private fun GoldButton(label: String, onClick: () -> Unit) {
    // Label is drawn dark on the gold fill.
    Button(onClick = onClick, colors = ButtonDefaults.buttonColors(containerColor = ImColors.gold)) {
        Text(label, color = ImColors.backgroundDark, fontWeight = FontWeight.Bold)
    }
}
