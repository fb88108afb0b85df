/*
 * Decides whether the UI uses the compact layout: it is compact when the smallest screen width is
 * under 600 dp or ScreenShape.portrait is true.
 */
package eu.dorretix.smarthome.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Reads LocalConfiguration, so the result updates when the configuration changes; the Context
 * overload reads the configuration only at call time.
 */
@Composable
fun isCompact(): Boolean =
    LocalConfiguration.current.smallestScreenWidthDp < TABLET_MIN_DP || ScreenShape.portrait

@Suppress("unused")
fun isCompact(context: Context): Boolean =
    isPhoneScreen(context) || ScreenShape.portrait

/**
 * The comparison is strict, so a smallest width of 599 dp counts as compact and 600 dp does not.
 */
private const val TABLET_MIN_DP = 600

@Suppress("unused")
fun isPhoneScreen(context: Context): Boolean =
    context.resources.configuration.smallestScreenWidthDp < TABLET_MIN_DP
