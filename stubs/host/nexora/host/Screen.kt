// Host part: what the Compose UI test library would give (it is not served here). Reads the Compose
// semantics tree of an activity running under Robolectric, clicks and types through the nodes' own
// semantics actions, and lets the main looper run frames. Used by the start example and the tests.
package nexora.host

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf

class Screen(private val activity: Activity) {

    init {
        // Robolectric empties the main looper and the choreographer's callbacks between tests. A
        // dispatch that Compose's main dispatcher asked for goes with them, and while it waits for
        // that one it asks for no other, so nothing would recompose again: its callback is posted anew.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
        dispatcher.choreographer.postFrameCallback(callback as Choreographer.FrameCallback)
        Handler(Looper.getMainLooper()).post(callback as Runnable)
    }

    /** Runs the main looper (frames, posted results) for [ms] of its clock. */
    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun nodes(): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun collect(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
        }
        collect(activity.window.decorView)
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        roots.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }

    fun textOf(node: SemanticsNode): String = listOfNotNull(
        node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        node.config.getOrNull(SemanticsProperties.EditableText)?.text,
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    /** The visible texts, one per node that has any. */
    fun texts(): List<String> = nodes().map(::textOf).filter(String::isNotBlank)

    /** Waits, in real time while the looper runs, until a node whose text contains [text] appears. */
    fun waitFor(text: String, timeoutMs: Long = 20_000, where: (SemanticsNode) -> Boolean = { true }): SemanticsNode {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            nodes().lastOrNull { textOf(it).contains(text) && where(it) }?.let { return it }
            check(System.currentTimeMillis() < end) { "'$text' not shown; screen: ${texts()}" }
            Thread.sleep(25)
        }
    }

    fun has(text: String): Boolean = nodes().any { textOf(it).contains(text) }

    fun click(text: String) {
        val node = waitFor(text) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) {
        val node = waitFor(label) { it.config.getOrNull(SemanticsActions.SetText) != null }
        // Focused first, as a tap would, so the field's input session starts before the text.
        node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
        idle()
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
