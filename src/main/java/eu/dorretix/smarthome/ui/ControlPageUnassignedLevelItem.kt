/*
 * Renders the tab that sets the zone state to -1 and clears the room. It is selected only while
 * controlPageZone reads -1, the value its own click writes.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.R

internal class ControlPageUnassignedLevelItem(internal val zoneDelegate: MutableIntState, internal val roomDelegate: MutableState<Int?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, flags: Int) {
        // Skip when nothing this item reads has changed
        if ((flags and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(-1705343842, flags, -1, "eu.dorretix.smarthome.ui.ControlPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:953)")
            val label = stringResource(R.string.level_unassigned, composer, 0)
            var selected = false
            // The all-levels tab tests 0 and this one tests -1, so at most one of the two is
            // selected at any time.
            if (controlPageZone(zoneDelegate) == -1) selected = true
            composer.startReplaceGroup(-1366006236)
            var onClick = composer.rememberedValue()
            // The click lambda is stored the first time this group runs and reused afterwards,
            // since only Composer.Empty triggers a rebuild.
            if (onClick === Composer.Empty) {
                onClick = {
                    setControlPageZone(zoneDelegate, -1)
                    setControlPageRoom(roomDelegate, null)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            ZoneTab(label, selected, onClick as () -> Unit, composer, 0x180)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
