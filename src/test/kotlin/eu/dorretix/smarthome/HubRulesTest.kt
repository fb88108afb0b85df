package eu.dorretix.smarthome

import android.app.Application
import android.content.Context
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import eu.dorretix.smarthome.ui.AppViewModel
import org.junit.After
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Rules of the phone settings: start layout parsing and scale rounding, read back by a fresh view model. */
@RunWith(AndroidJUnit4::class)
class HubRulesTest {
    private val gw = FakeGateway().apply { on("GET zustand") { 200 to "{}" } }
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // Logged in to the stand-in, so the view model polls loopback instead of searching.
        it.getSharedPreferences("im_store", Context.MODE_PRIVATE).edit()
            .putString("base_url", gw.baseUrl).putString("token", "t1").commit()
    }
    private val prefs = app.getSharedPreferences("im_phone", Context.MODE_PRIVATE)

    private val made = mutableListOf<AppViewModel>()

    /** A view model as the app makes it at start; its polling is stopped after the test. */
    private fun vm() = AppViewModel(app).also { made += it }

    @After fun stop() {
        made.forEach { it.viewModelScope.cancel() }
        gw.close()
    }

    @Test fun startLayoutParsed() {
        assertEquals(
            listOf("alarm" to false, "weather" to true, "waste" to true, "scenes" to true, "devices" to true),
            vm().phoneStart.value,
        )
        prefs.edit().putString("start_layout", "devices:0,bogus:1,waste,weather:1,devices:1").commit()
        assertEquals(
            listOf("devices" to false, "waste" to true, "weather" to true, "alarm" to false, "scenes" to true),
            vm().phoneStart.value,
        )
        vm().setPhoneStart(listOf("scenes" to false, "alarm" to true))
        assertEquals(
            listOf("scenes" to false, "alarm" to true, "weather" to true, "waste" to true, "devices" to true),
            vm().phoneStart.value,
        )
    }

    @Test fun phoneScaleRoundedAndClamped() {
        val model = vm()
        assertEquals(AppViewModel.PHONE_SCALE_DEFAULT, model.uiScale.value)
        for ((asked, got) in listOf(49 to 50, 130 to 100, 73 to 70)) {
            model.setPhoneScale(asked)
            assertEquals(got, model.uiScale.value)
        }
        assertEquals(70, vm().uiScale.value)
    }
}
