// Stand-in for the Android-only composition locals of androidx.compose.ui.platform; the stand-in
// setContent provides them from the hosting Activity.
package androidx.compose.ui.platform

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

/**
 * Uses the default structural-equality policy, whereas the library declares LocalConfiguration
 * with neverEqualPolicy.
 */
val LocalConfiguration = compositionLocalOf<Configuration> { error("CompositionLocal LocalConfiguration not present") }
