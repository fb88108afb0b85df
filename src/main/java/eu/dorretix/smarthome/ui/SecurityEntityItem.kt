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

/**
 * Renders one entity tile on the security page grid. It labels the entity with its room's name, or
 * the no_room string, and gives EntityTile a quick action but no long-click handler. There is no
 * view model here, so the quick action is the single SecurityEntityToggle value, shared by every
 * tile.
 */
class SecurityEntityItem(
    private val items: List<Entity>,
    private val hState: HomeState,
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
        val e = items[index]
        composer.startReplaceGroup(-214757518)
        // The first room whose id matches e.room supplies the label. An entity whose room is
        // missing from hState.rooms shows the no_room string instead.
        val roomName = hState.rooms.firstOrNull { it.id == e.room }?.name
        composer.startReplaceGroup(-1115305889)
        val roomLabel =
            if (roomName != null) roomName else stringResource(R.string.no_room, composer, 0)
        composer.endReplaceGroup()
        run {
            composer.startReplaceGroup(-1115303312)
            var remembered: Any? = composer.rememberedValue()
            // No keys are checked. The first composition stores SecurityEntityToggle, and every
            // later recomposition reuses that stored value.
            if (remembered === Composer.Empty) {
                remembered = SecurityEntityToggle
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onQuickAction = remembered as Function1<Any?, Unit>
            composer.endReplaceGroup()
            // null takes the place of the long-click handler, so tiles on this page respond only
            // to the quick action.
            EntityTile(e, roomLabel, null, onQuickAction, composer, Entity.`$stable` or 0xc00, 4)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
