package eu.dorretix.smarthome.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import eu.dorretix.smarthome.data.Camera

// Položka mřížky kamer: dlaždice kamery, klepnutí otevře živý náhled.
class CamerasGridItem(private val cameras: List<Camera>, private val vm: AppViewModel) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        // index must be within cameras' bounds.
        val cam = cameras[index]
        // The live view opens by grid index, so it must match cameras' order.
        CameraTile(cam, vm) { CameraLive.open(index) }
    }
}
