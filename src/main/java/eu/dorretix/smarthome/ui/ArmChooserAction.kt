package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.HomeState

/**
 * Holds the captured screen values so armOrAskPin gets them together with each (mode, force)
 * call.
 */
class ArmChooserAction(val pinRequired: Boolean, val homeState: HomeState, val model: AppViewModel, val strings: AlarmStrings, val pinFor: MutableState<*>, val pinText: MutableState<*>) : Function2<String, Boolean, Unit> {
    override fun invoke(mode: String, force: Boolean) = armOrAskPin(pinRequired, homeState, model, strings, pinFor, pinText, mode, force)
}
