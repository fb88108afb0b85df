package eu.dorretix.smarthome.ui

/** Navigation state of the app: which of the four screens is shown. */
sealed class Screen {
    /** Looking for a gateway (discovery and manual address). */
    data object Search : Screen()

    /** Pairing by a code that the gateway confirms; [expired] once [expiresAt] has passed. */
    data class Pairing(
        val baseUrl: String,
        val code: String,
        val expiresAt: Long,
        val expired: Boolean = false,
    ) : Screen()

    /** Phone login: e-mail step while [request] is 0, then the code step of that request. */
    data class PhoneLogin(
        val baseUrl: String,
        val email: String,
        val request: Int = 0,
        val secret: String = "",
        val expiresAt: Long = 0,
        val error: String? = null,
    ) : Screen()

    /** The hub of a connected gateway. */
    data object Home : Screen()
}
