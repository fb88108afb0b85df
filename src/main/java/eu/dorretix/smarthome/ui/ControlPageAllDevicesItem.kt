/*
 * Renders the chip that clears the device-kind filter. It reads the shared kind through
 * kindDelegate, shows itself as selected only while that kind is null, and on click writes null
 * back through setControlPageKind.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.R

/**
 * Takes the lazy item scope but does not use it; kindDelegate is the only state this item reads or
 * writes.
 */
internal class ControlPageAllDevicesItem(internal val kindDelegate: MutableState<String?>) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, flags: Int) {
        // Skip when nothing this item reads has changed
        if ((flags and 0x11) == 0x10 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(1322996762, flags, -1, "eu.dorretix.smarthome.ui.ControlPage.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:946)")
            val label = stringResource(R.string.all_devices, composer, 0)
            val selected = controlPageKind(kindDelegate) == null
            composer.startReplaceGroup(-1366026764)
            // On the first pass rememberedValue returns Composer.Empty, so the click lambda is
            // built once and the same instance goes to FilterChip on every later pass.
            var onClick = composer.rememberedValue()
            if (onClick === Composer.Empty) {
                onClick = {
                    setControlPageKind(kindDelegate, null)
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            FilterChip(label, "grid", selected, false, onClick as () -> Unit, composer, 24624, 8)
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
