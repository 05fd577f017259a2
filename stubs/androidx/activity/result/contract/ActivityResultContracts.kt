// Stand-in for androidx.activity.result.contract: the one contract the app uses, requesting
// permissions through Activity.requestPermissions.
package androidx.activity.result.contract

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity

abstract class ActivityResultContract<I, O> {
    /**
     * Replaces the library's createIntent and parseResult with a single launch that delivers the
     * result itself.
     */
    internal abstract fun launch(activity: ComponentActivity, input: I, onResult: (O) -> Unit)
}

object ActivityResultContracts {
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun launch(activity: ComponentActivity, input: Array<String>, onResult: (Map<String, Boolean>) -> Unit) {
            activity.requestPermissions(input) { permissions, grantResults ->
                onResult(permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) })
            }
        }
    }
}
