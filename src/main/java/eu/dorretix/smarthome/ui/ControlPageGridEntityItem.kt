/*
 * Renders one entity tile per grid cell. The entity is taken from items by index, and its room
 * label comes from a scan of homeState.rooms. Two callbacks are built from viewModel, entity and
 * failText and passed to EntityTile, and they are rebuilt only when one of those inputs changes.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.HomeState
import eu.dorretix.smarthome.data.Room
import kotlin.jvm.internal.Lambda

class ControlPageGridEntityItem(
    internal val items: List<Entity>,
    internal val homeState: HomeState,
    internal val viewModel: AppViewModel,
    internal val failText: String,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var flags: Int = changedFlags
        if ((changedFlags and 0x6) == 0) flags = changedFlags or if (composer.changed(scope)) 4 else 2
        if ((changedFlags and 0x30) == 0) flags = flags or if (composer.changed(index)) 0x20 else 0x10
        // Skip when neither the scope nor the index changed
        if ((flags and 0x93) == 0x92 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(699646206, flags, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            // An index outside items throws IndexOutOfBoundsException from the list get.
            val entity = items[index]
            composer.startReplaceGroup(601704959)
            var room: Room? = null
            // The first room whose id equals entity.room wins. If none match, room stays null.
            val rooms: Iterator<Room> = homeState.rooms.iterator()
            while (rooms.hasNext()) {
                val candidate: Room = rooms.next()
                // With rooms whose ids are 3, 5, 5 and entity.room 5, the loop stops at the first
                // room with id 5, and that room's name becomes the label.
                if (candidate.id == entity.room) {
                    room = candidate
                    break
                }
            }
            var roomLabel: String? = if (room != null) room.name else null
            composer.startReplaceGroup(-1366063178)
            // Falls back to the no_room string when no room matched or its name was null, so
            // EntityTile always receives a non-null label.
            if (roomLabel == null) roomLabel = stringResource(R.string.no_room, composer, 0)
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1366058916)
            // viewModel and entity are checked by instance and failText by equality. The
            // non-short-circuit or runs all three checks on every pass, so the composer's stored
            // comparison values stay in step.
            val changed = composer.changedInstance(viewModel) or composer.changedInstance(entity) or composer.changed(failText)
            var onCommandValue = composer.rememberedValue()
            if (changed || onCommandValue === Composer.Empty) {
                onCommandValue = ControlPageEntityAction(viewModel, entity, failText)
                composer.updateRememberedValue(onCommandValue)
            }
            composer.endReplaceGroup()
            composer.startReplaceGroup(-1366057098)
            // The same three checks are repeated in a separate group, so the toggle callback is
            // cached and refreshed apart from the action callback.
            val changedCommand = composer.changedInstance(viewModel) or composer.changedInstance(entity) or composer.changed(failText)
            var onCommand = composer.rememberedValue()
            if (changedCommand || onCommand === Composer.Empty) {
                onCommand = ControlPageEntityToggle(viewModel, entity, failText)
                composer.updateRememberedValue(onCommand)
            }
            composer.endReplaceGroup()
            EntityTile(
                entity,
                roomLabel,
                onCommandValue as Function2<*, *, Unit>,
                onCommand as Function1<*, Unit>,
                composer,
                Entity.`$stable`,
                0
            )
            // Closes the group opened right after the entity lookup; it must come after EntityTile
            // so the tile is composed inside that group.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
