/*
 * Test helper that reads and drives the Compose scene a ComposeHost holds. nodes flattens the
 * unmerged semantics trees of every owner; texts, has and hasPart search the joined node texts.
 * tap presses and releases a touch at a node's centre, and idle advances the main looper. The host
 * lambda runs on every call, so the helper always uses the activity's current host.
 */
package com.example.truehelm

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHost
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Reads and drives the headless Compose scene that the stand-in setContent hosts. */
class Screen(private val host: () -> ComposeHost) {
    /**
     * Depth-first, parent before children, across all semantics owners of the scene.
     */
    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        host().scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    fun texts(): List<String> = nodes().mapNotNull { it.text() }

    /**
     * has needs an exact match; hasPart accepts a substring.
     */
    fun has(text: String) = texts().any { it == text }

    fun hasPart(part: String) = texts().any { it.contains(part) }

    fun tap(text: String) {
        // Uses the first node with exactly this text and throws if none exists.
        val center = nodes().first { it.text() == text }.boundsInRoot.center
        host().scene.sendPointerEvent(PointerEventType.Press, center, type = PointerType.Touch)
        host().scene.sendPointerEvent(PointerEventType.Release, center, type = PointerType.Touch)
        // Lets the recomposition the tap causes settle before the caller asserts.
        idle(100)
    }

    /** Runs the main looper (and with it the scene's frames and effects) for [millis] of fake time. */
    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // idleFor advances the fake clock and runs tasks due in that span; idle then runs what is
        // still pending.
        looper.idleFor(Duration.ofMillis(millis))
        looper.idle()
    }

    /**
     * Joins the node's text parts into one string; null for nodes without text.
     */
    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    companion object {
        /** Starts MainActivity and runs past the splash. */
        fun launchApp(): Pair<MainActivity, Screen> {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            return activity to Screen { activity.composeHost!! }.apply { idle(2_100) }
        }

        /** Hosts [content] in a plain ComponentActivity through the stand-in setContent. */
        fun host(content: @Composable () -> Unit): Pair<ComponentActivity, Screen> {
            val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            activity.setContent(content = content)
            // idle() with no time still runs the pending first composition.
            return activity to Screen { activity.composeHost!! }.apply { idle() }
        }
    }
}
