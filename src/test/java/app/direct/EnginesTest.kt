/*
 * These Robolectric tests drive the engine classes directly. They cover the SecHTTP engine's
 * connect, node switch, scope and token updates and disconnect against two local listeners, then
 * its error paths. They also cover the WireGuard engine's refusals and flag handling. DeviceHost
 * supplies the app, the consent state and a waitFor poll, and after each test the session is ended
 * and the listeners closed.
 */
package app.direct

import com.cyrizo.sdk.VpnController
import com.cyrizo.sdk.VpnStatus.ConnectionState
import com.cyrizo.sdk.internal.SecHttpNative
import fixtures.RecordingPromise
import fixtures.closedPort
import fixtures.config
import fixtures.endSession
import fixtures.scope
import host.DeviceHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    /**
     * JUnit builds a new instance per test, so each test gets two fresh listeners. Their local
     * ports go into configs as node A and node B.
     */
    private val nodeA = DeviceHost.listen()
    private val nodeB = DeviceHost.listen()

    @Before
    fun setUp() = DeviceHost.setUp(consent = true)

    @After
    fun tearDown() {
        // Ends any session first, so no connection outlives the test, and then frees both ports.
        endSession()
        nodeA.close()
        nodeB.close()
    }

    /**
     * Fails the test if the promise has not settled within 5000 ms.
     */
    private fun settle(promise: RecordingPromise) = assertTrue(DeviceHost.waitFor(5_000) { promise.settled })

    @Test
    fun secHttpEngineConnectsSwitchesUpdatesScopeTakesTokensAndDisconnects() {
        DeviceHost.install("com.example.mail", "Mail")
        val engine = SecHttpEngine(EngineContext(DeviceHost.app, "sechttp"))
        // connect answers accepted at once, but the connected status arrives later, hence the
        // poll.
        assertEquals(mapOf("accepted" to true), engine.connect(mapOf("configJson" to config(nodeA.localPort))))
        assertTrue(DeviceHost.waitFor(5_000) { engine.getStatus()["status"] == "connected" })

        val switched = RecordingPromise()
        engine.switchNode(mapOf("configJson" to config(nodeB.localPort, "node-b")), switched)
        settle(switched)
        assertEquals(mapOf("accepted" to true), switched.value)
        assertEquals("node-b", engine.getStatus()["nodeId"])

        val scoped = RecordingPromise()
        // The allowlist holds only the mail app installed above, so exactly one app matches.
        engine.updateTrafficScope(mapOf("configJson" to config(nodeB.localPort, "node-b", scope("allowlist", selected = listOf("com.example.mail")))), scoped)
        settle(scoped)
        assertEquals(mapOf("accepted" to true, "updated" to true), scoped.value)
        assertEquals("allowlist", engine.getStatus()["trafficScope"])
        assertEquals(1, engine.getStatus()["matchedAppCount"])

        assertEquals(mapOf("accepted" to true, "updated" to true), engine.updateAccessToken("token-2"))
        assertEquals(mapOf("accepted" to true, "updated" to true), engine.updateCredentials("token-3", "refresh-3"))
        // After updateCredentials, the native runtime reports the latest access token, token-3.
        assertEquals("token-3", JSONObject(SecHttpNative.runtimeCredentials()).getString("access_token"))

        assertEquals(mapOf("accepted" to true), engine.disconnect())
        // Waits for the controller's shared state to reach DISCONNECTED before checking that the
        // engine reports idle.
        assertTrue(DeviceHost.waitFor(5_000) { VpnController.getCurrentStatus().state == ConnectionState.DISCONNECTED })
        assertEquals("idle", engine.getStatus()["status"])
    }

    @Test
    fun secHttpEngineReportsBadInputAndRefusedRequests() {
        val engine = SecHttpEngine(EngineContext(DeviceHost.app, "sechttp"))
        // Without a configJson entry, connect throws IllegalArgumentException. An empty JSON
        // object gets past that check but fails with IllegalStateException and records
        // VPN_RUNTIME_UNEXPECTED.
        assertThrows(IllegalArgumentException::class.java) { engine.connect(emptyMap()) }
        assertThrows(IllegalStateException::class.java) { engine.connect(mapOf("configJson" to "{}")) }
        assertEquals("VPN_RUNTIME_UNEXPECTED", engine.getLastError()!!["code"])

        // With a closed port and failover off, there is no other node to try. The engine reaches
        // error and drops its traffic scope, so the wait here is 6000 ms.
        engine.connect(mapOf("configJson" to config(closedPort()) { put("failover", JSONObject().put("enabled", false)) }))
        assertTrue(DeviceHost.waitFor(6_000) { engine.getStatus()["status"] == "error" && engine.getStatus()["trafficScope"] == null })
        engine.disconnect()
        assertTrue(DeviceHost.waitFor(5_000) { engine.getStatus()["status"] == "idle" })

        val missing = RecordingPromise()
        // With no config, switchNode rejects without async work, so the code is checked without
        // settle.
        engine.switchNode(emptyMap(), missing)
        assertEquals("SWITCH_NODE_ERROR", missing.code)

        // With consent withdrawn, a scope update is rejected with a permission code.
        DeviceHost.consent(false)
        val denied = RecordingPromise()
        engine.updateTrafficScope(mapOf("configJson" to config(nodeA.localPort)), denied)
        settle(denied)
        assertEquals("VPN_PERMISSION_REQUIRED", denied.code)
    }

    @Test
    fun secHttpEngineKeepsItsFlagsAndFindsPermissionHeld() {
        val engine = VpnEngine(DeviceHost.app, "sechttp")
        engine.setKillSwitch(true)
        assertEquals(mapOf("accepted" to true, "onDemandEnabled" to true), engine.setOnDemand(true))
        assertEquals(true, engine.getStatus()["killSwitchEnabled"])
        assertEquals(true, engine.getStatus()["onDemandEnabled"])
        // setUp granted consent, so the suspend function preparePermission returns granted.
        assertEquals("granted", runBlocking { engine.preparePermission() })
    }

    @Test
    fun wireGuardEngineRefusesToConnectAndStopsThroughTheBackend() {
        val engine = VpnEngine(DeviceHost.app, "wireguard")
        // prepare alone moves the status to preparing.
        engine.prepare()
        assertEquals("preparing", engine.getStatus()["status"])
        assertThrows(IllegalStateException::class.java) { engine.connect(mapOf("configJson" to "{}")) }
        assertEquals("error", engine.getStatus()["status"])
        assertEquals("WG_CONFIG_INVALID", engine.getLastError()!!["code"])

        // disconnect returns the engine to idle and clears the recorded error.
        assertEquals(mapOf("accepted" to true), engine.disconnect())
        assertEquals("idle", engine.getStatus()["status"])
        assertNull(engine.getLastError())

        val switched = RecordingPromise()
        engine.switchNode(emptyMap(), switched)
        assertEquals("SWITCH_NODE_UNSUPPORTED", switched.code)
        val scoped = RecordingPromise()
        engine.updateTrafficScope(emptyMap(), scoped)
        assertEquals("UPDATE_TRAFFIC_SCOPE_UNSUPPORTED", scoped.code)
        // For this engine, token updates are accepted but report updated as false.
        assertEquals(mapOf("accepted" to true, "updated" to false), engine.updateAccessToken("token-2"))

        engine.setKillSwitch(true)
        engine.setOnDemand(true)
        assertEquals(true, engine.getStatus()["killSwitchEnabled"])
        assertEquals(true, engine.getStatus()["onDemandEnabled"])
        // With no traffic, the probe reports zero downloaded bytes as a Long.
        assertEquals(0L, (engine.probe()["stats"] as Map<*, *>)["downloadBytes"])
    }

    @Test
    fun wireGuardDisconnectWithoutAnApplicationContextFails() {
        // The engine is built with a null application context. disconnect throws and records
        // VPN_RUNTIME_UNEXPECTED, and preparePermission returns denied.
        val engine = WireGuardEngine(EngineContext(null, "wireguard"))
        assertThrows(IllegalStateException::class.java) { engine.disconnect() }
        assertEquals("VPN_RUNTIME_UNEXPECTED", engine.getLastError()!!["code"])
        assertEquals("denied", runBlocking { engine.preparePermission() })
    }
}
