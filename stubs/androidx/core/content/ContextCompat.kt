// Stand-in for androidx.core.content.ContextCompat (not served on Maven Central): hands on to the platform.
package androidx.core.content

import android.content.Context
import android.content.Intent
import android.os.Process

object ContextCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())

    @JvmStatic
    fun startForegroundService(context: Context, intent: Intent) {
        // Has no startService fallback below API 26, unlike the library.
        context.startForegroundService(intent)
    }
}
