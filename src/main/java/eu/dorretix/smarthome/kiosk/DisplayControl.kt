package eu.dorretix.smarthome.kiosk

import android.content.Context
import android.provider.Settings
import android.util.Log
import eu.dorretix.smarthome.data.MqttConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Display state driven by MQTT commands and idle time.
 *
 * Payloads (plain text, trimmed, case-insensitive): `standby`/`off` black the screen out,
 * `wake`/`on` wake it, `dim <0-100>` lays a black shade of that percent over it, `undim` lifts it.
 */
object DisplayControl {
    private val _blackout = MutableStateFlow(false)
    private val _dimShade = MutableStateFlow(0f)

    /** True while the screen is blacked out (standby). */
    val blackout: StateFlow<Boolean> = _blackout.asStateFlow()

    /** Alpha 0..1 of the black dimming shade; 0 = off. */
    val dimShade: StateFlow<Float> = _dimShade.asStateFlow()

    @Volatile private var lastActive = System.currentTimeMillis()
    @Volatile private var standbyAfter = 0

    /** A touch: wake from standby and restart the idle clock. */
    fun userActive(c: Context) {
        lastActive = System.currentTimeMillis()
        _blackout.value = false
    }

    /** Subscribes to [cfg]'s topics on the broker at [host] until cancelled or the connection drops. */
    suspend fun listen(c: Context, host: String, cfg: MqttConfig) {
        standbyAfter = cfg.standbyAfter
        withContext(Dispatchers.IO) {
            val client = MqttClient("tcp://$host:${cfg.port}", MqttClient.generateClientId(), MemoryPersistence())
            val lost = CompletableDeferred<Unit>()
            try {
                client.setCallback(object : MqttCallback {
                    override fun connectionLost(cause: Throwable?) {
                        lost.complete(Unit)
                    }

                    override fun messageArrived(topic: String?, message: MqttMessage) {
                        handle(String(message.payload))
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
                })
                val options = MqttConnectOptions().apply {
                    isCleanSession = true
                    if (cfg.user.isNotBlank()) userName = cfg.user
                    if (cfg.password.isNotBlank()) password = cfg.password.toCharArray()
                }
                client.connect(options)
                client.subscribe(cfg.topics.toTypedArray())
                // Ends on a dropped connection; the next poll then starts a new listener.
                lost.await()
            } catch (e: MqttException) {
                Log.w("ImDisplay", "MQTT: ${e.message}")
            } finally {
                runCatching { if (client.isConnected) client.disconnect() }
                runCatching { client.close() }
            }
        }
    }

    private fun handle(payload: String) {
        val cmd = payload.trim().lowercase()
        when {
            cmd == "standby" || cmd == "off" -> _blackout.value = true
            cmd == "wake" || cmd == "on" -> {
                lastActive = System.currentTimeMillis()
                _blackout.value = false
            }
            cmd == "undim" -> _dimShade.value = 0f
            cmd.startsWith("dim ") -> cmd.substring(4).trim().toIntOrNull()?.let {
                _dimShade.value = it.coerceIn(0, 100) / 100f
            }
        }
    }

    /** Idle standby: blacks out once the hub's idle time has passed without a touch. */
    fun tick(c: Context) {
        val after = standbyAfter
        if (after > 0 && System.currentTimeMillis() - lastActive >= after * 1000L) _blackout.value = true
    }

    /** The system's screen-off timeout in ms, 0 when unknown. */
    fun systemTimeout(c: Context): Int =
        runCatching { Settings.System.getInt(c.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, 0) }.getOrDefault(0)
}
