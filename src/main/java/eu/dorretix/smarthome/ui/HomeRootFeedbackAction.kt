package eu.dorretix.smarthome.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Supplies the content of the home root's alarm retry button. Its click calls vm.alarm again with
 * the pending action and PIN from the current feedback state, plus the wrong, locked and fail
 * strings. The click lambda is kept in the composition and rebuilt when the feedback state object,
 * the view model instance or the strings change.
 */
internal class HomeRootFeedbackAction(
    private val feedback: State<AlarmFeedback>,
    private val vm: AppViewModel,
    private val strings: AlarmStrings,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(228084966, changed, -1, "eu.dorretix.smarthome.ui.HomeRoot.<anonymous> (HomeScreen.kt:284)")
            run {
                composer.startReplaceGroup(1155765509)
                // feedback is keyed as a State object, not by its value. The lambda reads
                // feedback.value at click time, so it always sends whatever is pending then
                // without needing a rebuild.
                val invalid = composer.changed(feedback) or composer.changedInstance(vm) or composer.changed(strings)
                var remembered = composer.rememberedValue()
                // When nothing is pending, that is when pending is null, the retry sends arm_away.
                // pendingPin is passed on as it is, null included.
                if (invalid || remembered === Composer.Empty) {
                    // Retries the pending alarm action, falling back to arming away
                    val value = {
                        vm.alarm(feedback.value.pending ?: "arm_away",
                            feedback.value.pendingPin, true,
                            strings.wrong, strings.locked, strings.fail)
                        Unit
                    }
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as Function0<Unit>
                composer.endReplaceGroup()
                TextButton(onClick, null, false, null, null, null, null, null, null, HomeScreenLabels.alarmRetry, composer, 805306368, 510)
            }
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
