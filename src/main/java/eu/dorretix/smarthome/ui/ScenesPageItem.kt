package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import eu.dorretix.smarthome.data.Scene
import kotlin.jvm.internal.Lambda

/**
 * Renders one scene tile in a lazy grid. For the scene at the given index it passes the name and
 * icon to SceneTile, together with a click handler built from that scene. The handler, a
 * ScenePressAction, is kept in the composition and replaced only when the scene compares unequal
 * to the one it was built from. The list is fixed at construction, so the grid must only ask for
 * indexes within it.
 */
class ScenesPageItem(private val items: List<Scene>) :
    Lambda<Unit>(4), Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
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
        // The tile is skipped only when both scope and index are flagged unchanged and the
        // composer allows skipping; otherwise it is rebuilt from items[index].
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
        val s = items[index]
        composer.startReplaceGroup(467207132)
        val name = s.name
        val icon = s.icon
        run {
            composer.startReplaceGroup(1400545325)
            // The scene is the only key, so an equal scene at the same slot keeps its old handler
            // while a changed scene gets a new one.
            val invalid = composer.changed(s)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                val value = ScenePressAction(s)
                composer.updateRememberedValue(value)
                remembered = value
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            SceneTile(name, icon, false, onClick, composer, 0x0, 0x4)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
