// Stand-in for androidx.compose.ui.viewinterop.AndroidView: creates the View from LocalContext, runs
// update on every recomposition and lays the View out at the composable's size. Drawing the View's
// pixels into the scene is a renderer's work and is left out: the area shows plain.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    // The View is only measured and laid out and is never attached to a window, whereas the
    // library adds it to the view hierarchy.
    val view = remember(context) { factory(context) }
    SideEffect { update(view) }
    Box(
        modifier.onSizeChanged { size ->
            view.measure(
                View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY),
            )
            view.layout(0, 0, size.width, size.height)
        },
    )
}
