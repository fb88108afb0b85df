package eu.dorretix.smarthome.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.res.stringResource
import eu.dorretix.smarthome.R

/** The button labels that the compiled HomeRootExitAction and HomeRootFeedbackAction use. */
object HomeScreenLabels {
    /** Label of the exit confirmation button. */
    val exit: Function3<RowScope, Composer, Int, Unit> = label(R.string.exit)

    /** Label of the button that arms despite open sensors. */
    val alarmRetry: Function3<RowScope, Composer, Int, Unit> = label(R.string.alarm_retry)
}

// A ComposableLambdaImpl implements Function3 too; the erased cast skips Kotlin's arity check.
private fun label(id: Int): Function3<RowScope, Composer, Int, Unit> {
    val content: @Composable RowScope.() -> Unit = { Text(stringResource(id)) }
    return content.compiledAs()
}
