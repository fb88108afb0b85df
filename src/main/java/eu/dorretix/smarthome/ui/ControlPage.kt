package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.Room
import eu.dorretix.smarthome.data.Zone

// Filter state and tile handlers of the device page, as its compiled items call them.
// Kind: null = all kinds. Zone: 0 = all levels, -1 = unassigned. Room: null = all rooms.

/** The kind filter. */
fun controlPageKind(kind: MutableState<String?>): String? = kind.value

/** Sets the kind filter. */
fun setControlPageKind(kind: MutableState<String?>, value: String?) {
    kind.value = value
}

/** The level filter. */
fun controlPageZone(zone: MutableIntState): Int = zone.intValue

/** Sets the level filter. */
fun setControlPageZone(zone: MutableIntState, value: Int) {
    zone.intValue = value
}

/** The room filter. */
fun controlPageRoom(room: MutableState<Int?>): Int? = room.value

/** Sets the room filter. */
fun setControlPageRoom(room: MutableState<Int?>, value: Int?) {
    room.value = value
}

/** Click on a kind chip: filters by [key]. */
fun controlPageKindSelect(key: String, kind: MutableState<String?>): () -> Unit = { kind.value = key }

/** Click on a level tab: selects the level and clears the room filter. */
fun controlPageZoneSelect(zone: Zone, zoneState: MutableIntState, roomState: MutableState<Int?>): () -> Unit = {
    zoneState.intValue = zone.id
    roomState.value = null
}

/** Click on a room chip: filters by the room and keeps the level. */
class ControlPageRoomClick(private val r: Room, private val roomState: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        roomState.value = r.id
    }
}

// The tile handlers take Any?, as the callers' casts give them; the tile calls them with Strings.

/** Tile command with a value: (command, value). */
class ControlPageEntityAction(
    private val vm: AppViewModel,
    private val e: Entity,
    private val fail: String,
) : (Any?, Any?) -> Unit {
    override fun invoke(command: Any?, value: Any?) = vm.command(e.id, command as String, value as String?, fail)
}

/** Tile command without a value. */
class ControlPageEntityToggle(
    private val vm: AppViewModel,
    private val e: Entity,
    private val fail: String,
) : (Any?) -> Unit {
    override fun invoke(command: Any?) = vm.command(e.id, command as String, failText = fail)
}

/** Handler of the security tiles: they only show state, so a tap does nothing. */
object SecurityEntityToggle : (Any?) -> Unit {
    override fun invoke(command: Any?) = Unit
}
