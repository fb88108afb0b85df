package eu.dorretix.smarthome.data

import org.json.JSONObject

/** Zustand des Hauses, wie ihn GET zustand liefert (Schlüssel in snake_case). */
data class HomeState(
    val entities: List<Entity>,
    val rooms: List<Room>,
    val zones: List<Zone>,
    val scenes: List<Scene>,
    val cameras: List<Camera>,
    val weather: Weather,
    val waste: List<WastePickup>,
    val alarm: Alarm,
    val settings: Settings,
    val voices: List<String>?,
    /** Kennung eines angeforderten Alarmtests, 0 = keiner. */
    val alarmTest: Long,
    val media: MediaAlbum?,
    val mqtt: MqttConfig?,
    /** app-Block für das Self-Update (version_code, version_name, sha256). */
    val app: JSONObject?,
) {
    companion object {
        /** Liest einen Snapshot; fehlende Schlüssel ergeben Standardwerte. */
        fun parse(json: JSONObject): HomeState {
            val w = json.optJSONObject("weather") ?: JSONObject()
            val a = json.optJSONObject("alarm") ?: JSONObject()
            val s = json.optJSONObject("settings") ?: JSONObject()
            return HomeState(
                entities = json.objects("entities") {
                    Entity(
                        it.optInt("id"), it.optString("name"), it.optString("type"), it.int("room"),
                        it.optInt("zone"), it.optString("icon"), it.optBoolean("cloud"), it.optBoolean("is_open"),
                        it.optString("state"), it.str("value"), it.optString("unit"), it.optBoolean("alarm"),
                    )
                },
                rooms = json.objects("rooms") { Room(it.optInt("id"), it.optString("name"), it.optInt("zone")) },
                zones = json.objects("zones") { Zone(it.optInt("id"), it.optString("name")) },
                scenes = json.objects("scenes") { Scene(it.optInt("id"), it.optString("name"), it.optString("icon")) },
                cameras = json.objects("cameras") { c ->
                    Camera(
                        c.optInt("id"), c.optString("name"), c.int("room"), c.optString("main"), c.optString("sub"),
                        c.optBoolean("has_snapshot"),
                        c.objects("streams") { CameraStream(it.optString("url"), it.optInt("width"), it.optInt("height")) },
                        c.optBoolean("p2p"),
                    )
                },
                weather = Weather(
                    if (w.isNull("temp")) null else w.optDouble("temp"), w.str("condition"), w.int("humidity"),
                    if (w.isNull("wind")) null else w.optDouble("wind"), w.long("fetched_at"), w.long("rain_fetched_at"),
                    w.objects("rain_hours") { it.optLong("time") to it.optDouble("mm") },
                    w.str("sunrise"), w.str("sunset"),
                ),
                waste = json.objects("waste") {
                    WastePickup(it.optString("name"), it.optString("date"), it.optString("color"))
                },
                alarm = Alarm(a.optString("state", "disarmed"), a.optBoolean("pin_required")),
                settings = Settings(
                    s.str("language"), s.str("theme"), s.optLong("pin_reset"), s.optInt("charge_entity"),
                    s.optInt("charge_low", 20), s.optInt("charge_high", 80),
                    s.optJSONArray("home_entities")?.let { arr -> (0 until arr.length()).map { arr.optInt(it) } }.orEmpty(),
                    s.optString("screensaver_mode", "clock"), s.optInt("screensaver_after", 300),
                    s.optInt("slide_seconds", 10),
                ),
                voices = json.strings("voices"),
                alarmTest = json.optLong("alarm_test"),
                media = json.optJSONObject("media")?.let { MediaAlbum(it.strings("files").orEmpty()) },
                mqtt = json.optJSONObject("mqtt")?.let {
                    MqttConfig(
                        it.optInt("port", 1883), it.optString("user"), it.optString("password"),
                        it.strings("topics").orEmpty(), it.optInt("standby_after"),
                    )
                },
                app = json.optJSONObject("app"),
            )
        }

        private fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
        private fun JSONObject.int(key: String): Int? = if (isNull(key)) null else optInt(key)
        private fun JSONObject.long(key: String): Long? = if (isNull(key)) null else optLong(key)

        private fun JSONObject.strings(key: String): List<String>? =
            optJSONArray(key)?.let { arr -> (0 until arr.length()).map { arr.optString(it) } }

        private fun <T> JSONObject.objects(key: String, item: (JSONObject) -> T): List<T> =
            optJSONArray(key)?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(item) } }.orEmpty()
    }
}

/** Ein Gerät bzw. Sensor der Zentrale. */
data class Entity(
    val id: Int,
    val name: String,
    /** light, switch, dimmer, blind, thermostat, contact, valve, water, smoke, sensor, socket … */
    val type: String,
    val room: Int?,
    val zone: Int,
    val icon: String,
    /** Über eine Cloud angebunden (Badge). */
    val cloud: Boolean,
    /** Kontakt offen (Tür/Fenster). */
    val isOpen: Boolean,
    /** "on", "off", "open", "closed" … */
    val state: String,
    /** Messwert oder Stufe als Text. */
    val value: String?,
    val unit: String,
    /** Sensor meldet Alarm (Wasser, Rauch). */
    val alarm: Boolean,
) {
    companion object {
        /** Stabilitätskennung im Compose-Format, von den kompilierten Items gelesen. */
        val `$stable`: Int get() = 0
    }
}

/** Raum mit seiner Ebene. */
data class Room(val id: Int, val name: String, val zone: Int)

/** Ebene (Stockwerk/Bereich). */
data class Zone(val id: Int, val name: String)

/** Szene, per POST szene/{id} ausgelöst. */
data class Scene(val id: Int, val name: String, val icon: String)

/** Wetter der Zentrale; Zeitpunkte in Epoch-Sekunden, [rainHours] als (Zeit, mm). */
data class Weather(
    val temp: Double?,
    val condition: String?,
    val humidity: Int?,
    val wind: Double?,
    val fetchedAt: Long?,
    val rainFetchedAt: Long?,
    val rainHours: List<Pair<Long, Double>>,
    val sunrise: String?,
    val sunset: String?,
)

/** Müllabfuhr-Termin: Art, Datum (yyyy-MM-dd) und Farbe (#RRGGBB). */
data class WastePickup(val name: String, val date: String, val color: String)

/** Fotos für den Bilderrahmen, Pfade relativ zur Api (z. B. "media/1.jpg"). */
data class MediaAlbum(val files: List<String>)

/** MQTT-Zugang für Display-Befehle; [standbyAfter] = Leerlauf in s bis Standby, 0 = nie. */
data class MqttConfig(
    val port: Int,
    val user: String,
    val password: String,
    val topics: List<String>,
    val standbyAfter: Int,
)

/** Alarmanlage: "disarmed", "armed_away", "armed_home" oder "triggered". */
data class Alarm(val state: String, val pinRequired: Boolean)

/** Einstellungen aus der Zentrale. */
data class Settings(
    val language: String?,
    val theme: String?,
    /** Zähler einer PIN-Rücksetzung, 0 = keine. */
    val pinReset: Long,
    /** Ladesteckdose, <= 0 = keine. */
    val chargeEntity: Int,
    val chargeLow: Int,
    val chargeHigh: Int,
    /** Geordnete Geräte des Home-Bereichs. */
    val homeEntities: List<Int>,
    /** "photos", "clock" oder "off". */
    val screensaverMode: String,
    /** Leerlauf in s bis zum Bildschirmschoner. */
    val screensaverAfter: Int,
    val slideSeconds: Int,
)

/** Ein Videostrom einer Kamera. */
data class CameraStream(val url: String, val width: Int, val height: Int) {
    /** Pixelzahl, zum Sortieren nach Größe. */
    val size: Int get() = width * height
}
