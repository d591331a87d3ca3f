package app.direct

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.time.Instant

/**
 * The module's log: one JSON object a line in a plain file under the app's files dir, newest last.
 */
object LogRepository {
    private const val FILE_NAME = "vpn-runtime.log"

    class Entry(val timestamp: String, val level: String, val message: String, val metadata: String)

    @Synchronized
    fun append(context: Context, level: String, message: String, metadata: String = "{}") {
        val line = JSONObject()
            .put("timestamp", Instant.now().toString())
            .put("level", level)
            .put("message", message)
            .put("metadata", metadata)
        File(context.filesDir, FILE_NAME).appendText(line.toString() + "\n")
    }

    /** The newest limit entries, oldest first. */
    @Synchronized
    fun readRecent(context: Context, limit: Int): List<Entry> {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists()) return emptyList()
        return file.readLines().takeLast(limit).map { line ->
            val item = JSONObject(line)
            Entry(item.getString("timestamp"), item.getString("level"), item.getString("message"), item.getString("metadata"))
        }
    }
}
