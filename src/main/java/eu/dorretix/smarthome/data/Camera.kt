/*
 * Holds one camera's fields and stream list; bySize builds a newly sorted list on every read and
 * leaves streams unchanged.
 */
package eu.dorretix.smarthome.data

data class Camera(
    val id: Int,
    val name: String,
    val room: Int?,
    val main: String,
    val sub: String,
    val hasSnapshot: Boolean,
    val streams: List<CameraStream> = emptyList(),
    val p2p: Boolean = false
) {
    // Streams ordered by size, smallest first
    val bySize: List<CameraStream>
        get() = streams.sortedBy { it.size }
}
