package eu.dorretix.smarthome.data

/** Benachrichtigung der Zentrale. */
data class AppNotification(
    val id: Int,
    val level: String,
    val title: String,
    val body: String,
    val read: Boolean,
    val at: Long,
)
