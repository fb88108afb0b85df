package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.data.AppLanguage
import eu.dorretix.smarthome.data.Entity
import eu.dorretix.smarthome.data.HomeState

/**
 * A refused arm attempt: the action to retry with force ([pending], [pendingPin]) and the
 * sensors that were open. Empty = nothing to show.
 */
data class AlarmFeedback(
    val pending: String? = null,
    val pendingPin: String? = null,
    val open: List<String> = emptyList(),
)

/** The three texts that [AppViewModel.alarm] reports with. */
data class AlarmStrings(val wrong: String, val locked: String, val fail: String)

/** Whether the arm-mode chooser is shown. */
object ArmChooser : Shown()

/** Speaks the gateway's alarm test once per new test id. */
object AlarmTestRun {
    private var last = 0L

    /** Takes the snapshot's test id (0 = none); speaks only when Speech already has a context. */
    fun take(test: Long) {
        if (test == 0L || test == last) return
        last = test
        val ctx = Speech.context ?: return
        Speech.say(ctx, AppLanguage.wrap(ctx).getString(R.string.alarm_test_speech))
    }
}

private val SAFETY_TYPES = setOf("smoke", "water", "gas")

/** Safety sensors (smoke, water, gas) that are in alarm now. */
fun safetyHits(h: HomeState): List<Entity> = h.entities.filter { it.type in SAFETY_TYPES && it.alarm }

/**
 * The chooser's arm callback: with a PIN required ([pinRequired]) it opens the PIN pad by putting
 * (mode, force) into [pinFor] and clearing the typed PIN in [pinText]; else it arms at once.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun armOrAskPin(
    pinRequired: Boolean,
    homeState: HomeState,
    model: AppViewModel,
    strings: AlarmStrings,
    pinFor: MutableState<*>,
    pinText: MutableState<*>,
    mode: String,
    force: Boolean,
) {
    if (pinRequired) {
        (pinText as MutableState<String>).value = ""
        (pinFor as MutableState<Pair<String, Boolean>?>).value = mode to force
    } else {
        model.alarm(mode, null, force, strings.wrong, strings.locked, strings.fail)
    }
}
