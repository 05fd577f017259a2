// Stand-in for androidx.activity.compose.setContent: hosts the content in a headless Compose for
// desktop scene inside the Activity, rendered with Skia on the Android main looper, and provides
// LocalContext, LocalConfiguration and LocalLifecycleOwner (the Activity). Compose's own delayed
// work that it would run on the AWT event thread runs on the Android main looper instead.
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.android.asCoroutineDispatcher
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InvocationEvent
import org.jetbrains.skia.Image

/**
 * Ignores parent, which the library's setContent uses as the parent composition context of the
 * content.
 */
@Suppress("UNUSED_PARAMETER")
fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    composeHost?.close()
    composeHost = ComposeHost(this, content).also {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) it.start()
    }
}

class ComposeHost(activity: ComponentActivity, content: @Composable () -> Unit) : Choreographer.FrameCallback {
    private val metrics = activity.resources.displayMetrics
    private val mainDispatcher = Handler(Looper.getMainLooper()).asCoroutineDispatcher("compose-main")
    /**
     * The scene is sized once from the display metrics, whereas the library's ComposeView follows
     * its own measured size.
     */
    val scene = ImageComposeScene(
        width = metrics.widthPixels,
        height = metrics.heightPixels,
        density = Density(metrics.density, activity.resources.configuration.fontScale),
        coroutineContext = mainDispatcher,
    ) {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalConfiguration provides activity.resources.configuration,
            LocalLifecycleOwner provides activity,
            content = content,
        )
    }
    private var lastFrame: Image? = null
    private var running = false

    fun start() {
        if (running) return
        running = true
        Choreographer.getInstance().postFrameCallback(this)
    }

    fun stop() {
        running = false
        Choreographer.getInstance().removeFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!running) return
        if (scene.hasInvalidations() || lastFrame == null) render(frameTimeNanos)
        // An un-delayed callback would run again at the same fake time under Robolectric and the
        // looper would never go idle, so frames are pumped at about 60 fps instead.
        Choreographer.getInstance().postFrameCallbackDelayed(this, FRAME_MS)
    }

    /** Renders one frame on the Choreographer's clock and returns it. */
    fun render(nanoTime: Long = SystemClock.uptimeNanos()): Image {
        lastFrame?.close()
        return scene.render(nanoTime).also { lastFrame = it }
    }

    fun close() {
        stop()
        lastFrame?.close()
        lastFrame = null
        scene.close()
    }

    companion object {
        const val FRAME_MS = 16L

        init {
            Toolkit.getDefaultToolkit().systemEventQueue.push(MainLooperEventQueue())
        }
    }
}

/**
 * Runs AWT invocations (Compose's delayed layout-rect callbacks, Swing timers) on the Android main
 * looper, the thread that lays the scene out, instead of racing it on the AWT event thread.
 */
private class MainLooperEventQueue : EventQueue() {
    override fun dispatchEvent(event: AWTEvent) {
        if (event is InvocationEvent) Handler(Looper.getMainLooper()).post(event::dispatch) else super.dispatchEvent(event)
    }
}
