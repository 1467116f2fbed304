/*
 * Shared composable lambdas for one clear-field icon and two button labels, held as values so
 * every use passes the same lambda instance.
 */
package site.talnenor.nexora.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import site.talnenor.nexora.ui.theme.NexoraMuted

internal object AiCorePagesComposables {
    /**
     * Muted tint; the content description gives screen readers a label.
     */
    val clearFieldIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Очистить поле",
            tint = NexoraMuted
        )
    }
    /**
     * The RowScope receiver fits Material3 button content slots.
     */
    val resetLabel: @Composable RowScope.() -> Unit = { Text("Сбросить") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
