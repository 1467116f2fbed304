/*
 * Persists the server selection and node labels in private SharedPreferences and reads them back
 * with fallbacks. load and save round-trip a ServerSelection and clamp the index to at least zero
 * in both directions. saveNodeLabels and nodeLabels store the label list as one joined string.
 */
package site.talnenor.nexora.vpn

import android.content.Context
import android.content.SharedPreferences

class ServerSelectionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): ServerSelection {
        // An unknown stored name makes valueOf throw, and runCatching turns that into AUTO.
        val mode = runCatching { ServerMode.valueOf(prefs.getString(KEY_MODE, ServerMode.AUTO.name) ?: ServerMode.AUTO.name) }
            .getOrDefault(ServerMode.AUTO)
        val index = prefs.getInt(KEY_INDEX, 0).coerceAtLeast(0)
        return ServerSelection(mode, index)
    }

    fun save(selection: ServerSelection) {
        prefs.edit()
            .putString(KEY_MODE, selection.mode.name)
            .putInt(KEY_INDEX, selection.manualIndex.coerceAtLeast(0))
            .apply()
    }

    fun saveNodeLabels(labels: List<String>) {
        prefs.edit().putString(KEY_LABELS, labels.joinToString(LABEL_SEPARATOR)).apply()
    }

    fun nodeLabels(): List<String> {
        val raw = prefs.getString(KEY_LABELS, null).orEmpty()
        // Blank labels are dropped on read, so saving ["A", "", "B"] loads back as ["A", "B"].
        return if (raw.isBlank()) emptyList() else raw.split(LABEL_SEPARATOR).filter { it.isNotBlank() }
    }

    companion object {
        private const val PREFS = "nexora_server_selection"
        private const val KEY_MODE = "mode"
        private const val KEY_INDEX = "manual_index"
        private const val KEY_LABELS = "node_labels"
        private const val LABEL_SEPARATOR = "\u001F"
    }
}
