/*
 * Exposes a VPN runtime to JavaScript as an Expo module named by MODULE_NAME. Each AsyncFunction
 * checks and converts its arguments, hands off to VpnEngine, VpnController, VpnLaunchStore,
 * LatencyProber or LogRepository, and returns plain maps, lists or booleans. Protocol engines live
 * in the engines map, keyed by protocol id: startProtocol creates them, probeProtocol and
 * getHealth look them up, and stopProtocol removes them and ends the session once the map is
 * empty. Callback-based latency probes are turned into coroutine results with suspendCoroutine,
 * and performance figures are read from the Linux /proc files of the current process.
 */
package app.direct

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.cyrizo.sdk.LatencyProber
import com.cyrizo.sdk.VpnController
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONArray
import java.io.File
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class VpnRuntimeModule : Module() {

    /**
     * Shared state of the module: one engine per protocol id. startProtocol is the only place that
     * adds entries and stopProtocol the only place that removes them.
     */
    private val engines = mutableMapOf<String, VpnEngine>()

    override fun definition() = ModuleDefinition {
        Name(MODULE_NAME)

        AsyncFunction("isPrepared") {
            VpnEngine.isPrepared(requireContext())
        }

        AsyncFunction("isConnected") {
            VpnController.isConnected()
        }

        AsyncFunction("getPendingLaunch") {
            VpnLaunchStore.getCurrent()
        }

        AsyncFunction("consumePendingLaunch") { launchId: String ->
            if (launchId.isBlank()) throw IllegalArgumentException("launch id is required")
            // A blank id is rejected before the store is touched; any other id is passed through
            // unchanged.
            VpnLaunchStore.consume(launchId)
        }

        AsyncFunction("startProtocol") { protocolId: String, configJson: String ->
            if (protocolId.isBlank() || configJson.isBlank()) throw IllegalArgumentException("protocol configuration is required")
            val context = requireContext()
            // Authorization is checked before any engine is created, so a refused call leaves the
            // engines map unchanged.
            if (!VpnEngine.isPrepared(context)) throw IllegalStateException("VPN authorization is required")
            // A repeated start with the same id reuses the existing engine and calls start on it
            // again with the new configuration, rather than building a second engine.
            val engine = engines.getOrPut(protocolId) { VpnEngine(context, protocolId) }
            engine.start(configJson)
            true
        }

        AsyncFunction("stopProtocol") { protocolId: String? ->
            if (protocolId.isNullOrBlank()) {
                // A null or blank id means every engine: each one is closed, then the map is
                // cleared.
                engines.values.forEach { it.close() }
                engines.clear()
            } else {
                // An unknown id does nothing here, but the session check below still runs.
                engines.remove(protocolId)?.close()
            }
            // The session ends once no engine is left.
            if (engines.isEmpty()) VpnEngine.stopSession(requireContext())
            true
        }

        // Runs as a coroutine and fails with IllegalStateException from requireEngine when the
        // protocol was never started or has been stopped.
        AsyncFunction("probeProtocol") Coroutine { protocolId: String ->
            requireEngine(protocolId).probe()
        }

        AsyncFunction("getHealth") { protocolId: String ->
            requireEngine(protocolId).health()
        }

        AsyncFunction("getLogs") {
            val context = appContext.reactContext?.applicationContext
                ?: throw IllegalStateException("React application context is unavailable")
            // Passes a limit of 500 entries to the repository.
            val logs = LogRepository.readRecent(context, 500)
            // Each line: "<timestamp> [<level>] <message>", followed by the metadata unless it is empty ("{}")
            logs.joinToString("\n") { entry ->
                val metadata = if (entry.metadata != "{}") " " + entry.metadata else ""
                "${entry.timestamp} [${entry.level}] ${entry.message}$metadata"
            }
        }

        AsyncFunction("getPerformanceStats") {
            // From /proc: CPU time over the time since the process started, as a share of all
            // cores, and the resident set size.
            val stat = File("/proc/self/stat").readText().substringAfterLast(')').trim().split(" ")
            // The name field before the last ')' can contain spaces, so the split starts after it;
            // index 0 is then the state field, indices 11 and 12 are utime and stime, and 19 is
            // starttime, all in clock ticks. Example: 500 ticks in total gives 5.0 CPU seconds.
            val cpuSeconds = (stat[11].toLong() + stat[12].toLong()) / CLOCK_TICKS_PER_SECOND
            // Seconds since boot minus the start time in seconds gives the process age; for
            // example, an uptime of 1000 and a starttime of 95000 ticks give 50 seconds.
            val aliveSeconds = File("/proc/uptime").readText().substringBefore(' ').toDouble() -
                stat[19].toLong() / CLOCK_TICKS_PER_SECOND
            // Keeps only the digits of the VmRSS line, so "VmRSS:   20480 kB" gives 20480; first
            // throws if that line is absent.
            val residentKb = File("/proc/self/status").readLines().first { it.startsWith("VmRSS:") }.filter(Char::isDigit).toLong()
            // Example: 5 CPU seconds over 50 seconds on 4 cores gives 5*100/50/4 = 2.5 percent,
            // and 20480 kB gives 20.0 MB. An age that is not positive yields 0.0 instead of being
            // used as a divisor.
            mapOf(
                "cpuPercent" to if (aliveSeconds > 0) cpuSeconds * 100 / aliveSeconds / Runtime.getRuntime().availableProcessors() else 0.0,
                "memoryMb" to residentKb / 1024.0,
            )
        }

        AsyncFunction("getDeviceManufacturer") {
            // Falls back to "unknown" if the platform field is null.
            Build.MANUFACTURER ?: "unknown"
        }

        AsyncFunction("probeLatency") Coroutine { options: Map<String, Any?> ->
            probeLatency(options)
        }

        // Turns the callback of LatencyProber.probeNodes into a suspending result. Either
        // onResults or onError resumes the continuation, and an exception thrown while preparing
        // the call resumes it with that exception instead.
        AsyncFunction("probeHosts") Coroutine { targets: List<Map<String, Any?>>, options: Map<String, Any?> ->
            suspendCoroutine { continuation ->
                try {
                    val context = appContext.reactContext?.applicationContext
                        ?: throw IllegalStateException("React application context is unavailable")
                    // Missing or wrongly typed fields become empty strings or port 0 rather than
                    // errors.
                    val probeTargets = targets.map { item ->
                        LatencyProber.ProbeTarget(
                            item["id"] as? String ?: "",
                            item["name"] as? String ?: "",
                            item["host"] as? String ?: "",
                            (item["port"] as? Number)?.toInt() ?: 0,
                            item["region"] as? String ?: "",
                        )
                    }
                    // Defaults and clamps: samples is 3 within 1 to 10, and timeoutMs is 1500
                    // within 100 to 10000. For example, samples 25 becomes 10 and timeoutMs 50
                    // becomes 100; a value that is not a number counts as missing.
                    val samples = ((options["samples"] as? Number)?.toInt() ?: 3).coerceIn(1, 10)
                    val timeoutMs = ((options["timeoutMs"] as? Number)?.toInt() ?: 1500).coerceIn(100, 10_000)
                    LatencyProber.probeNodes(
                        context,
                        probeTargets,
                        samples,
                        timeoutMs,
                        object : LatencyProber.ProbeCallback {
                            override fun onResults(results: List<LatencyProber.ProbeResult>) {
                                // One map per result, keyed by the target id; a node with no
                                // successful sample reports latencyMs as -1.
                                val values = results.map { result ->
                                    mapOf(
                                        "nodeId" to result.target.id,
                                        "isReachable" to result.hasSuccess(),
                                        "latencyMs" to if (result.hasSuccess()) result.averageMs else -1L,
                                        "packetLossPercent" to result.lossPercent,
                                        "successfulSamples" to result.successCount,
                                        "totalSamples" to result.sampleCount,
                                        "lastError" to result.error,
                                    )
                                }
                                continuation.resume(values)
                            }

                            override fun onError(error: Exception) {
                                continuation.resumeWithException(error)
                            }
                        },
                    )
                } catch (error: Exception) {
                    continuation.resumeWithException(error)
                }
            }
        }

        AsyncFunction("getInstalledApps") {
            val packageManager = requireContext().packageManager
            // Keeps only packages that have a launch intent and drops this app itself, then sorts
            // by label lowercased with Locale.ROOT, so the order ignores case and does not depend
            // on the device locale.
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                .filter { application ->
                    application.packageName != requireContext().packageName &&
                        packageManager.getLaunchIntentForPackage(application.packageName) != null
                }
                .map { application ->
                    mapOf(
                        "appName" to packageManager.getApplicationLabel(application).toString(),
                        "packageName" to application.packageName,
                    )
                }
                .sortedBy { it["appName"]?.lowercase(Locale.ROOT) ?: "" }
        }

        AsyncFunction("updateDnsBypassHosts") { mode: String, hosts: List<Map<String, Any?>> ->
            // Bypass hosts are only registered in the "sechttp" mode
            if (mode != "sechttp") {
                // Other modes return a rejection without validating the hosts or calling the
                // controller.
                return@AsyncFunction mapOf("accepted" to false, "registeredCount" to 0)
            }
            // Every entry is validated before anything is registered: one bad host or past expiry
            // throws, the whole call fails, and nothing is sent to the controller.
            val domains = hosts.map { item ->
                val host = item["host"] as? String
                    ?: throw IllegalArgumentException("DNS bypass hostname is required")
                // Blank names and names with a slash or an asterisk are rejected; all other
                // characters pass without a check.
                if (host.isBlank() || host.contains("/") || host.contains("*")) {
                    throw IllegalArgumentException("DNS bypass hostname is invalid")
                }
                val expiresAtMs = (item["expiresAtMs"] as? Number)?.toLong()
                    ?: throw IllegalArgumentException("DNS bypass expiration is required")
                // The expiry is compared with the current wall-clock time in milliseconds, so a
                // time equal to now is rejected.
                if (expiresAtMs <= System.currentTimeMillis()) {
                    throw IllegalArgumentException("DNS bypass expiration must be in the future")
                }
                VpnController.DnsBypassHost(
                    host,
                    Date(expiresAtMs),
                )
            }
            val accepted = VpnController.updateDnsBypassHosts(domains)
            // registeredCount is the number of entries sent, duplicates included, or 0 when the
            // controller refused; for example, two accepted hosts give 2.
            mapOf(
                "accepted" to accepted,
                "registeredCount" to if (accepted) domains.size else 0,
            )
        }

        AsyncFunction("clearDnsBypassHosts") {
            val cleared = VpnController.clearDnsBypassHosts()
            // Returns the same shape as updateDnsBypassHosts, with the count always 0.
            mapOf(
                "accepted" to cleared,
                "registeredCount" to 0,
            )
        }

        AsyncFunction("updateLocalOnlyNetworks") { networksJson: String ->
            val array = JSONArray(networksJson)
            val networks = (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                LocalOnlyNetwork.from(
                    ssid = item.optString("ssid"),
                    enabled = item.optBoolean("enabled"),
                )
            }
            VpnController.updateLocalOnlyNetworks(networks)
            true
        }
    }

    /**
     * Single-host counterpart of probeHosts, with the same continuation handling and samples
     * clamp, but with no timeout option and no nodeId in the result; a missing host or port
     * becomes an empty string or 0.
     */
    private suspend fun probeLatency(options: Map<String, Any?>): Map<String, Any?> = suspendCoroutine { continuation ->
        try {
            val context = appContext.reactContext?.applicationContext
                ?: throw IllegalStateException("React application context is unavailable")
            LatencyProber.probe(
                context,
                options["host"] as? String ?: "",
                (options["port"] as? Number)?.toInt() ?: 0,
                ((options["samples"] as? Number)?.toInt() ?: 3).coerceIn(1, 10),
                object : LatencyProber.LatencyCallback {
                    override fun onResult(result: LatencyProber.ProbeResult) {
                        continuation.resume(
                            mapOf(
                                "isReachable" to result.hasSuccess(),
                                "latencyMs" to if (result.hasSuccess()) result.averageMs else -1L,
                                "packetLossPercent" to result.lossPercent,
                                "successfulSamples" to result.successCount,
                                "totalSamples" to result.sampleCount,
                                "lastError" to result.error,
                            ),
                        )
                    }

                    override fun onError(error: Exception) {
                        continuation.resumeWithException(error)
                    }
                },
            )
        } catch (error: Exception) {
            continuation.resumeWithException(error)
        }
    }

    /**
     * Lookup used by probeProtocol and getHealth; it never creates an engine.
     */
    private fun requireEngine(protocolId: String): VpnEngine =
        engines[protocolId] ?: throw IllegalStateException("Protocol is not started: $protocolId")

    /**
     * Throws instead of returning null when the React context is gone; the probe and log functions
     * repeat this check inline with their own message.
     */
    private fun requireContext(): Context =
        appContext.reactContext?.applicationContext ?: throw IllegalStateException("Application context is unavailable")

    companion object {
        const val MODULE_NAME = "VpnRuntime"
        // Divisor that converts /proc tick counts into seconds in getPerformanceStats.
        private const val CLOCK_TICKS_PER_SECOND = 100.0
    }
}
