/*
 * Gives an engine a host object bound to one protocol id, through which logs, errors, status
 * updates, stats and permission requests all become log entries. Each call reduces to a level, a
 * message and a details map, which record stores as a JSON string. A null context disables
 * recording, and requestPermission then still stores the launch in VpnLaunchStore but starts no
 * activity.
 */
package app.direct

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * What an engine calls on its host. Every call is recorded in LogRepository, with its details as
 * metadata, which is what getLogs reads.
 */
class EngineContext(val context: Context?, private val protocolId: String) {
    fun appendLog(message: String) = record("info", message, emptyMap())

    fun reportError(code: String, message: String) = record("error", message, mapOf("code" to code))

    /**
     * Only non-null fields reach the metadata: for protocol sechttp, updateStatus("connected",
     * nodeId = "n1") records "status: sechttp connected" with metadata {"nodeId":"n1"}.
     */
    fun updateStatus(
        state: String,
        nodeId: String? = null,
        nodeName: String? = null,
        recoveryAction: String? = null,
        backendActive: String? = null,
        backendActiveEndpoint: String? = null,
        backendActiveUnderlay: String? = null,
        backendActiveRoutingMode: String? = null,
        tunnelDownloadBytes: Long? = null,
        tunnelUploadBytes: Long? = null,
        directDownloadBytes: Long? = null,
        directUploadBytes: Long? = null,
    ) = record(
        "info",
        "status: $protocolId $state",
        mapOf(
            "nodeId" to nodeId,
            "nodeName" to nodeName,
            "recoveryAction" to recoveryAction,
            "backendActive" to backendActive,
            "backendActiveEndpoint" to backendActiveEndpoint,
            "backendActiveUnderlay" to backendActiveUnderlay,
            "backendActiveRoutingMode" to backendActiveRoutingMode,
            "tunnelDownloadBytes" to tunnelDownloadBytes,
            "tunnelUploadBytes" to tunnelUploadBytes,
            "directDownloadBytes" to directDownloadBytes,
            "directUploadBytes" to directUploadBytes,
        ),
    )

    fun updateStats(stats: Map<String, Any?>) = record("debug", "stats: $protocolId", stats)

    /** Records the launch in VpnLaunchStore and starts the consent activity in a new task. */
    fun requestPermission(intent: Intent) {
        val launchId = VpnLaunchStore.record(intent)
        record("info", "permission: launching consent", mapOf("launchId" to launchId))
        // The copy carries FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-activity
        // context needs; the caller's intent is not changed.
        context?.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun record(level: String, message: String, details: Map<String, Any?>) {
        val context = context ?: return
        // Null values are dropped first, so absent fields are left out rather than written as
        // null; with no details the metadata is {}.
        LogRepository.append(context, level, message, JSONObject(details.filterValues { it != null }).toString())
    }
}
