/*
 * Renders one cell of the control page grid for the entity at the given index. It looks up the
 * entity's room name, builds a long-click handler and a quick-action handler, and passes them with
 * the entity to EntityTile. The list, home state, view model and fail string are fixed when the
 * instance is built. The lazy grid then calls invoke once per index with its composer, and both
 * handlers are kept in the composition between calls.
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
import kotlin.jvm.internal.Lambda

class ControlPageEntityItem(
    private val items: List<Entity>,
    private val hState: HomeState,
    private val vm: AppViewModel,
    private val fail: String,
) : Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        // Dirty bits: scope in 0x6, index in 0x30
        var dirty = changed
        if ((changed and 0x6) == 0) dirty =
            dirty or if (composer.changed(scope)) 0x4 else 0x2
        if ((changed and 0x30) == 0) dirty =
            dirty or if (composer.changed(index)) 0x20 else 0x10
        // The body is skipped only when the flags mark both scope and index as unchanged and the
        // composer allows skipping; in every other case the tile is recomposed.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            699646206,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)"
        )
        // index comes from the grid and must lie within items; an index past the end throws
        // IndexOutOfBoundsException.
        val e = items[index]
        composer.startReplaceGroup(604465819)
        // The first room whose id equals the entity's room is used. If the entity's room matches
        // none of hState.rooms, for example rooms 1 and 2 with e.room 5, this gives null and the
        // label falls back to the no_room string.
        val roomName = hState.rooms.firstOrNull { it.id == e.room }?.name
        composer.startReplaceGroup(-1365974122)
        val roomLabel =
            if (roomName != null) roomName else stringResource(R.string.no_room, composer, 0)
        composer.endReplaceGroup()
        run {
            composer.startReplaceGroup(-1365969732)
            // The long-click handler is rebuilt whenever vm or e is a different instance, or fail
            // is not equal to its last value. Otherwise the cached ControlPageEntityAction is
            // reused across recompositions.
            val invalid = composer.changedInstance(vm) or
                    composer.changedInstance(e) or composer.changed(fail)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value = ControlPageEntityAction(vm, e, fail)
                composer.updateRememberedValue(value)
                remembered = value
            }
            @Suppress("UNCHECKED_CAST")
            val onLongClick = remembered as Function2<Any?, Any?, Unit>
            composer.endReplaceGroup()

            // This uses the same keys as the long-click handler, but in its own replace group, so
            // the two handlers keep separate remembered slots and one never reads the other's
            // value.
            composer.startReplaceGroup(-1365967914)
            val invalidToggle = composer.changedInstance(vm) or
                    composer.changedInstance(e) or composer.changed(fail)
            var rememberedToggle: Any? = composer.rememberedValue()
            if (invalidToggle || rememberedToggle === Composer.Empty) {
                val value = ControlPageEntityToggle(vm, e, fail)
                composer.updateRememberedValue(value)
                rememberedToggle = value
            }
            @Suppress("UNCHECKED_CAST")
            val onQuickAction = rememberedToggle as Function1<Any?, Unit>
            composer.endReplaceGroup()

            EntityTile(e, roomLabel, onLongClick, onQuickAction, composer, Entity.`$stable`, 0)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
