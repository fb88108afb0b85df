package eu.dorretix.smarthome.ui

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** Spoken announcements through one TextToSpeech, made on the first [say]. */
object Speech {
    private var tts: TextToSpeech? = null
    private var ready = false
    // Said before the engine was ready; spoken once it is.
    private var waiting: String? = null
    private var language: String? = null
    private var voices: List<String> = emptyList()

    /** Application context for announcements that come without one (set by HomeRoot and [say]). */
    internal var context: Context? = null

    /** Speaks [text], cutting off what is being spoken. */
    fun say(ctx: Context, text: String) {
        val engine = tts
        if (engine == null) {
            val app = ctx.applicationContext
            context = app
            waiting = text
            tts = TextToSpeech(app) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    ready = true
                    apply()
                    waiting?.let { speak(it) }
                }
                waiting = null
            }
        } else if (ready) {
            speak(text)
        } else {
            waiting = text
        }
    }

    /** Language of the announcements as a BCP 47 tag; null = the device's. */
    fun setLanguage(tag: String?) {
        if (tag == language) return
        language = tag
        apply()
    }

    /** Voice names the gateway prefers; the first one the engine has is used. */
    fun setVoices(voices: List<String>) {
        if (voices == this.voices) return
        this.voices = voices
        apply()
    }

    /** Stops speaking, including a text still waiting for the engine. */
    fun stop() {
        waiting = null
        tts?.stop()
    }

    private fun speak(text: String) {
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "im-speech")
    }

    // The language first: setting it resets the voice.
    private fun apply() {
        val engine = tts?.takeIf { ready } ?: return
        engine.language = language?.let { Locale.forLanguageTag(it) } ?: Locale.getDefault()
        engine.voices?.firstOrNull { it.name in voices }?.let { engine.voice = it }
    }
}
