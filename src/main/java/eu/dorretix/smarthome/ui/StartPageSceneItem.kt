package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eu.dorretix.smarthome.data.Scene

/**
 * Renders one scene tile inside the scenes list, with a click action remembered per scene.
 */
@Composable
internal fun LazyItemScope.StartPageSceneItem(
    scene: Scene,
) {
    // Keyed on scene, so the action is rebuilt only when the scene changes, not on every
    // recomposition.
    val onRun = remember(scene) { ScenePressAction(scene) }
	SceneTile(
		title         = scene.name,
		icon          = scene.icon,
		onClick       = onRun,
	)
}
