package app.direct

import android.content.Context
import android.net.VpnService
import bridge.Promise
import com.cyrizo.sdk.VpnController

/**
 * One engine per protocol. The module drives it through start, close, probe and health; the
 * other members are the engine's own operations.
 */
interface VpnEngine {
    fun prepare()

    fun onStart() = Unit

    fun connect(payload: Map<String, Any?>): Map<String, Any?>

    fun disconnect(): Map<String, Any?>

    fun getStatus(): Map<String, Any?>

    fun stats(): Map<String, Any?>

    fun switchNode(payload: Map<String, Any?>, promise: Promise)

    fun updateTrafficScope(payload: Map<String, Any?>, promise: Promise)

    fun updateAccessToken(accessToken: String): Map<String, Any?>

    fun updateCredentials(accessToken: String, refreshToken: String?): Map<String, Any?>

    fun setKillSwitch(enabled: Boolean): Map<String, Any?>

    fun setOnDemand(enabled: Boolean): Map<String, Any?>

    suspend fun preparePermission(): Any

    fun getLastError(): Map<String, Any?>?

    /** Detaches from the tunnel, which keeps running. */
    fun closeConnection() = Unit

    fun start(configJson: String) {
        prepare()
        onStart()
        connect(mapOf("configJson" to configJson))
    }

    fun close() = closeConnection()

    fun probe(): Map<String, Any?> = stats()

    fun health(): Map<String, Any?> = getStatus()

    companion object {
        fun isPrepared(context: Context): Boolean = VpnService.prepare(context) == null

        fun stopSession(context: Context) = VpnController.disconnect(context)

        /** Picks the engine by protocol id; any id but "wireguard" and "sechttp" is rejected. */
        operator fun invoke(context: Context, protocolId: String): VpnEngine {
            val host = EngineContext(context, protocolId)
            return when (protocolId) {
                "wireguard" -> WireGuardEngine(host)
                "sechttp" -> SecHttpEngine(host)
                else -> throw IllegalArgumentException("Unsupported protocol: $protocolId")
            }
        }
    }
}
