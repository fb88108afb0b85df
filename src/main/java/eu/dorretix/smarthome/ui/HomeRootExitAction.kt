package eu.dorretix.smarthome.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Supplies the content of the home root's exit button. Clicking it closes the exit prompt,
 * finishes the hosting activity's task and ends the process. The click lambda is kept in the
 * composition and is rebuilt only when a different context instance arrives.
 */
internal class HomeRootExitAction(private val appCtx: Context, private val exitAsk: MutableState<Boolean>) :
    Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two flag bits equal 2 and the composer allows skipping, the whole body is
        // skipped. Otherwise the button is emitted.
        if ((changed and 3) == 2 && composer.skipping) composer.skipToGroupEnd()
        else {
            if (isTraceInProgress())
                traceEventStart(-1881143216, changed, -1, "eu.dorretix.smarthome.ui.HomeRoot.<anonymous> (HomeScreen.kt:254)")
            run {
                composer.startReplaceGroup(1155704779)
                val invalid = composer.changedInstance(appCtx)
                var remembered = composer.rememberedValue()
                // The activity is found by checking appCtx itself, then one level of
                // ContextWrapper base context. If neither is an Activity, finishAndRemoveTask is
                // not called, but the process is still killed.
                if (invalid || remembered === Composer.Empty) {
                    // Closes the dialog, finishes the hosting activity's task and ends the process
                    val value = {
                        exitAsk.value = false
                        (appCtx as? Activity ?: (appCtx as? ContextWrapper)?.baseContext as? Activity)
                            ?.finishAndRemoveTask()
                        android.os.Process.killProcess(android.os.Process.myPid())
                        Unit
                    }
                    composer.updateRememberedValue(value)
                    remembered = value
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = remembered as Function0<Unit>
                composer.endReplaceGroup()
                TextButton(onClick, null, false, null, null, null, null, null, null, HomeScreenLabels.exit, composer, 805306368, 510)
            }
            if (isTraceInProgress()) traceEventEnd()
        }
    }
}
