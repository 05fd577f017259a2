// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: launches the contract
// on the hosting ComponentActivity and hands the result to onResult.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: () -> ((O) -> Unit),
) {
    fun launch(input: I) {
        // Calls the contract directly instead of going through the ActivityResultRegistry, so no
        // result is delivered after the Activity is recreated.
        contract.launch(activity, input) { onResult()(it) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult by rememberUpdatedState(onResult)
    return remember(activity, contract) { ManagedActivityResultLauncher(activity, contract) { currentOnResult } }
}
