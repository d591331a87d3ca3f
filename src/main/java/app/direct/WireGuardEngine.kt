/*
 * Adapts the WireGuard GoBackend to the VpnEngine contract and keeps status, connection time, last
 * error and toggle flags in volatile fields that getStatus reports. The backend and the tunnel
 * listener are created on first use and then reused, and the listener's callbacks set status to
 * connected or idle and push it to the EngineContext. Here connect records a WG_CONFIG_INVALID
 * error and throws, while disconnect drives the tunnel DOWN and resets state. Node switching and
 * traffic-scope changes are rejected through the promise, and traffic stats are fixed zeros.
 */
package app.direct

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import bridge.Promise
import android.net.VpnService
import java.time.Instant

internal class WireGuardEngine(private val context: EngineContext) : VpnEngine {
  private var goBackend: GoBackend? = null
  private var tunnel: TunnelStateListener? = null

  @Volatile
  private var status = "idle"

  @Volatile
  private var connectedAt: Instant? = null

  @Volatile
  private var lastError: Map<String, Any?>? = null

  @Volatile
  private var onDemandEnabled = false

  @Volatile
  private var killSwitchEnabled = false

  /**
   * Throws IllegalStateException when the EngineContext has no React context; disconnect catches
   * this and reports it through setError.
   */
  private fun ensureBackend(): GoBackend {
    val reactContext = context.context
      ?: throw IllegalStateException("React application context is unavailable")
    return goBackend ?: GoBackend(reactContext).also {
      goBackend = it
    }
  }

  /**
   * The listener is named wg0, so the same tunnel object is passed to every setState call.
   */
  private fun ensureTunnel(): TunnelStateListener {
    return tunnel ?: TunnelStateListener("wg0").also {
      tunnel = it
    }
  }

  /**
   * Records the map that getLastError returns, sets status to error, clears connectedAt and
   * forwards the code and message to the context's error reporter.
   */
  private fun setError(code: String, message: String) {
    context.appendLog("setError: engine=wireguard, code=$code, message=$message")
    lastError = mapOf("code" to code, "message" to message)
    status = "error"
    connectedAt = null
    context.reportError(code, message)
  }

  /**
   * Download and upload counters are zero and latency and loss are null; both stats and disconnect
   * push this map.
   */
  private fun buildTrafficStats(): Map<String, Any?> {
    return mapOf(
      "downloadBytes" to 0L,
      "uploadBytes" to 0L,
      "latencyMs" to null,
      "packetLossPct" to null,
    )
  }

  /**
   * Status moves to preparing only from idle or error; in any other state the current status is
   * sent again unchanged.
   */
  override fun prepare() {
    context.appendLog("prepare: preparing engine wireguard")
    if (status == "idle" || status == "error") {
      status = "preparing"
    }
    context.updateStatus(status)
  }

  override fun connect(payload: Map<String, Any?>): Map<String, Any?> {
    context.appendLog("connect: connection requested for engine=wireguard")
    context.appendLog("connect: connection failed (missing configuration)")
    val message = "WireGuard configuration must be installed before connecting"
    setError("WG_CONFIG_INVALID", message)
    throw IllegalStateException(message)
  }

  override fun disconnect(): Map<String, Any?> {
    context.appendLog("disconnect: disconnection requested for engine=wireguard")
    // Any exception here, including a missing React context, goes to the catch, which records
    // VPN_RUNTIME_UNEXPECTED and rethrows as IllegalStateException.
    return try {
      status = "disconnecting"
      context.updateStatus("disconnecting")
      val backend = ensureBackend()
      val managedTunnel = ensureTunnel()
      context.appendLog("disconnect: transitioning backend state to DOWN")
      backend.setState(managedTunnel, Tunnel.State.DOWN, null)
      status = "idle"
      connectedAt = null
      lastError = null
      context.updateStatus("idle")
      context.updateStats(buildTrafficStats())
      context.appendLog("disconnect: tunnel stopped successfully")
      mapOf("accepted" to true)
    } catch (e: Exception) {
      context.appendLog("disconnect: failed: ${e.message}")
      setError("VPN_RUNTIME_UNEXPECTED", e.message ?: "WireGuard tunnel failed to stop")
      throw IllegalStateException(e.message ?: "WireGuard tunnel failed to stop")
    }
  }

  /**
   * connectedAt is sent as an ISO-8601 string through Instant.toString, or null when not
   * connected.
   */
  override fun getStatus(): Map<String, Any?> {
    return mapOf(
      "engine" to "wireguard",
      "status" to status,
      "connectedAt" to connectedAt?.toString(),
      "lastError" to lastError,
      "onDemandEnabled" to onDemandEnabled,
      "killSwitchEnabled" to killSwitchEnabled,
    )
  }

  override fun onStart() = Unit

  override fun switchNode(payload: Map<String, Any?>, promise: Promise) {
    promise.reject(
      "SWITCH_NODE_UNSUPPORTED",
      "WireGuard engine does not support dynamic switchNode",
      null,
    )
  }

  override fun updateTrafficScope(payload: Map<String, Any?>, promise: Promise) {
    promise.reject(
      "UPDATE_TRAFFIC_SCOPE_UNSUPPORTED",
      "WireGuard engine does not support dynamic traffic scope",
      null,
    )
  }

  /**
   * The tokens are not stored; the call is accepted but reports updated as false.
   */
  override fun updateCredentials(accessToken: String, refreshToken: String?): Map<String, Any?> {
    return mapOf("accepted" to true, "updated" to false)
  }

  override fun updateAccessToken(accessToken: String): Map<String, Any?> {
    return mapOf("accepted" to true, "updated" to false)
  }

  /**
   * The flag is only stored for getStatus; nothing else in this class reads it.
   */
  override fun setKillSwitch(enabled: Boolean): Map<String, Any?> {
    context.appendLog("setKillSwitchEnabled called with engine=wireguard, enabled=$enabled")
    killSwitchEnabled = enabled
    return mapOf("accepted" to true, "killSwitchEnabled" to enabled)
  }

  override fun setOnDemand(enabled: Boolean): Map<String, Any?> {
    context.appendLog("toggleOnDemand called with engine=wireguard, enabled=$enabled")
    onDemandEnabled = enabled
    return mapOf("accepted" to true, "onDemandEnabled" to enabled)
  }

  override fun stats(): Map<String, Any?> {
    val stats = buildTrafficStats()
    context.updateStats(stats)
    return mapOf(
      "engine" to "wireguard",
      "capturedAt" to Instant.now().toString(),
      "stats" to stats,
    )
  }

  override suspend fun preparePermission(): String {
    context.appendLog("preparePermission: checking VPN permission for wireguard")
    // Clears any earlier error before checking. A missing React context reports denied, and a null
    // prepare intent means permission is already held, so no request is launched.
    lastError = null
    val reactContext = context.context ?: return "denied"
    val intent = VpnService.prepare(reactContext) ?: return "granted"
    return awaitVpnPermission(
      context = reactContext,
      intent = intent,
      launch = { context.requestPermission(it) },
      log = context::appendLog,
    )
  }

  override fun getLastError(): Map<String, Any?>? {
    return lastError
  }

  /**
   * Passed to GoBackend.setState; as an inner class it writes the engine's status fields directly.
   */
  private inner class TunnelStateListener(private val tunnelName: String) : Tunnel {
    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
      context.appendLog("ManagedTunnel.onStateChange: state transitioned to ${newState.name}")
      if (newState == Tunnel.State.UP) {
        status = "connected"
        // Keeps the first UP time if UP is reported again without a non-UP state in between.
        if (connectedAt == null) {
          connectedAt = Instant.now()
        }
        lastError = null
        context.updateStatus("connected")
      } else {
        // Every state other than UP is treated as idle and clears the connection time.
        status = "idle"
        connectedAt = null
        context.updateStatus("idle")
      }
    }
  }
}
