/*
 * Renders the chip that clears the room filter. It is selected only while controlPageRoom returns
 * null, and its click writes null through setControlPageRoom without touching the zone.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.R

internal class ControlPageAllRoomsItem(internal val roomDelegate: MutableState<Int?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, flags: Int) {
        // Skip when nothing this item reads has changed
        if ((flags and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(461355871, flags, -1, "eu.dorretix.smarthome.ui.ControlPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:958)")
            val label = stringResource(R.string.all_rooms, composer, 0)
            // Any non-null room id, including 0, leaves this chip unselected.
            val selected = controlPageRoom(roomDelegate) == null
            composer.startReplaceGroup(-1365992876)
            var onClick = composer.rememberedValue()
            // Built once on the first pass, when rememberedValue is Composer.Empty, and reused on
            // every later pass because nothing else triggers a rebuild.
            if (onClick === Composer.Empty) {
                onClick = {
                    setControlPageRoom(roomDelegate, null)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            // Unlike the all-devices chip, this one passes null for the icon and true where that
            // one passes false.
            FilterChip(label, null, selected, true, onClick as () -> Unit, composer, 0x6c30, 0)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
