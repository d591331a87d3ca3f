/*
 * These Robolectric tests call the runtime module by method name and check its answers. They cover
 * protocol start and stop, health and probe reports, pending permission launches, logs and process
 * stats. They also cover latency probes, the installed app list, DNS bypass hosts and local-only
 * networks. The module uses DeviceHost's app as its context, and each test gets one local listener
 * as its node, closed in tearDown after the session ends. Refusals come back as exceptions, which
 * refused captures so their type and message can be checked.
 */
package app.direct

import android.os.Build
import com.cyrizo.sdk.VpnController
import fixtures.closedPort
import fixtures.config
import fixtures.coreLogs
import fixtures.endSession
import fixtures.scope
import host.DeviceHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.pm.PackageInfo

@RunWith(RobolectricTestRunner::class)
class VpnRuntimeModuleTest {
    private val module = VpnRuntimeModule().apply { appContext.reactContext = DeviceHost.app }
    private val node = DeviceHost.listen()

    @Before
    fun setUp() = DeviceHost.setUp(consent = true)

    @After
    fun tearDown() {
        endSession()
        node.close()
    }

    /**
     * Passes the varargs on as a list, so a null argument stays a null entry, as in
     * stopProtocol(null).
     */
    private fun call(name: String, vararg args: Any?): Any? = DeviceHost.call { module.call(name, args.toList()) }

    /**
     * Returns the thrown exception so a test can check its class or message.
     */
    private fun refused(name: String, vararg args: Any?): Exception = assertThrows(Exception::class.java) { call(name, *args) }

    private fun startConnected() {
        // The allowlist holds only this app's own package, which is why health later reports one
        // matched app.
        assertEquals(true, call("startProtocol", "sechttp", config(node.localPort, scope = scope("allowlist", selected = listOf(DeviceHost.app.packageName)))))
        assertTrue(DeviceHost.waitFor(5_000) { VpnController.isConnected() })
    }

    @Test
    fun isPreparedFollowsConsent() {
        // setUp granted consent, and revoking it flips isPrepared to false.
        assertEquals(true, call("isPrepared"))
        DeviceHost.consent(false)
        assertEquals(false, call("isPrepared"))
    }

    @Test
    fun startProtocolConnectsAndStopProtocolByIdEndsTheSession() {
        assertEquals(false, call("isConnected"))
        startConnected()
        assertEquals(true, call("isConnected"))
        // Stopping by id returns true at once, and the disconnect itself is awaited separately.
        assertEquals(true, call("stopProtocol", "sechttp"))
        assertTrue(DeviceHost.waitFor(5_000) { !VpnController.isConnected() })
        assertEquals(false, call("isConnected"))
    }

    @Test
    fun stopProtocolWithoutIdClosesEveryEngineAndEndsTheSession() {
        startConnected()
        // A null id closes every engine, so afterwards even getHealth for sechttp says it is not
        // started.
        assertEquals(true, call("stopProtocol", null))
        assertTrue(DeviceHost.waitFor(5_000) { !VpnController.isConnected() })
        assertTrue(refused("getHealth", "sechttp").message!!.contains("not started"))
    }

    @Test
    fun startProtocolRejectsBlankArgumentsUnknownProtocolsAndMissingAuthorization() {
        val config = config(node.localPort)
        // A blank protocol id and an empty config are argument errors. An unknown id is named in
        // the message, and wireguard is refused because no WireGuard configuration is installed.
        assertTrue(refused("startProtocol", " ", config) is IllegalArgumentException)
        assertTrue(refused("startProtocol", "sechttp", "") is IllegalArgumentException)
        assertEquals("Unsupported protocol: openvpn", refused("startProtocol", "openvpn", config).message)
        assertTrue(refused("startProtocol", "wireguard", config).message!!.contains("WireGuard configuration"))
        DeviceHost.consent(false)
        assertEquals("VPN authorization is required", refused("startProtocol", "sechttp", config).message)
    }

    @Test
    fun probeProtocolAndGetHealthReportTheStartedEngine() {
        assertTrue(refused("getHealth", "sechttp").message!!.contains("Protocol is not started"))
        startConnected()
        @Suppress("UNCHECKED_CAST")
        val health = call("getHealth", "sechttp") as Map<String, Any?>
        assertEquals("connected", health["status"])
        assertEquals("node-a", health["nodeId"])
        assertEquals(1, health["matchedAppCount"])
        @Suppress("UNCHECKED_CAST")
        val probe = call("probeProtocol", "sechttp") as Map<String, Any?>
        // The probe names its engine and reports zero downloaded bytes as a Long.
        assertEquals("sechttp", probe["engine"])
        assertEquals(0L, (probe["stats"] as Map<*, *>)["downloadBytes"])
        assertTrue(refused("probeProtocol", "ikev2").message!!.contains("ikev2"))
    }

    @Test
    fun pendingLaunchIsConsumedOnceByItsId() {
        // With consent revoked, preparePermission is denied and leaves a pending launch of the
        // system VPN confirm dialog.
        DeviceHost.consent(false)
        val engine = VpnEngine(DeviceHost.app, "sechttp")
        assertEquals("denied", DeviceHost.call { engine.preparePermission() })
        @Suppress("UNCHECKED_CAST")
        val launch = call("getPendingLaunch") as Map<String, Any?>
        assertEquals("com.android.vpndialogs/com.android.vpndialogs.ConfirmDialog", launch["component"])
        // An empty id is an argument error, and an unknown id returns false. The right id returns
        // true only once, after which no launch is pending.
        assertTrue(refused("consumePendingLaunch", "") is IllegalArgumentException)
        assertEquals(false, call("consumePendingLaunch", "another-launch"))
        assertEquals(true, call("consumePendingLaunch", launch["launchId"]))
        assertEquals(false, call("consumePendingLaunch", launch["launchId"]))
        assertNull(call("getPendingLaunch"))
    }

    @Test
    fun getLogsReadsTheEnginesEntriesWithTheirMetadata() {
        // A refused wireguard start still writes an info entry for the request and an error entry
        // whose JSON fields carry the code. Each log line ends with the level in brackets, the
        // message and any fields.
        assertTrue(refused("startProtocol", "wireguard", config(node.localPort)) is IllegalStateException)
        val logs = (call("getLogs") as String).lines()
        assertTrue(logs.any { it.endsWith("[info] connect: connection requested for engine=wireguard") })
        assertTrue(logs.any { it.endsWith("[error] WireGuard configuration must be installed before connecting {\"code\":\"WG_CONFIG_INVALID\"}") })
    }

    @Test
    fun getPerformanceStatsReportsThisProcess() {
        @Suppress("UNCHECKED_CAST")
        val stats = call("getPerformanceStats") as Map<String, Double>
        // CPU use falls within 0 to 100 percent, and memory is above 1 MB.
        assertTrue(stats["cpuPercent"]!! in 0.0..100.0)
        assertTrue(stats["memoryMb"]!! > 1.0)
    }

    @Test
    fun getDeviceManufacturerIsTheBuildsManufacturer() {
        assertEquals(Build.MANUFACTURER, call("getDeviceManufacturer"))
    }

    @Test
    fun probeLatencyMeasuresOneHost() {
        @Suppress("UNCHECKED_CAST")
        val open = call("probeLatency", mapOf("host" to "localhost", "port" to node.localPort, "samples" to 2)) as Map<String, Any?>
        assertEquals(true, open["isReachable"])
        assertEquals(2, open["successfulSamples"])
        assertTrue((open["latencyMs"] as Long) >= 1)
        @Suppress("UNCHECKED_CAST")
        val closed = call("probeLatency", mapOf("host" to "localhost", "port" to closedPort())) as Map<String, Any?>
        assertEquals(false, closed["isReachable"])
        assertEquals(-1L, closed["latencyMs"])
        assertEquals(3, closed["totalSamples"])
        assertTrue(refused("probeLatency", mapOf("host" to "localhost")) is IllegalArgumentException)
    }

    @Test
    fun probeHostsMeasuresEachTargetInOrderWithClampedOptions() {
        val targets = listOf(
            mapOf("id" to "open", "host" to "localhost", "port" to node.localPort),
            mapOf("id" to "closed", "host" to "localhost", "port" to closedPort()),
        )
        @Suppress("UNCHECKED_CAST")
        val results = call("probeHosts", targets, mapOf("samples" to 25, "timeoutMs" to 50)) as List<Map<String, Any?>>
        assertEquals(listOf("open", "closed"), results.map { it["nodeId"] })
        assertEquals(listOf(true, false), results.map { it["isReachable"] })
        assertEquals(listOf(10, 10), results.map { it["totalSamples"] })
        assertEquals(100.0, results[1]["packetLossPercent"])
    }

    @Test
    fun getInstalledAppsListsLaunchableAppsByLabel() {
        DeviceHost.install("com.example.zeta", "zeta")
        DeviceHost.install("com.example.alpha", "Alpha")
        // A package with no launchable activity is left out of the list.
        shadowOf(DeviceHost.app.packageManager).installPackage(PackageInfo().also { it.packageName = "com.example.service" })
        val apps = call("getInstalledApps") as List<*>
        // Apps are ordered by label, Alpha before zeta, and the label is kept as appName.
        assertEquals(listOf("com.example.alpha", "com.example.zeta"), apps.map { (it as Map<*, *>)["packageName"] })
        assertEquals("Alpha", (apps[0] as Map<*, *>)["appName"])
    }

    @Test
    fun dnsBypassHostsAreRegisteredOnlyWhenEveryHostIsValid() {
        val future = System.currentTimeMillis() + 60_000
        val hosts = listOf(mapOf("host" to "api.example.com", "expiresAtMs" to future), mapOf("host" to "cdn.example.com", "expiresAtMs" to future))
        assertEquals(mapOf("accepted" to true, "registeredCount" to 2), call("updateDnsBypassHosts", "sechttp", hosts))
        // The core's last log entry records how many hosts were registered.
        assertEquals(2, coreLogs().last().getJSONObject("fields").getInt("count"))
        assertEquals(mapOf("accepted" to false, "registeredCount" to 0), call("updateDnsBypassHosts", "wireguard", hosts))
        // Each of these is refused with its own message: a host containing a path, an expiry in
        // the past (1000 ms after the epoch) and a missing expiry.
        assertEquals("DNS bypass hostname is invalid", refused("updateDnsBypassHosts", "sechttp", listOf(mapOf("host" to "a.com/x", "expiresAtMs" to future))).message)
        assertEquals("DNS bypass expiration must be in the future", refused("updateDnsBypassHosts", "sechttp", listOf(mapOf("host" to "a.com", "expiresAtMs" to 1000L))).message)
        assertEquals("DNS bypass expiration is required", refused("updateDnsBypassHosts", "sechttp", listOf(mapOf("host" to "a.com"))).message)
        // Clearing reports zero registered and logs a count of 0.
        assertEquals(mapOf("accepted" to true, "registeredCount" to 0), call("clearDnsBypassHosts"))
        assertEquals(0, coreLogs().last().getJSONObject("fields").getInt("count"))
    }

    @Test
    fun updateLocalOnlyNetworksHandsTheNetworksToTheCore() {
        // Networks go in as a JSON array string, and both entries are counted, enabled or not.
        assertEquals(true, call("updateLocalOnlyNetworks", """[{"ssid":"Home","enabled":true},{"ssid":"Office","enabled":false}]"""))
        val entry = coreLogs().last()
        assertEquals("local-only networks updated", entry.getString("message"))
        assertEquals(2, entry.getJSONObject("fields").getInt("count"))
        // A JSON object where an array is expected throws JSONException.
        assertTrue(refused("updateLocalOnlyNetworks", "{}") is org.json.JSONException)
    }
}
