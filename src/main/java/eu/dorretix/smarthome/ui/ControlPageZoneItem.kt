/*
 * Renders one tab per Zone in items, labelled with the zone's name and selected when the shared
 * zone state equals the zone's id. Its click function comes from controlPageZoneSelect and is
 * remembered per zone. It is rebuilt only when the zone at this position is no longer equal to the
 * previous one.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.data.Zone
import kotlin.jvm.internal.Lambda

class ControlPageZoneItem(
    internal val items: List<Zone>,
    internal val zoneDelegate: MutableIntState,
    internal val roomDelegate: MutableState<Int?>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var flags: Int = changedFlags
        if ((changedFlags and 0x6) == 0) flags = changedFlags or if (composer.changed(scope)) 4 else 2
        if ((changedFlags and 0x30) == 0) flags = flags or if (composer.changed(index)) 0x20 else 0x10
        // Skip when neither the scope nor the index changed
        if ((flags and 0x93) == 0x92 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress()) traceEventStart(-632812321, flags, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            val zone: Zone = items[index]
            composer.startReplaceGroup(603549924)
            val name: String = zone.name
            val selectedZone: Int = controlPageZone(zoneDelegate)
            val id: Int = zone.id
            // With zone ids 1 and 2 and a zone state of 2, only the second tab is selected; the
            // states 0 and -1 match neither tab unless some zone has that id.
            val selected: Boolean = selectedZone == id
            composer.startReplaceGroup(-1366003039)
            // changed compares the Zone with equals, so an equal zone object reuses the stored
            // click function.
            val changed: Boolean = composer.changed(zone)
            var onClick: Any? = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                onClick = controlPageZoneSelect(zone, zoneDelegate, roomDelegate)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            ZoneTab(name, selected, onClick as Function0<Unit>, composer, 0)
            // Closes the group opened after the zone lookup, matching the earlier
            // startReplaceGroup.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
