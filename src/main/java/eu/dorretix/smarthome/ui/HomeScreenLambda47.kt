package eu.dorretix.smarthome.ui

import androidx.compose.runtime.MutableState
import eu.dorretix.smarthome.data.HomeState

/**
 * Holds the captured screen values so homeScreenLambda gets them together with each (value,
 * checked) call.
 */
class HomeScreenLambda47(val flag: Boolean, val homeState: HomeState, val model: AppViewModel, val strings: AlarmStrings, val state1: MutableState<*>, val state2: MutableState<*>) : Function2<String, Boolean, Unit> {
    override fun invoke(value: String, checked: Boolean) = homeScreenLambda(flag, homeState, model, strings, state1, state2, value, checked)
}
