/*
 * Renders one filter chip per entry of items, where each entry pairs a kind key with an icon name
 * and a string resource id for the label. A chip is selected when the shared kind state equals its
 * key. Its click function comes from controlPageKindSelect and is remembered per key.
 */
package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

class ControlPageKindItem(
    internal val items: List<Pair<String, Pair<String, Int>>>,
    internal val kindDelegate: MutableState<String?>,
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
            val pair: Pair<String, Pair<String, Int>> = items[index]
            composer.startReplaceGroup(602986592)
            val key: String = pair.first
            val entry: Pair<String, Int> = pair.second
            // entry.second is a string resource id, resolved here to the label text, while
            // entry.first is passed on unchanged as the icon name.
            val label: String = stringResource(entry.second, composer, 0)
            val icon: String = entry.first
            val kind: String? = controlPageKind(kindDelegate)
            // A null kind matches no key, so while the all-devices chip is selected, none of these
            // chips is.
            val selected: Boolean = kind == key
            composer.startReplaceGroup(-1366020374)
            // Only the key is compared, so a chip keeps its click function until a different key
            // lands at this position.
            val changed: Boolean = composer.changed(key)
            var onClick: Any? = composer.rememberedValue()
            if (changed || onClick === Composer.Empty) {
                onClick = controlPageKindSelect(key, kindDelegate)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            FilterChip(label, icon, selected, false, onClick as Function0<Unit>, composer, 0, 8)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
