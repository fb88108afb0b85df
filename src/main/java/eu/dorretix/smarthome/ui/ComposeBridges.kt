package eu.dorretix.smarthome.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ButtonElevation
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import eu.dorretix.smarthome.data.Entity

// Calls in the Compose compiler's form (explicit Composer, $changed and $default ints) land on these
// plain overloads. Each runs the real composable in a @Composable lambda invoked through its compiled
// type (Composer, Int) -> R; it passes 0 as changed, since the caller's bits describe the caller.

/**
 * Unchecked cast through an erased type parameter: a bare checkcast. Kotlin's `x as (A, B, C) -> R`
 * also checks the arity, which rejects a ComposableLambdaImpl for any arity but 2.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Any.compiledAs(): T = this as T

/** Compiled form of androidx's stringResource(id). */
fun stringResource(id: Int, composer: Composer, changed: Int): String {
    val body: @Composable () -> String = { androidx.compose.ui.res.stringResource(id) }
    @Suppress("UNCHECKED_CAST")
    return (body as (Composer, Int) -> String).invoke(composer, 0)
}

/** Compiled form of [FilterChip]; bit 3 of [default] means `small` is defaulted. */
@JvmName("FilterChip\$compiled")
fun FilterChip(
    label: String,
    icon: String?,
    selected: Boolean,
    small: Boolean,
    onClick: () -> Unit,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val smallOrDefault = if (default and 0b1000 != 0) false else small
    val body: @Composable () -> Unit = { FilterChip(label, icon, selected, smallOrDefault, onClick) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}

/** Compiled form of [ZoneTab]. */
@JvmName("ZoneTab\$compiled")
fun ZoneTab(label: String, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    val body: @Composable () -> Unit = { ZoneTab(label, selected, onClick) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}

/**
 * Compiled form of [EntityTile]; bit 2 of [default] means no value callback. The callers hand in
 * handlers typed (Any?, Any?) / (Any?), so the erased casts let the tile's (String, String) and
 * (String) calls reach them.
 */
@JvmName("EntityTile\$compiled")
fun EntityTile(
    e: Entity,
    room: String,
    onCommandValue: Function2<*, *, Unit>?,
    onCommand: Function1<*, Unit>,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val withValue: ((String, String) -> Unit)? = if (default and 0b100 != 0) null else onCommandValue?.compiledAs()
    val plain: (String) -> Unit = onCommand.compiledAs()
    val body: @Composable () -> Unit = { EntityTile(e, room, withValue, plain) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}

/** Compiled form of [SceneTile]; bit 2 of [default] means `compact` is defaulted. */
@JvmName("SceneTile\$compiled")
fun SceneTile(
    title: String,
    icon: String,
    compact: Boolean,
    onClick: Function0<Unit>,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val compactOrDefault = if (default and 0b100 != 0) false else compact
    val body: @Composable () -> Unit = { SceneTile(title, icon, compactOrDefault, onClick) }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}

/** Compiled form of material3's TextButton; nulls stand for defaulted parameters, as in the bytecode. */
fun TextButton(
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    shape: Shape?,
    colors: ButtonColors?,
    elevation: ButtonElevation?,
    border: BorderStroke?,
    contentPadding: PaddingValues?,
    interactionSource: MutableInteractionSource?,
    content: Function3<RowScope, Composer, Int, Unit>,
    composer: Composer,
    changed: Int,
    default: Int,
) {
    val body: @Composable () -> Unit = {
        androidx.compose.material3.TextButton(
            onClick = onClick,
            modifier = modifier ?: Modifier,
            enabled = if (default and 0b100 != 0) true else enabled,
            shape = shape ?: ButtonDefaults.textShape,
            colors = colors ?: ButtonDefaults.textButtonColors(),
            elevation = elevation,
            border = border,
            contentPadding = contentPadding ?: ButtonDefaults.TextButtonContentPadding,
            interactionSource = interactionSource,
            content = content.compiledAs(),
        )
    }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer, Int) -> Unit).invoke(composer, 0)
}
