// Stand-in for androidx.core.view's window insets helpers (not served on Maven Central): handed on to
// the platform WindowInsetsController.
package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

object WindowCompat {
    /**
     * Works only with the API 30 WindowInsetsController, whereas the library also covers older
     * releases.
     */
    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(view.windowInsetsController ?: window.insetsController!!)
}

class WindowInsetsControllerCompat(private val controller: WindowInsetsController) {
    var systemBarsBehavior: Int
        get() = controller.systemBarsBehavior
        set(value) { controller.systemBarsBehavior = value }

    fun hide(types: Int) = controller.hide(types)

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

object WindowInsetsCompat {
    object Type {
        @JvmStatic
        fun navigationBars(): Int = WindowInsets.Type.navigationBars()
    }
}
