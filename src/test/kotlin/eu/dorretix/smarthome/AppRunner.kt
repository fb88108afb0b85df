/*
 * Runs the app for a set time as a manual harness rather than a check. run() fakes the Wi-Fi
 * connection, starts the activity and then loops, alternating a short real sleep with advancing
 * Robolectric's main looper. On each turn composeRoot finds the Compose root in the window's view
 * tree, and collect flattens its semantics tree into text. Nothing is asserted, so the test passes
 * unless launching or the loop itself throws.
 */
package eu.dorretix.smarthome

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo

/**
 * The start under Robolectric, the app's host here (README): launches the real MainActivity with the
 * device's Wi-Fi address set to 127.0.0.1, keeps the main looper running for `-Drun.seconds` (default 60)
 * and prints the screen's texts whenever they change; a screenshot goes to target/app-screen.png.
 * Left out of the plain test run; run by name: `mvn test -Dtest=AppRunner`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        val wifi = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(WifiManager::class.java)
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        // A run.seconds value that is not a whole number makes toLong throw before the activity
        // starts.
        val seconds = System.getProperty("run.seconds", "60").toLong()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var last = ""
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                // The real sleep gives background work such as network calls wall-clock time, and
                // idleFor then moves the main looper's clock by the same 100 ms, so delayed
                // main-thread work keeps roughly in step with real time.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                scenario.onActivity { activity ->
                    val root = composeRoot(activity.window.decorView) ?: return@onActivity
                    val texts = mutableListOf<String>()
                    // Unmerged, so every Text node contributes its own string instead of being
                    // folded into a parent.
                    collect(root.semanticsOwner.unmergedRootSemanticsNode, texts)
                    val now = texts.joinToString(" | ")
                    if (now != last) {
                        last = now
                        println("[screen] $now")
                    }
                }
            }
            scenario.onActivity { activity ->
                runCatching {
                    val view = activity.window.decorView
                    // createBitmap throws for a view of zero width or height; runCatching turns
                    // that, or a failed file write, into the no-screenshot line.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/app-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("[screen] screenshot: target/app-screen.png")
                }.onFailure { println("[screen] no screenshot: $it") }
            }
        }
    }

    /**
     * Searches the view tree depth-first and returns the first Compose root; it gives null while
     * Compose is not attached yet, and that loop turn then prints nothing.
     */
    private fun composeRoot(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

    private fun collect(node: SemanticsNode, out: MutableList<String>) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        // Editable contents are bracketed to tell typed field text from labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
        node.children.forEach { collect(it, out) }
    }
}
