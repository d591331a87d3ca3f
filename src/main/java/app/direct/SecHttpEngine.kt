/*
 * Adapts the VpnController SDK to the VpnEngine interface and turns its status objects into the
 * string states and maps the host expects. connect() registers statusListener before it starts the
 * tunnel, so pushed statuses flow through onStatusChanged into the volatile fields and on to
 * host.updateStatus, updateStats and reportError. getStatus() polls the same controller and
 * rewrites those same fields, so whichever of push or poll runs last wins. A connecting flag plus
 * a start timestamp form a nine-second grace window in which an IDLE report cannot undo
 * "connecting". switchNode and updateTrafficScope settle a Promise from asynchronous controller
 * callbacks, while disconnect() and closeConnection() release the listener handle.
 */
package app.direct

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.cyrizo.sdk.VpnConfig
import com.cyrizo.sdk.VpnController
import com.cyrizo.sdk.VpnController.ListenerHandle
import com.cyrizo.sdk.VpnStatus
import com.cyrizo.sdk.VpnStatus.ConnectionState
import bridge.Promise
import com.cyrizo.sdk.AppResources.ControllerError
import com.cyrizo.sdk.AppResources.ErrorListener
import com.cyrizo.sdk.AppResources.StatusListener
import java.time.Instant
import org.json.JSONObject

class SecHttpEngine(private val host: EngineContext) : VpnEngine {
    init {
        // Debug logging is switched off on the shared VpnController object each time an engine is
        // constructed.
        VpnController.setDebugLogging(false)
    }

    /**
     * One listener instance is kept so every connect() registers the same object; it only forwards
     * to onStatusChanged.
     */
    private val statusListener = StatusListener { status -> onStatusChanged(status) }
    /**
     * Host-facing state string: idle, preparing, connecting, connected, reconnecting,
     * disconnecting or error.
     */
    @Volatile private var status: String = "idle"
    /**
     * Derived from SDK uptime rather than from when this code first saw the connection: uptimeSec
     * 120 read at 10:02:00 gives 10:00:00.
     */
    @Volatile private var connectedAt: Instant? = null
    /**
     * Either null or a map with code and message keys; getLastError returns it as is.
     */
    @Volatile private var lastError: Map<String, Any?>? = null
    /**
     * Stored and echoed back only; nothing here passes this or killSwitchEnabled to the
     * controller.
     */
    @Volatile private var onDemandEnabled: Boolean = false
    @Volatile private var killSwitchEnabled: Boolean = false
    /**
     * The traffic-scope fields and vpnRoutingMethod are copied verbatim from each SDK status by
     * copyStatus.
     */
    @Volatile private var trafficScope: String? = null
    @Volatile private var trafficScopeSource: String? = null
    @Volatile private var matchedAppCount: Int? = null
    @Volatile private var trafficScopePolicyVersion: Long? = null
    @Volatile private var vpnRoutingMethod: String? = null
    @Volatile private var nodeId: String? = null
    @Volatile private var nodeName: String? = null
    @Volatile private var recoveryAction: String? = null
    /**
     * copyStatus turns blank backend strings into null here, and onStatusChanged turns null back
     * into an empty string for the host.
     */
    @Volatile private var backendActive: String? = null
    @Volatile private var backendActiveEndpoint: String? = null
    @Volatile private var backendActiveUnderlay: String? = null
    @Volatile private var backendActiveRoutingMode: String? = null
    /**
     * Last byte counts seen from the SDK; each status overwrites them, nothing accumulates here.
     */
    @Volatile private var tunnelDownloadBytes: Long = 0
    @Volatile private var tunnelUploadBytes: Long = 0
    @Volatile private var directDownloadBytes: Long = 0
    @Volatile private var directUploadBytes: Long = 0
    /**
     * At most one registration is held: connect closes any previous handle before registering
     * again.
     */
    @Volatile private var listenerHandle: ListenerHandle? = null
    /**
     * True from connect() until the SDK reports CONNECTED or ERROR, the grace window lapses,
     * disconnect runs, or the start fails.
     */
    @Volatile private var connecting: Boolean = false
    /**
     * elapsedRealtime millis at connect(); zero means no start time, which isConnectingGrace
     * treats as no grace.
     */
    @Volatile private var connectStartedAt: Long = 0
    /**
     * Wall-clock millis of the last successful log fetch, used to throttle unforced captures to
     * one per five minutes.
     */
    @Volatile private var lastCoreLogAt: Long = 0

    /**
     * Logs only whether each token is present, never its value, plus the API base URL and node id
     * and host; a parse error is logged and swallowed, so VpnConfig.parse in connect() decides
     * whether a bad config fails the start.
     */
    private fun inspectConfig(configJson: String) {
        try {
            val config = JSONObject(configJson)
            val node = config.optJSONObject("node")
            val accessToken = config.optString("access_token").isNotBlank()
            val refreshToken = config.optString("refresh_token").isNotBlank()
            val apiBaseUrl = config.optString("api_base_url").isNotBlank()
            // The "missing" fallback is used only when the key is absent, so an explicitly empty
            // value logs as empty.
            val apiBaseUrlLog = config.optString("api_base_url", "missing")
            // A missing node object and a node without an id both log as "missing".
            val nodeId = node?.optString("id", "missing") ?: "missing"
            val nodeHost = node?.optString("host", "missing") ?: "missing"
            host.appendLog(
                "connect: sechttp config received hasAccessToken=$accessToken hasRefreshToken=$refreshToken hasApiBaseUrl=$apiBaseUrl apiBaseUrl=$apiBaseUrlLog nodeId=$nodeId nodeHost=$nodeHost"
            )
        } catch (error: Exception) {
            host.appendLog("connect: failed to inspect sechttp config: ${error.message}")
        }
    }

    /**
     * Unless force is set, the fetch is skipped when the last capture was under 300,000 ms ago: a
     * capture at t=0 blocks unforced calls until t=300000.
     */
    private fun captureCoreLogs(reason: String, force: Boolean) {
        val now = System.currentTimeMillis()
        if (!force && now - lastCoreLogAt < 300_000) {
            return
        }

        try {
            val entries = VpnController.getLogs(200)
            // The timestamp is set only after getLogs returns, so a throwing fetch can be retried
            // on the next call, while an empty result still starts the throttle.
            lastCoreLogAt = now
            if (entries.isEmpty()) {
                host.appendLog("coreLogs[$reason]: no SDK core logs available")
                return
            }

            // An entry whose fields render as exactly {} gets no suffix; any other fields text is
            // appended after a space.
            val formatted = entries.joinToString("\n") { entry ->
                val fields = if (entry.fields == "{}") "" else " ${entry.fields}"
                "${entry.timestamp} [${entry.level}] ${entry.message}$fields"
            }
            host.appendLog("coreLogs[$reason]: captured ${entries.size} SDK core entries\n$formatted")
        } catch (error: Exception) {
            host.appendLog("coreLogs[$reason]: failed to capture SDK core logs: ${error.message}")
        }
    }

    /**
     * Recovery actions during which the SDK is still trying to restore the tunnel; mapState shows
     * ERROR with any of these as reconnecting.
     */
    private fun isRetryingState(recoveryAction: String?): Boolean {
        return recoveryAction == "SAME_NODE_RETRY" ||
            recoveryAction == "PROBING" ||
            recoveryAction == "REFRESHING_NODES" ||
            recoveryAction == "SWITCHING_NODE"
    }

    /**
     * A null recovery action counts as terminal, so an ERROR with no recovery action is reported
     * to the host by onStatusChanged.
     */
    private fun isTerminalError(recoveryAction: String?): Boolean {
        return recoveryAction == null || recoveryAction == "TERMINAL"
    }

    /**
     * Compute the mapped connection state from SDK status and recovery action.
     * RECONNECTING → "reconnecting"
     * ERROR + retrying recovery → "reconnecting"
     * Other ERROR → "error"
     */
    private fun mapState(sdkState: VpnStatus, recoveryAction: String?): String {
        // IDLE and any state not listed map to idle; for example ERROR with PROBING gives
        // reconnecting, while ERROR with TERMINAL or null gives error.
        return when (sdkState.state) {
            ConnectionState.CONNECTING -> "connecting"
            ConnectionState.CONNECTED -> "connected"
            ConnectionState.RECONNECTING -> "reconnecting"
            ConnectionState.ERROR -> if (isRetryingState(recoveryAction)) "reconnecting" else "error"
            else -> "idle"
        }
    }

    /**
     * Returns true if we are in a grace period immediately after connect() was called.
     */
    private fun isConnectingGrace(): Boolean {
        // Has a side effect: once 9,000 ms have passed it clears connecting, so later calls return
        // false at once. With connect at elapsedRealtime 50,000, a call at 58,999 returns true and
        // a call at 59,000 clears the flag.
        if (!connecting) return false
        val started = connectStartedAt
        if (started <= 0) return false
        val elapsed = android.os.SystemClock.elapsedRealtime() - started
        // Allow up to 9 seconds for the SDK to transition out of IDLE
        if (elapsed < 9_000L) return true
        connecting = false
        return false
    }

    /**
     * Shared by getStatus, stats and onStatusChanged; nodeId, nodeName and recoveryAction are not
     * copied here, so stats() leaves them unchanged.
     */
    private fun copyStatus(sdkStatus: VpnStatus) {
        backendActive = sdkStatus.backendActive?.ifBlank { null }
        backendActiveEndpoint = sdkStatus.backendActiveEndpoint?.ifBlank { null }
        backendActiveUnderlay = sdkStatus.backendActiveUnderlay?.ifBlank { null }
        backendActiveRoutingMode = sdkStatus.backendActiveRoutingMode?.ifBlank { null }
        tunnelDownloadBytes = sdkStatus.tunnelRxBytes
        tunnelUploadBytes = sdkStatus.tunnelTxBytes
        directDownloadBytes = sdkStatus.directRxBytes
        directUploadBytes = sdkStatus.directTxBytes
        trafficScope = sdkStatus.trafficScope
        trafficScopeSource = sdkStatus.trafficScopeSource
        matchedAppCount = sdkStatus.matchedAppCount
        trafficScopePolicyVersion = sdkStatus.trafficScopePolicyVersion
        vpnRoutingMethod = sdkStatus.vpnRoutingMethod
    }

    /**
     * Returns as soon as the controller accepts the start request; the outcome arrives later
     * through statusListener. A missing configJson or context throws before any state changes.
     */
    override fun connect(payload: Map<String, Any?>): Map<String, Any?> {
        host.appendLog("connect: connection requested for engine=sechttp")
        val configJson = payload["configJson"] as? String ?: throw IllegalArgumentException("Missing configJson string")
        val context = host.context ?: throw IllegalStateException("React application context is unavailable")
        inspectConfig(configJson)
        // State and the grace window are set before the SDK call, so an IDLE pushed during startup
        // is ignored by onStatusChanged.
        status = "connecting"
        connecting = true
        connectStartedAt = android.os.SystemClock.elapsedRealtime()
        host.updateStatus("connecting")
        try {
            val config = VpnConfig.parse(configJson)
            // The old handle is closed before registering so only one registration exists, and
            // registration precedes connect so statuses emitted while connecting can reach
            // onStatusChanged.
            listenerHandle?.close()
            listenerHandle = VpnController.register(statusListener)
            VpnController.connect(context, config)
            return mapOf("accepted" to true)
        } catch (error: Exception) {
            // On failure the listener is dropped and the error stored and reported, then rethrown
            // with the same message; connecting=false alone disables the grace even though
            // connectStartedAt is kept.
            connecting = false
            listenerHandle?.close()
            listenerHandle = null
            host.appendLog("connect: failed for sechttp: ${error.message}")
            lastError = mapOf("code" to "VPN_RUNTIME_UNEXPECTED", "message" to (error.message ?: "SecHttp start failed"))
            status = "error"
            host.reportError("VPN_RUNTIME_UNEXPECTED", error.message ?: "SecHttp start failed")
            throw IllegalStateException(error.message ?: "SecHttp start failed")
        }
    }

    override fun disconnect(): Map<String, Any?> {
        host.appendLog("disconnect: disconnection requested for engine=sechttp")
        try {
            // Both captures are forced so they bypass the five-minute throttle.
            captureCoreLogs("before-disconnect", force = true)
            status = "disconnecting"
            connecting = false
            connectStartedAt = 0
            host.updateStatus("disconnecting")
            // A missing context throws after status is already disconnecting; the catch below then
            // moves status to error.
            val context = host.context ?: throw IllegalStateException("React application context is unavailable")
            // The handle is closed before VpnController.disconnect, and the final idle state is
            // set below rather than left to the listener.
            listenerHandle?.close()
            listenerHandle = null
            VpnController.disconnect(context)
            captureCoreLogs("after-disconnect", force = true)
            status = "idle"
            connectedAt = null
            lastError = null
            host.updateStatus("idle")
            host.appendLog("disconnect: sechttp tunnel stopped successfully")
            return mapOf("accepted" to true)
        } catch (error: Exception) {
            host.appendLog("disconnect: failed: ${error.message}")
            lastError = mapOf("code" to "VPN_RUNTIME_UNEXPECTED", "message" to (error.message ?: "SecHttp tunnel failed to stop"))
            status = "error"
            host.reportError("VPN_RUNTIME_UNEXPECTED", error.message ?: "SecHttp tunnel failed to stop")
            throw IllegalStateException(error.message ?: "SecHttp tunnel failed to stop")
        }
    }

    /**
     * accepted is always true and updated carries the controller's own result; controller
     * exceptions are not caught here.
     */
    override fun updateAccessToken(accessToken: String): Map<String, Any?> {
        host.appendLog("updateAccessToken: hot update requested for engine=sechttp")
        val updated = VpnController.updateAccessToken(accessToken)
        host.appendLog("updateAccessToken: hot update result updated=$updated")
        return mapOf("accepted" to true, "updated" to updated)
    }

    /**
     * Unlike updateAccessToken, this also forwards an optional refresh token, and only its
     * presence is logged.
     */
    override fun updateCredentials(accessToken: String, refreshToken: String?): Map<String, Any?> {
        host.appendLog("updateCredentials: hot update requested for engine=sechttp hasRefreshToken=${!refreshToken.isNullOrBlank()}")
        val updated = VpnController.updateAccessTokenForEndpoint(accessToken, refreshToken)
        host.appendLog("updateCredentials: hot update result updated=$updated")
        return mapOf("accepted" to true, "updated" to updated)
    }

    /**
     * Stores the flag only; getStatus reports it.
     */
    override fun setOnDemand(enabled: Boolean): Map<String, Any?> {
        host.appendLog("toggleOnDemand called with engine=sechttp, enabled=$enabled")
        onDemandEnabled = enabled
        return mapOf("accepted" to true, "onDemandEnabled" to enabled)
    }

    /**
     * Stores the flag only; getStatus reports it.
     */
    override fun setKillSwitch(enabled: Boolean): Map<String, Any?> {
        host.appendLog("setKillSwitchEnabled called with engine=sechttp, enabled=$enabled")
        killSwitchEnabled = enabled
        return mapOf("accepted" to true, "killSwitchEnabled" to enabled)
    }

    /**
     * Moves to preparing only from idle or error, so a call during an active session keeps
     * connecting or connected; the host is sent the current status either way.
     */
    override fun prepare() {
        host.appendLog("prepare: preparing engine sechttp")
        if (status == "idle" || status == "error") {
            status = "preparing"
        }
        host.updateStatus(status)
    }

    /**
     * Returns "denied" without a context and "granted" when VpnService.prepare returns null,
     * meaning consent is already held; otherwise the consent intent goes to awaitVpnPermission
     * with host.requestPermission and its result is returned.
     */
    override suspend fun preparePermission(): Any {
        host.appendLog("preparePermission: checking VPN permission for sechttp")
        lastError = null
        val context = host.context ?: return "denied"
        val intent = VpnService.prepare(context) ?: return "granted"
        return awaitVpnPermission(
            context,
            intent,
            { permissionIntent -> host.requestPermission(permissionIntent) },
            log = host::appendLog,
        )
    }

    /**
     * Polls the controller and updates the same fields onStatusChanged writes, but never calls
     * host.updateStatus or reportError. If the SDK read throws, the error is logged and the
     * previously stored values are returned.
     */
    override fun getStatus(): Map<String, Any?> {
        try {
            val sdkStatus = VpnController.getCurrentStatus()
            val recoveryName = sdkStatus.recoveryAction?.name

            // Clear connecting flag once SDK reaches a terminal state
            if (sdkStatus.state == ConnectionState.CONNECTED || sdkStatus.state == ConnectionState.ERROR) {
                connecting = false
            }

            // Unlike the listener, the poll does not skip the update during grace; it substitutes
            // connecting for idle and carries on.
            val mappedState = mapState(sdkStatus, recoveryName)
            // Grace period: don't let a transient IDLE from the SDK controller undo
            // the "connecting" state set by connect().
            val state = if (mappedState == "idle" && isConnectingGrace()) "connecting" else mappedState

            status = state
            nodeId = sdkStatus.nodeId
            nodeName = sdkStatus.nodeName
            recoveryAction = recoveryName
            copyStatus(sdkStatus)

            // Set only on the first CONNECTED poll, so later uptime readings do not move it;
            // RECONNECTING and the grace keep it, and any other state clears it.
            if (sdkStatus.state == ConnectionState.CONNECTED && connectedAt == null) {
                connectedAt = Instant.now().minusSeconds(sdkStatus.uptimeSec)
            } else if (state != "connecting" && sdkStatus.state != ConnectionState.CONNECTED && sdkStatus.state != ConnectionState.RECONNECTING) {
                connectedAt = null
            }

            // reconnecting → SDK-level reconnect is an operational state, not an error
            lastError =
                if (sdkStatus.state == ConnectionState.ERROR) {
                    // Stored for every SDK ERROR, including retrying ones that map to
                    // reconnecting; a missing code becomes UNKNOWN and a missing message an empty
                    // string.
                    val code = sdkStatus.lastErrorCode ?: "UNKNOWN"
                    val message = sdkStatus.lastError ?: ""
                    mapOf(
                        "code" to code,
                        "message" to message,
                    )
                } else {
                    null
                }

            if (sdkStatus.state == ConnectionState.CONNECTED || sdkStatus.state == ConnectionState.RECONNECTING) {
                // Unforced, so polling during an active tunnel records SDK logs at most once per
                // five minutes.
                captureCoreLogs("status-poll", force = false)
            }
        } catch (error: Exception) {
            host.appendLog("getStatus: failed to read SDK status: ${error.message}")
        }
        // connectedAt is serialised in ISO-8601 form by Instant.toString.
        return mapOf(
            "engine" to "sechttp",
            "status" to status,
            "connectedAt" to connectedAt?.toString(),
            "lastError" to lastError,
            "onDemandEnabled" to onDemandEnabled,
            "killSwitchEnabled" to killSwitchEnabled,
            "trafficScope" to trafficScope,
            "trafficScopeSource" to trafficScopeSource,
            "matchedAppCount" to matchedAppCount,
            "trafficScopePolicyVersion" to trafficScopePolicyVersion,
            "vpnRoutingMethod" to vpnRoutingMethod,
            "nodeId" to nodeId,
            "nodeName" to nodeName,
            "backendActive" to backendActive,
            "backendActiveEndpoint" to backendActiveEndpoint,
            "backendActiveUnderlay" to backendActiveUnderlay,
            "backendActiveRoutingMode" to backendActiveRoutingMode,
            "tunnelDownloadBytes" to tunnelDownloadBytes,
            "tunnelUploadBytes" to tunnelUploadBytes,
            "directDownloadBytes" to directDownloadBytes,
            "directUploadBytes" to directUploadBytes,
            "recoveryAction" to recoveryAction,
        )
    }

    override fun stats(): Map<String, Any?> {
        // No try/catch here, so an SDK exception reaches the caller; downloadBytes and uploadBytes
        // are tunnel counters only, with direct traffic reported separately.
        val current = VpnController.getCurrentStatus()
        copyStatus(current)
        val payload = mapOf(
            "downloadBytes" to current.tunnelRxBytes,
            "uploadBytes" to current.tunnelTxBytes,
            "directDownloadBytes" to current.directRxBytes,
            "directUploadBytes" to current.directTxBytes,
            "latencyMs" to null,
            "packetLossPct" to 0.1,
        )
        // The same payload goes to the host and is returned wrapped with a capture time.
        host.updateStats(payload)
        return mapOf(
            "engine" to "sechttp",
            "capturedAt" to Instant.now().toString(),
            "stats" to payload,
        )
    }

    /**
     * Reflects whichever of connect, disconnect, getStatus, preparePermission or onStatusChanged
     * wrote last.
     */
    override fun getLastError(): Map<String, Any?>? {
        return lastError
    }

    /**
     * Input problems reject the promise instead of throwing. On success the promise settles only
     * when the controller calls onComplete or onError, and node fields change later through the
     * listener or getStatus.
     */
    override fun switchNode(payload: Map<String, Any?>, promise: Promise) {
        host.appendLog("switchNode: switch requested for engine=sechttp")
        val configJson = payload["configJson"] as? String
        if (configJson == null) {
            promise.reject("SWITCH_NODE_ERROR", "Missing configJson string", null)
            return
        }
        val context = host.context
        if (context == null) {
            promise.reject("SWITCH_NODE_ERROR", "React application context is unavailable", null)
            return
        }
        try {
            VpnController.switchNode(context, VpnConfig.parse(configJson), object : ErrorListener {
                override fun onComplete(status: VpnStatus) {
                    host.appendLog("switchNode: successfully switched to node ${status.nodeId}")
                    promise.resolve(mapOf("accepted" to true))
                }
                override fun onError(error: ControllerError) {
                    host.appendLog("switchNode: failed with code ${error.code}: ${error.message}")
                    // A controller error without a code falls back to SWITCH_NODE_ERROR.
                    promise.reject(error.code ?: "SWITCH_NODE_ERROR", error.message, error)
                }
            })
        } catch (error: Exception) {
            host.appendLog("switchNode: exception during setup: ${error.message}")
            // Covers VpnConfig.parse failures and anything thrown while starting the switch.
            promise.reject("SWITCH_NODE_ERROR", error.message, error)
        }
    }

    /**
     * Same flow as switchNode with its own error code; success also reports updated=true.
     */
    override fun updateTrafficScope(payload: Map<String, Any?>, promise: Promise) {
        host.appendLog("updateTrafficScope: scope update requested for engine=sechttp")
        val configJson = payload["configJson"] as? String
        if (configJson == null) {
            promise.reject("UPDATE_TRAFFIC_SCOPE_ERROR", "Missing configJson string", null)
            return
        }
        val context = host.context
        if (context == null) {
            promise.reject("UPDATE_TRAFFIC_SCOPE_ERROR", "React application context is unavailable", null)
            return
        }
        try {
            VpnController.updateTrafficScope(context, VpnConfig.parse(configJson), object : ErrorListener {
                override fun onComplete(status: VpnStatus) {
                    host.appendLog("updateTrafficScope: succeeded with node ${status.nodeId}")
                    promise.resolve(mapOf("accepted" to true, "updated" to true))
                }
                override fun onError(error: ControllerError) {
                    host.appendLog("updateTrafficScope: failed with code ${error.code}: ${error.message}")
                    promise.reject(error.code ?: "UPDATE_TRAFFIC_SCOPE_ERROR", error.message, error)
                }
            })
        } catch (error: Exception) {
            host.appendLog("updateTrafficScope: exception during setup: ${error.message}")
            promise.reject("UPDATE_TRAFFIC_SCOPE_ERROR", error.message, error)
        }
    }

    /**
     * Drops IDLE during the connect grace without touching any field; otherwise it stores the
     * status, pushes it to the host, then handles errors and the connected transition.
     */
    private fun onStatusChanged(sdkStatus: VpnStatus) {
        val recoveryName = sdkStatus.recoveryAction?.name
        val state = mapState(sdkStatus, recoveryName)

        // Clear connecting flag once SDK reaches a terminal state
        if (sdkStatus.state == ConnectionState.CONNECTED || sdkStatus.state == ConnectionState.ERROR) {
            connecting = false
        }

        // During the connect grace period, ignore transient IDLE status from the
        // SDK controller so the "connecting" state set by connect()
        // is not immediately overwritten.
        if (state == "idle" && isConnectingGrace()) {
            host.appendLog("secHttpStatusListener: ignoring transient idle status during connection")
            return
        }

        // Read before status is overwritten; a repeat CONNECTED push keeps connectedAt and skips
        // the forced log capture.
        val wasConnected = status == "connected"

        status = state
        nodeId = sdkStatus.nodeId
        nodeName = sdkStatus.nodeName
        recoveryAction = recoveryName
        copyStatus(sdkStatus)

        // Null backend fields are sent to the host as empty strings.
        host.updateStatus(
            state,
            nodeId = nodeId,
            nodeName = nodeName,
            recoveryAction = recoveryAction,
            backendActive = backendActive ?: "",
            backendActiveEndpoint = backendActiveEndpoint ?: "",
            backendActiveUnderlay = backendActiveUnderlay ?: "",
            backendActiveRoutingMode = backendActiveRoutingMode ?: "",
            tunnelDownloadBytes = tunnelDownloadBytes,
            tunnelUploadBytes = tunnelUploadBytes,
            directDownloadBytes = directDownloadBytes,
            directUploadBytes = directUploadBytes,
        )

        // Only report terminal errors to the host, not retryable/reconnect ones.
        if (sdkStatus.state == ConnectionState.ERROR) {
            // Every ERROR is stored, but only terminal ones reach reportError: ERROR with
            // SWITCHING_NODE shows reconnecting and is not reported.
            val code = sdkStatus.lastErrorCode ?: "UNKNOWN"
            val message = sdkStatus.lastError ?: ""
            lastError = mapOf("code" to code, "message" to message)
            if (isTerminalError(recoveryName)) {
                host.reportError(code, message)
            }
        } else {
            lastError = null
        }

        // Stats are pushed on every connected status, not only the first; leaving connected does
        // not clear connectedAt here.
        if (state == "connected") {
            if (!wasConnected) {
                connectedAt = Instant.now().minusSeconds(sdkStatus.uptimeSec)
                captureCoreLogs("status-connected", force = true)
            }
            host.updateStats(
                mapOf(
                    "downloadBytes" to sdkStatus.tunnelRxBytes,
                    "uploadBytes" to sdkStatus.tunnelTxBytes,
                    "directDownloadBytes" to sdkStatus.directRxBytes,
                    "directUploadBytes" to sdkStatus.directTxBytes,
                    "latencyMs" to null,
                    "packetLossPct" to 0.1,
                ),
            )
        }
    }

    /**
     * Only releases the listener; unlike disconnect it neither stops the tunnel nor changes
     * status.
     */
    override fun closeConnection() {
        listenerHandle?.close()
        listenerHandle = null
    }

}
