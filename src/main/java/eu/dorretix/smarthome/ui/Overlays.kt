package eu.dorretix.smarthome.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eu.dorretix.smarthome.data.Scene

/** The device picker for the Home page, with what to hide and whom to tell. */
object HomePick : Shown() {
    /** Ids not to offer; null = the saved Home devices. */
    var exclude by mutableStateOf<Set<Int>?>(null)
        private set

    /** Receives the picked id; null = add to Home directly. */
    var onPick by mutableStateOf<((Int) -> Unit)?>(null)
        private set

    /** Shows the picker for adding to Home directly. */
    override fun open() = open(null, null)

    /** Shows the picker. */
    fun open(exclude: Set<Int>?, onPick: ((Int) -> Unit)?) {
        this.exclude = exclude
        this.onPick = onPick
        super.open()
    }
}

/** An overlay that is only shown or hidden; read in composition. */
open class Shown {
    /** Shown. */
    var visible by mutableStateOf(false)
        private set

    /** Shows it. */
    open fun open() {
        visible = true
    }

    /** Hides it. */
    fun close() {
        visible = false
    }
}

/** Whether the Wi-Fi page is shown. */
object WifiPage : Shown()

/** The camera shown full-screen, by its index in the camera grid. */
object CameraLive {
    /** Index of the camera shown; null = none. */
    var index by mutableStateOf<Int?>(null)
        private set

    /** Shows the camera at [i]. */
    fun open(i: Int) {
        index = i
    }

    /** Closes the live view. */
    fun close() {
        index = null
    }
}

/** A scene a tile asked to run; HomeRoot runs it through the view model and clears it. */
object SceneRun {
    /** Scene waiting to run. */
    var pending by mutableStateOf<Scene?>(null)
        private set

    /** Asks for [s] to run. */
    fun run(s: Scene) {
        pending = s
    }

    /** Marks the pending scene as handled. */
    fun clear() {
        pending = null
    }
}

/** Press handler of a scene tile: hands its scene to [SceneRun]. */
class ScenePressAction(private val scene: Scene) : () -> Unit {
    override fun invoke() = SceneRun.run(scene)
}
