package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.data.Room
import kotlin.jvm.internal.Lambda

/**
 * Renders one room filter chip in a lazy list. The chip at each index shows a room's name and is
 * marked selected when the shared room state holds that room's id. Its click runs a cached
 * ControlPageRoomClick built from the room and that same state. Every chip reads the same
 * MutableState, so a change to its value changes which chip is selected on the next recomposition.
 */
class ControlPageRoomChipItem(private val items: List<Room>, private val roomDelegate: MutableState<Int?>) :
    Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Dirty bits: scope in 0x6, index in 0x30
        var dirty = changed
        if ((changed and 0x6) == 0) dirty =
            dirty or if (composer.changed(scope)) 0x4 else 0x2
        if ((changed and 0x30) == 0) dirty =
            dirty or if (composer.changed(index)) 0x20 else 0x10
        // The chip's body is skipped only when the flags report scope and index as unchanged and
        // the composer allows skipping.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(
            -632812321,
            dirty,
            -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
        )
        val r = items[index]
        composer.startReplaceGroup(603957822)
        val name = r.name
        // If roomDelegate holds 3, only the chip whose room id is 3 is selected. A null value
        // selects no chip whose id is non-null.
        val selected = roomDelegate.value == r.id
        run {
            composer.startReplaceGroup(-1365989168)
            // Only the room is a key. The handler is rebuilt when r compares unequal to the room
            // seen last time; otherwise the cached one is reused.
            val invalid = composer.changed(r)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value = ControlPageRoomClick(r, roomDelegate)
                composer.updateRememberedValue(value)
                remembered = value
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            FilterChip(name, null, selected, true, onClick, composer, 3120, 0)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
