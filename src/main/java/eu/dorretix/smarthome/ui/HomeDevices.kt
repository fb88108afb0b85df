/*
 * Renders the Home devices area as a grid of device tiles and an add picker. A long press enters
 * edit mode, where tiles can be dragged to reorder, removed with a badge, or added.
 * HomeDevicesSection keeps a local order list that mirrors h.settings.homeEntities, and it records
 * each tile's window bounds so that a drag can find the tile under the dragged tile's center and
 * move into that slot. HomePick is a shared holder: the section opens it with the ids to exclude
 * and a callback, and HomePickOverlay reads it to show HomeDevicePicker and pass on the chosen id.
 * The picker filters all entities by search text and zone, sorts them by room and then by name,
 * and places a header before each room. Changes are written through vm.saveHomeEntities.
 */
package eu.dorretix.smarthome.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.HomeState

// The customizable Home devices area: long-press to edit, drag to reorder,
// × to remove the device from Home, and a tile that adds a device from any room.
@Composable
fun HomeDevicesSection(h: HomeState, vm: AppViewModel) {
    // Resolved here during composition because the click and drag lambdas below are not composable
    // and cannot call stringResource; every command and save gets it as the failure text.
    val errMsg = stringResource(R.string.command_failed)
    // Edit mode starts with a long press and stays up until Save is tapped.
    var editing by remember { mutableStateOf(false) }
    // Id of the tile being dragged, or null when no drag is running; while it is set, the sync
    // effect leaves order alone, so an update to the saved list cannot reshuffle tiles under the
    // finger.
    var dragId by remember { mutableStateOf<Int?>(null) }
    // Pointer travel since the drag began, adjusted after each swap; the dragged tile is drawn
    // shifted by this amount.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }
    // Working copy of the Home id list, reordered and trimmed locally while editing; the grid
    // renders from this list rather than from the settings directly.
    val order = remember { mutableStateListOf<Int>() }
    // Window-space bounds of each rendered tile, refreshed on every layout pass; the drag hit test
    // compares points against these rectangles.
    val bounds = remember { mutableStateMapOf<Int, Rect>() }
    // Selects phone-style editing: changes build up in order and are written only when Save is
    // tapped, and the add picker appends to order instead of saving.
    val isCompact = true

    // Rebuilt on every composition; ids in the saved list that have no entity here are dropped
    // from order and are never rendered.
    val byId: Map<Int, Entity> = h.entities.associateBy { it.id }
    // Keep the local order in sync with the saved Home list while no drag (or phone edit) is running.
    LaunchedEffect(h.settings.homeEntities, byId, dragId, editing) {
        // Skips syncing during a drag, and while editing in compact mode, so unsaved local changes
        // survive; for example, a saved list [3,9,5] with no entity 9 becomes order [3,5].
        if (dragId == null && !(isCompact && editing))
            h.settings.homeEntities.filter { byId.containsKey(it) }.let {
                // Compares first so that an unchanged list does not clear and refill the state
                // list, which would recompose the grid for nothing.
                if (it != order.toList()) {
                    order.clear()
                    order.addAll(it)
                }
            }
    }
    // Leaving edit mode closes the picker; the phone form keeps its persistent Save/add controls.
    LaunchedEffect(editing) {
        // Only the non-compact path reacts here; in compact mode the Save handler closes the
        // picker itself.
        if (!editing && !isCompact) {
            editing = false
            HomePick.close()
        }
    }

    // On the phone the picker adds to the local order; otherwise it adds to Home directly.
    fun openAddPicker() {
        // In compact mode the picker hides ids that are already in order, and its callback appends
        // a picked id only once; the new list reaches storage when Save is tapped.
        if (isCompact)
            HomePick.open(order.toSet()) { if (!order.contains(it)) order.add(it) }
        else HomePick.open()
    }


    // Long-press detection is attached only outside edit mode, so in edit mode the per-tile drag
    // handlers are the only ones reading the pointer.
    val longPressModifier =
        if (!editing)
            Modifier.pointerInput(Unit) {
                val touchSlop = viewConfiguration.touchSlop
                val longPressTimeoutMillis = viewConfiguration.longPressTimeoutMillis
                // Each gesture starts from a fresh down. The Final pass lets the tiles' own
                // handlers see events first, and requireUnconsumed = false lets a press that lands
                // on a clickable tile still count.
                awaitEachGesture {
                    val down =
                        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                    val start = down.position
                    var press = true
                    // One deadline from the down; later events do not restart it.
                    var now = down.uptimeMillis
                    // The block is left only through return@run; if press is still true on exit,
                    // the finger stayed down and within the slop until the deadline.
                    kotlin.run {
                        while (true) {
                            // The wait is the fixed deadline minus the time of the newest event;
                            // for example, a down at 1000 ms with a 500 ms timeout and an event at
                            // 1300 ms leaves 200 ms.
                            val event =
                                withTimeoutOrNull(down.uptimeMillis + longPressTimeoutMillis - now) { awaitPointerEvent(pass = PointerEventPass.Final) }
                            // A timed-out wait yields a null event, so change is null as well and
                            // the loop ends with press still true, which marks a long press; an
                            // event without this pointer's id ends it the same way.
                            val change = event?.changes?.firstOrNull { it.id == down.id }
                            // Advances the clock only from this pointer's events, so each later
                            // wait shrinks toward the same deadline.
                            now = change?.uptimeMillis ?: now
                            when {
                                change == null -> return@run  // no matching change → leave gesture loop
                                !change.pressed -> { press = false; return@run }  // pressed==false → done waiting
                                // moved past the touch slop: not a long press
                                (change.position - start).getDistance() > touchSlop -> { press = false; return@run }
                            }
                        }
                    }
                    // Setting editing swaps this modifier for an empty one on the next
                    // composition, which ends long-press detection.
                    if (press) editing = true
                }
            }
        else Modifier

    // Writes immediately only outside compact mode; in compact mode the Save button persists
    // order, so drag ends and removals stay local until then.
    val saveEdit = {
        if (!isCompact) vm.saveHomeEntities(order.toList(), errMsg)
    }

    // An empty Home outside edit mode shows only a hint box. The box carries the long-press
    // modifier, so pressing it enters edit mode, which shows an empty grid with just the add tile.
    if (order.isEmpty() && !editing) {
        Box(
            Modifier
                .fillMaxWidth()
                .then(longPressModifier)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, ImColors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 22.dp), contentAlignment = Alignment.Center
        ) {
            Text(
                stringResource(R.string.home_long_press), color = ImColors.muted, fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        return
    }
    if (order.isEmpty() && !editing) {
        if (editing) {
            Row(
                Modifier, verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                AddTile(Modifier.width(210.dp), ::openAddPicker)
            }
        }
        return
    }

    // The long-press modifier wraps the whole column, so pressing anywhere over the tiles or the
    // Save row can start edit mode.
    Column(Modifier.then(longPressModifier), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        if (editing) {
            // A persistent Save button, the way out of edit mode.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(stringResource(R.string.home_edit_hint_phone), Modifier.weight(1f), color = ImColors.muted, fontSize = 14.sp)
                Spacer(Modifier.width(10.dp))
                Row(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(ImColors.gold.copy(0.18f))
                        .border(1.dp, ImColors.gold, RoundedCornerShape(12.dp))
                        .clickable {
                            // Persists the local order in one call, then leaves edit mode and
                            // closes any open picker.
                            if (isCompact) vm.saveHomeEntities(order.toList(), errMsg)
                            editing = false
                            HomePick.close()
                        }
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ImIcon("check", ImColors.goldLight, 18.dp)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.home_edit_save), color = ImColors.goldLight, fontWeight = FontWeight.Bold)
                }
            }
        }
        val gap = 12.dp
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each column needs at least 210 dp, and the count is clamped to 1..8; for example, a
            // 700 dp width gives 3 columns, and 150 dp still gives 1.
            val cols = (maxWidth / 210.dp).toInt().coerceIn(1, 8)
            // Without edit mode the phone shows no trailing add tile.
            val items: List<Int?> = order.toList() + (if (isCompact && !editing) emptyList() else listOf(null))
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // Rows are composed eagerly rather than in a lazy grid, so every tile is composed
                // and reports its bounds, which the drag hit test relies on.
                items.chunked(cols).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                        row.forEach { id ->
                            when {
                                // The add tile takes weight 1 like a device tile, so it fills
                                // exactly one column slot.
                                id == null -> AddTile(Modifier.weight(1f), ::openAddPicker)
                                else -> byId[id]?.let { e ->
                                    key(id) {
                                        val isDrag = dragId == id
                                        // Falls back to the no_room text when the entity's room id
                                        // matches no room.
                                        val room = h.rooms.firstOrNull { it.id == e.room }?.name ?: stringResource(R.string.no_room)
                                        // The dragged tile is raised above its neighbours and
                                        // moved with graphicsLayer, which offsets its drawing
                                        // without changing the row's layout.
                                        Box(
                                            Modifier
                                                .weight(1f)
                                                .onGloballyPositioned { bounds[id] = it.boundsInWindow() }
                                                .zIndex(if (isDrag) 1f else 0f)
                                                .graphicsLayer {
                                                    if (isDrag) {
                                                        translationX = dragOffset.x; translationY = dragOffset.y
                                                        scaleX = 1.04f; scaleY = 1.04f; alpha = 0.92f
                                                    }
                                                }
                                                .then(
                                                    if (editing) Modifier.pointerInput(id) {
                                                        // Dragging starts only after the touch slop. A drag
                                                        // that ends calls saveEdit, while a cancelled drag
                                                        // only clears the drag state and keeps whatever
                                                        // reordering already happened.
                                                        detectDragGestures(
                                                            onDragStart = { dragId = id; dragOffset = Offset.Zero },
                                                            onDrag = { change, drag ->
                                                                change.consume()
                                                                dragOffset += drag
                                                                val d = bounds[id]
                                                                if (d != null) {
                                                                    // The hit point is the tile's stored center plus its
                                                                    // travel; for example, a tile centered at (100,300)
                                                                    // dragged by (220,0) tests the point (320,300)
                                                                    // against the other tiles.
                                                                    val c = d.center + dragOffset
                                                                    val o = bounds.entries.firstOrNull { it.key != id && it.value.contains(c) }
                                                                    if (o != null) {
                                                                        // i becomes null if the dragged id is no longer in
                                                                        // order, and j is -1 if the target is not.
                                                                        val i = order.indexOf(id).takeIf { it >= 0 }; val j = order.indexOf(o.key)
                                                                        if (i != null && j >= 0 && i != j) {
                                                                            // Removing and then inserting at j moves the tile
                                                                            // into the target's slot and shifts the rest by one;
                                                                            // for example, order [4,7,9] with 4 dragged onto 9
                                                                            // becomes [7,9,4].
                                                                            order.removeAt(i); order.add(j, id)
                                                                            // The tile will be laid out in the target's slot, so
                                                                            // the slot difference is folded into dragOffset to
                                                                            // keep it drawn under the finger. For example,
                                                                            // moving from left 0 to left 440 with 220 px of
                                                                            // travel leaves dragOffset at -220. The target's
                                                                            // bounds exist because o was taken from this map.
                                                                            bounds[id]?.let { dr -> dragOffset += Offset(dr.left - bounds[o.key]!!.left, dr.top - bounds[o.key]!!.top) }
                                                                        }
                                                                    }
                                                                }
                                                            },
                                                            onDragEnd = { dragId = null; dragOffset = Offset.Zero; saveEdit() },
                                                            onDragCancel = { dragId = null; dragOffset = Offset.Zero })
                                                    }
                                                    else Modifier
                                                )
                                        ) {
                                            // Both callbacks send the command to the view model
                                            // for this entity's id; the first includes a value and
                                            // the second sends the command alone.
                                            EntityTile(e, room, { cmd: String, v: String -> vm.command(e.id, cmd, v, errMsg) }, { cmd: String -> vm.command(e.id, cmd, failText = errMsg) })
                                            if (editing) {
                                                // Edit overlay that swallows taps meant for the tile.
                                                Box(
                                                    Modifier
                                                        .matchParentSize()
                                                        .clip(RoundedCornerShape(12.dp))
                                                        .border(2.dp, ImColors.gold.copy(if (isDrag) 1f else 0.7f), RoundedCornerShape(12.dp))
                                                        .background(ImColors.shade(0.2f))
                                                        .clickable(remember { MutableInteractionSource() }, null) {}
                                                )
                                                // Removal badge in the top-right corner, drawn above
                                                // the overlay that blocks taps on the tile.
                                                Box(
                                                    Modifier
                                                        .align(Alignment.TopEnd)
                                                        .padding(8.dp)
                                                        .size(36.dp)
                                                        .clip(CircleShape)
                                                        .background(Color(0xE6B3364A))
                                                        .clickable {
                                                            // Dropping the bounds entry keeps the drag hit test
                                                            // from matching a tile that is no longer drawn.
                                                            order.remove(id); bounds.remove(id)
                                                            saveEdit(); if (order.isEmpty() && !isCompact) editing = false
                                                        }, contentAlignment = Alignment.Center
                                                ) {
                                                    ImIcon("close", Color.White, 18.dp)
                                                }
                                            }
                                        }
                                    }
                                } ?: Spacer(Modifier.weight(1f))
                            }
                        }
                        // Pads a short last row with spacers so its tiles keep the width of tiles
                        // in full rows; for example, 5 items in 3 columns leave a last row of 2
                        // tiles plus one spacer.
                        repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

// Full-screen overlay that renders [HomeDevicePicker] above the whole screen when HomePick is open.
@Composable
fun HomePickOverlay(h: HomeState, vm: AppViewModel) {
    // Draws nothing until HomePick reports that it is visible.
    if (!HomePick.visible) return
    val errMsg = stringResource(R.string.command_failed)
    // The saved Home list serves both as the default exclude set and as the base list when a pick
    // is added directly.
    val order = h.settings.homeEntities
    // Read into a local during composition; the pick handler calls this captured callback after
    // closing the picker.
    val cb = HomePick.onPick
    // When the opener gave no exclude set, ids already on Home are hidden from the picker.
    HomeDevicePicker(h, HomePick.exclude ?: order.toSet(), { HomePick.close() }, { id ->
        HomePick.close()
        // Delegate to the caller-supplied callback if present, otherwise add to Home directly.
        if (cb != null) cb(id) else if (!order.contains(id)) vm.saveHomeEntities(order + id, errMsg)

     })
}

/**
 * Clickable placeholder fixed at TILE_HEIGHT, showing a plus in a gold circle above the home_add
 * label.
 */
@Composable
private fun AddTile(modifier: Modifier, onClick: () -> Unit) {
    Column(modifier
        .height(TILE_HEIGHT)
        .clip(RoundedCornerShape(12.dp))
        .background(ImColors.ink(0.08f))
        .border(1.dp, ImColors.gold.copy(0.45f), RoundedCornerShape(12.dp))
        .clickable(onClick = onClick)
        .padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        Box(Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(ImColors.gold.copy(0.16f)), contentAlignment = Alignment.Center) {
            ImIcon("plus", ImColors.goldLight, 30.dp) }
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.home_add), color = ImColors.goldLight, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

// Search + all-devices picker grouped by room, with a text field and a zone-filter row.
@Composable
private fun HomeDevicePicker(
    h: HomeState, exclude: Set<Int>, onDismiss: () -> Unit, onPick: (Int) -> Unit
) {
    // Back closes the picker instead of passing the event further.
    BackHandler { onDismiss() }
    var q by remember { mutableStateOf("") }
    // Id of the selected zone; 0 means all zones and is the value the All chip sets.
    var zone by remember { mutableStateOf(0) }
    val roomById = h.rooms.associateBy { it.id }
    // Only zones that hold at least one entity get a chip.
    val zones = h.zones.filter { z -> h.entities.any { it.zone == z.id } }
    // Excluded ids never appear. Sorting by room name and then by device name keeps each room's
    // entities together for the headers below; entities with no room sort under "~", which places
    // them after names that start with ASCII letters or digits.
    val list = h.entities
        .filter {
            // The trimmed query may appear anywhere in the name, a space and the room name,
            // ignoring case, so a room's name matches every device in it; a blank query skips the
            // text test.
            it.id !in exclude && (zone == 0 || it.zone == zone) && (q.isBlank() || ("${it.name} ${roomById[it.room]?.name ?: ""}").contains(
                q.trim(),
                ignoreCase = true
            ))
        }
        .sortedWith(compareBy({ roomById[it.room]?.name ?: "~" }, { it.name }))

    // A tap on the scrim dismisses the picker. Because the inner column absorbs taps, only the 28
    // dp margin around it counts as outside.
    Box(
        Modifier
            .fillMaxSize()
            .background(ImColors.scrim)
            .clickable(remember { MutableInteractionSource() }, null) { onDismiss() }, contentAlignment = Alignment.TopStart
    ) {
        // The empty clickable consumes taps on the column's empty area so they do not reach the
        // scrim behind it.
        Column(
            Modifier
                .fillMaxSize()
                .padding(28.dp)
                .clickable(remember { MutableInteractionSource() }, null) {}, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Row(Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(stringResource(R.string.home_add), Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ImColors.ink(0.13f))
                        .clickable(onClick = onDismiss), contentAlignment = Alignment.Center
                ) {
                    ImIcon("close", ImColors.text, 22.dp) }
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(ImColors.ink(0.10f))
                .border(1.dp, ImColors.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                ImIcon("search", ImColors.muted, 20.dp)
                Spacer(Modifier.width(12.dp))
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn underneath the field only while the query is empty.
                    if (q.isEmpty()) Text(stringResource(R.string.home_search), color = ImColors.muted, fontSize = 17.sp)
                    BasicTextField(q, { q = it }, textStyle = TextStyle(ImColors.text, fontSize = 17.sp), singleLine = true, cursorBrush = SolidColor(ImColors.gold), modifier = Modifier.fillMaxWidth())
                }
            }
            Spacer(Modifier.height(12.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item { PickerChip("All", zone == 0) { zone = 0 } }
                items(zones.size) { i -> zones[i].let { z -> PickerChip(z.name, zone == z.id) { zone = z.id } } }
            }
            Spacer(Modifier.height(14.dp))
            if (list.isEmpty()) Text(stringResource(R.string.home_none_left), color = ImColors.muted, fontSize = 16.sp)
            else LazyVerticalGrid(GridCells.Adaptive(260.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Holds the previous room name while items are built; because list is sorted by
                // room, a header is emitted each time the name changes, and entities without a
                // room share a header with empty text.
                var last: String? = null
                list.forEach { e ->
                    val rn = roomById[e.room]?.name ?: ""
                    if (rn != last) {
                        last = rn
                        // The "r-" string key cannot clash with the Int entity keys, and the first
                        // entity's id after the last "-" keeps it unique.
                        item(key = "r-$rn-${e.id}", span = { GridItemSpan(maxLineSpan) }) { Text(rn, color = ImColors.muted, fontSize = 12.sp) }
                    }
                    // Entity items are keyed by their Int id, apart from the string keys used for
                    // headers.
                    item(key = e.id) { PickerEntity(e) { onPick(e.id) } }
                }
            }
        }
    }
}

/**
 * When selected, the chip switches its fill, border and text colour to gold shades.
 */
@Composable
private fun PickerChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selected) ImColors.gold.copy(0.18f) else ImColors.tile)
            .border(1.dp, if (selected) ImColors.gold else ImColors.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp), color = if (selected) ImColors.goldLight else ImColors.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold
    )
}

/**
 * A full-width row with the entity's icon, its name cut to one line with an ellipsis, a cloud
 * badge when e.cloud is set, and a trailing plus; tapping anywhere on the row fires onClick.
 */
@Composable
private fun PickerEntity(e: Entity, onClick: () -> Unit) {
    Row(Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(ImColors.tile)
        .border(1.dp, ImColors.border, RoundedCornerShape(12.dp))
        .clickable(onClick = onClick)
        .padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        ImIcon(e.icon, ImColors.goldLight, 26.dp)
        Spacer(Modifier.width(12.dp))
        Text(e.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (e.cloud) {
            CloudBadge(); Spacer(Modifier.width(8.dp))
        }
        ImIcon("plus", ImColors.gold, 20.dp)
    }
}
