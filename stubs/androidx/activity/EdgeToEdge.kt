// Stand-in for androidx.activity.enableEdgeToEdge: lets the window draw behind the system bars.
package androidx.activity

/**
 * Only stops the window from fitting the system bars; the library's enableEdgeToEdge also makes
 * the bars transparent and picks their icon contrast.
 */
fun ComponentActivity.enableEdgeToEdge() {
    window.setDecorFitsSystemWindows(false)
}
