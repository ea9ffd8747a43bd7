package life.phila.mobile.incomingcall

import android.content.Context
import android.graphics.Color

/**
 * SharedPreferences store for pending ring rejections and the cached ring theme colors.
 */
object IncomingCallPrefs {
    private const val PREFS_NAME = "incoming_call_prefs"
    private const val KEY_PENDING_REJECTIONS = "pending_rejections"
    private const val KEY_RING_BACKGROUND = "ring_background_color"
    private const val KEY_RING_TEXT = "ring_text_color"
    private const val KEY_RING_ACCENT = "ring_accent_color"

    // Bundled defaults used until a ring theme has been saved.
    private const val DEFAULT_RING_BACKGROUND = 0xFF074349.toInt()
    private const val DEFAULT_RING_TEXT = Color.WHITE
    /**
     * A hex literal above Int.MAX_VALUE is a Long in Kotlin. toInt keeps its low 32 bits, giving a
     * negative Int.
     */
    private const val DEFAULT_RING_ACCENT = 0xFFBEFFDB.toInt()

    fun addPendingRejection(context: Context, consultationId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getStringSet(KEY_PENDING_REJECTIONS, emptySet()) ?: emptySet()
        // The set returned by getStringSet must not be modified in place, so a copy is written
        // back. Adding an id that is already present changes nothing.
        val updated = HashSet(existing).apply { add(consultationId) }
        prefs.edit().putStringSet(KEY_PENDING_REJECTIONS, updated).apply()
    }

    fun clearPendingRejections(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(KEY_PENDING_REJECTIONS).apply()
    }

    fun readPendingRejections(context: Context): Set<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns a copy; a missing key yields an empty set.
        return HashSet(prefs.getStringSet(KEY_PENDING_REJECTIONS, emptySet()) ?: emptySet())
    }

    /** Reads the cached ring theme, falling back to the bundled defaults. */
    fun readRingTheme(context: Context): RingTheme {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return RingTheme(
            background = prefs.getInt(KEY_RING_BACKGROUND, DEFAULT_RING_BACKGROUND),
            text = prefs.getInt(KEY_RING_TEXT, DEFAULT_RING_TEXT),
            accent = prefs.getInt(KEY_RING_ACCENT, DEFAULT_RING_ACCENT),
        )
    }

    fun removePendingRejections(context: Context, consultationIds: Collection<String>) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getStringSet(KEY_PENDING_REJECTIONS, emptySet()) ?: emptySet()
        val updated = HashSet(existing).apply { removeAll(consultationIds.toSet()) }
        // The key is removed once the set becomes empty, so an empty set is never stored.
        if (updated.isEmpty()) {
            prefs.edit().remove(KEY_PENDING_REJECTIONS).apply()
        } else {
            prefs.edit().putStringSet(KEY_PENDING_REJECTIONS, updated).apply()
        }
    }

    /** Persists the ring theme colors. */
    fun saveRingTheme(context: Context, background: Int, text: Int, accent: Int) {
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_RING_BACKGROUND, background)
            .putInt(KEY_RING_TEXT, text)
            .putInt(KEY_RING_ACCENT, accent)
            .apply()
    }

    data class RingTheme(val background: Int, val text: Int, val accent: Int)
}
