/*
 * Renders the tab that sets the zone state to 0 and clears the room. It is selected only while
 * controlPageZone reads 0, the same value its click writes, so after a click it shows as selected
 * on the next pass.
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

internal class ControlPageAllLevelsItem(internal val zoneDelegate: MutableIntState, internal val roomDelegate: MutableState<Int?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, flags: Int) {
        // Skip when nothing this item reads has changed
        if ((flags and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(-380745725, flags, -1, "eu.dorretix.smarthome.ui.ControlPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:952)")
            val label = stringResource(R.string.all_levels, composer, 0)
            var selected = false
            if (controlPageZone(zoneDelegate) == 0) selected = true
            composer.startReplaceGroup(-1366010690)
            var onClick = composer.rememberedValue()
            // The lambda is stored the first time this group runs and is never rebuilt, because
            // the check only tests for Composer.Empty.
            if (onClick === Composer.Empty) {
                // Clearing the room together with the zone means a room picked under another zone
                // does not stay selected after switching here.
                onClick = {
                    setControlPageZone(zoneDelegate, 0)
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
