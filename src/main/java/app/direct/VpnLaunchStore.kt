package app.direct

import android.content.Intent
import java.util.UUID

/**
 * The VPN permission launch that waits for the JS side: its id and the intent's action and
 * component. One at a time; a new launch replaces the old.
 */
object VpnLaunchStore {
    @Volatile
    private var current: Map<String, Any?>? = null

    @Synchronized
    fun record(intent: Intent): String {
        val launchId = UUID.randomUUID().toString()
        current = mapOf(
            "launchId" to launchId,
            "action" to intent.action,
            "component" to intent.component?.flattenToString(),
        )
        return launchId
    }

    fun getCurrent(): Map<String, Any?>? = current

    /** True when launchId is the pending launch, which is then cleared. */
    @Synchronized
    fun consume(launchId: String): Boolean {
        if (current?.get("launchId") != launchId) return false
        current = null
        return true
    }
}
