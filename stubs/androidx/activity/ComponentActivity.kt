// Stand-in for androidx.activity.ComponentActivity (not served on Maven Central): an Activity that is a
// LifecycleOwner following its own callbacks, hosts the Compose scene of setContent, and hands
// permission results on to the launchers of rememberLauncherForActivityResult.
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.ComposeHost
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    /** The headless Compose scene that setContent builds. */
    var composeHost: ComposeHost? = null
        internal set

    /**
     * Unlike androidx ComponentActivity, which routes permission results through its
     * ActivityResultRegistry, this stub keys each callback by a request code counted up from 1.
     * The callback is removed on its first result.
     */
    private val permissionCallbacks = mutableMapOf<Int, (Array<String>, IntArray) -> Unit>()
    private var nextRequestCode = 1

    internal fun requestPermissions(permissions: Array<String>, onResult: (Array<String>, IntArray) -> Unit) {
        val requestCode = nextRequestCode++
        permissionCallbacks[requestCode] = onResult
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionCallbacks.remove(requestCode)?.invoke(permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        composeHost?.start()
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        composeHost?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.close()
        composeHost = null
        super.onDestroy()
    }
}
