/*
 * Runs VpnController end to end under Robolectric: connect, disconnect, node switch, scope update,
 * token and DNS-bypass updates, logs, listeners, and sockets on the physical network. Two
 * listening sockets give nodes that can be dialled, while closedPort() gives one that cannot.
 * Outcomes are watched by polling getCurrentStatus or SecHttpVpnService.hasInstance, or through
 * Answer, which records the success or error callback. ShadowVpnBuilder.log shows tunnel setup as
 * text lines of builder calls. Each test starts with consent granted and ends with the session
 * closed and both sockets shut.
 */
package com.cyrizo.sdk

import android.net.ConnectivityManager
import com.cyrizo.sdk.VpnStatus.ConnectionState
import com.cyrizo.sdk.VpnStatus.RecoveryAction
import com.cyrizo.sdk.internal.SecHttpNative
import fixtures.closedPort
import fixtures.config
import fixtures.coreLogs
import fixtures.endSession
import fixtures.scope
import host.DeviceHost
import host.shadows.HostShadows.ShadowVpnBuilder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VpnControllerTest {
    /**
     * A getter, so each use reads the DeviceHost app of the test that is running.
     */
    private val app get() = DeviceHost.app
    private val nodeA = DeviceHost.listen()
    private val nodeB = DeviceHost.listen()

    @Before
    fun setUp() = DeviceHost.setUp(consent = true)

    @After
    fun tearDown() {
        endSession()
        nodeA.close()
        nodeB.close()
    }

    /**
     * Connects, then waits up to 6 s for the caller's condition; the test fails if it never holds.
     */
    private fun connect(configJson: String, until: (VpnStatus) -> Boolean): VpnStatus {
        VpnController.connect(app, VpnConfig.parse(configJson))
        assertTrue(DeviceHost.waitFor(6_000) { until(VpnController.getCurrentStatus()) })
        return VpnController.getCurrentStatus()
    }

    /**
     * Given only a port, the config helper names the node node-a, as the assertions below show.
     */
    private fun connected(configJson: String = config(nodeA.localPort)) = connect(configJson) { it.state == ConnectionState.CONNECTED }

    /** Disconnects and waits for the service to stop; the status is DISCONNECTED from then on. */
    private fun disconnected(): VpnStatus {
        VpnController.disconnect(app)
        assertTrue(DeviceHost.waitFor(5_000) { !SecHttpVpnService.hasInstance() })
        return VpnController.getCurrentStatus().also { assertEquals(ConnectionState.DISCONNECTED, it.state) }
    }

    /**
     * Records the outcome of one callback-based call; await returns as soon as either field is
     * set.
     */
    private class Answer : AppResources.ErrorListener {
        var status: VpnStatus? = null
        var error: AppResources.ControllerError? = null

        override fun onComplete(status: VpnStatus) {
            this.status = status
        }

        override fun onError(error: AppResources.ControllerError) {
            this.error = error
        }

        fun await(): Answer = apply { assertTrue(DeviceHost.waitFor(6_000) { status != null || error != null }) }
    }

    @Test
    fun connectAppliesTheScopeToInstalledAppsAndReportsItsPolicy() {
        DeviceHost.install("com.example.mail", "Mail")
        // Both packages are in the policy and selected, but only com.example.mail is installed, so
        // one app is matched and only it gets an allow line.
        val allowlist = scope("allowlist", listOf("com.example.mail", "com.example.missing"), listOf("com.example.mail", "com.example.missing"))
        val status = connected(config(nodeA.localPort, scope = allowlist))
        assertEquals("node-a", status.nodeId)
        assertEquals("allowlist", status.trafficScope)
        assertEquals(1, status.matchedAppCount)
        // The status also reports the scope's policy version, 2 here.
        assertEquals(2L, status.trafficScopePolicyVersion)
        assertTrue(ShadowVpnBuilder.log.contains("allow com.example.mail"))
        assertFalse(ShadowVpnBuilder.log.any { it.contains("com.example.missing") })
        assertTrue(VpnController.isConnected())
    }

    @Test
    fun connectEndsInAnErrorStatusForAnUnreachableNodeOrAForbiddenApp() {
        // Until the service caches the core's ERROR; the cached status carries no scope overlay.
        val unreachable = connect(config(closedPort()) { put("failover", JSONObject().put("enabled", false)) }) { it.state == ConnectionState.ERROR && it.trafficScope == null }
        assertEquals("NODE_DIAL_FAILED", unreachable.lastErrorCode)
        val stopped = disconnected()
        // A user disconnect sets USER_STOPPED and clears the earlier dial error code.
        assertEquals(RecoveryAction.USER_STOPPED, stopped.recoveryAction)
        assertEquals(null, stopped.lastErrorCode)

        // The selected package is not in the policy, so the service fails with the scope error
        // text and ANDROID_SERVICE_FAILED.
        val forbidden = scope("allowlist", listOf("com.example.mail"), listOf("com.example.other"))
        val refused = connect(config(nodeA.localPort, scope = forbidden)) { it.lastError?.contains("VPN_APP_SCOPE_INVALID") == true }
        assertEquals("ANDROID_SERVICE_FAILED", refused.lastErrorCode)
    }

    @Test
    fun disconnectStopsTheTunnelAndTheService() {
        connected()
        val status = disconnected()
        assertEquals(RecoveryAction.USER_STOPPED, status.recoveryAction)
        // After disconnect the status carries no scope overlay.
        assertEquals(null, status.trafficScope)
    }

    @Test
    fun switchNodeAnswersOnceAndRefusesWhileBusyOrWithoutPermission() {
        connected()
        val first = Answer()
        val second = Answer()
        // Both switches are issued back to back. The first completes on node-b. The second is
        // refused with SWITCH_IN_PROGRESS and leaves node-b active.
        VpnController.switchNode(app, VpnConfig.parse(config(nodeB.localPort, "node-b")), first)
        VpnController.switchNode(app, VpnConfig.parse(config(nodeA.localPort)), second)
        assertEquals("node-b", first.await().status!!.nodeId)
        assertEquals("SWITCH_IN_PROGRESS", second.await().error!!.code)
        assertEquals("node-b", VpnController.getCurrentStatus().nodeId)

        val unreachable = Answer()
        // A dial failure during a switch comes back through onError, not as a completed status.
        VpnController.switchNode(app, VpnConfig.parse(config(closedPort(), "node-c")), unreachable)
        assertEquals("NODE_DIAL_FAILED", unreachable.await().error!!.code)

        // Withdrawing consent makes the next switch fail on permission.
        DeviceHost.consent(false)
        val denied = Answer()
        VpnController.switchNode(app, VpnConfig.parse(config(nodeA.localPort)), denied)
        assertEquals("VPN_PERMISSION_REQUIRED", denied.await().error!!.code)
    }

    @Test
    fun updateTrafficScopeRestartsWithTheNewScope() {
        DeviceHost.install("com.example.mail", "Mail")
        DeviceHost.install("com.example.maps", "Maps")
        connected()
        // Clearing the log leaves only the restart's builder calls; the allow lines follow the
        // selection order.
        ShadowVpnBuilder.reset()
        val answer = Answer()
        VpnController.updateTrafficScope(app, VpnConfig.parse(config(nodeA.localPort, scope = scope("allowlist", selected = listOf("com.example.mail", "com.example.maps")))), answer)
        assertEquals(2, answer.await().status!!.matchedAppCount)
        assertEquals(listOf("allow com.example.mail", "allow com.example.maps"), ShadowVpnBuilder.log.filter { it.startsWith("allow") })

        val invalid = Answer()
        // This scope selects a package outside its policy: the restart fails with
        // VPN_SCOPE_RESTART_FAILED, yet the tunnel stays connected.
        VpnController.updateTrafficScope(app, VpnConfig.parse(config(nodeA.localPort, scope = scope("allowlist", listOf("com.example.mail"), listOf("com.example.maps")))), invalid)
        assertEquals("VPN_SCOPE_RESTART_FAILED", invalid.await().error!!.code)
        assertTrue(VpnController.isConnected())
    }

    @Test
    fun tokenUpdatesReachTheCoreWithOrWithoutARunningService() {
        // With no service running, the token still reaches the native core; a blank token throws.
        assertTrue(VpnController.updateAccessToken("token-idle"))
        assertEquals("token-idle", JSONObject(SecHttpNative.runtimeCredentials()).getString("access_token"))
        assertThrows(IllegalArgumentException::class.java) { VpnController.updateAccessToken(" ") }
        connected()
        assertTrue(VpnController.updateAccessTokenForEndpoint("token-running", "refresh-running"))
        assertEquals("token-running", JSONObject(SecHttpNative.runtimeCredentials()).getString("access_token"))
    }

    @Test
    fun dnsBypassHostsTakeOneToSixteenEntries() {
        // Expiry one minute ahead.
        val host = VpnController.DnsBypassHost("api.example.com", Date(System.currentTimeMillis() + 60_000))
        assertTrue(VpnController.updateDnsBypassHosts(listOf(host)))
        assertTrue(VpnController.updateDnsBypassHosts(List(16) { host }))
        // The core logs the count of hosts it accepted, 16 at the upper bound.
        assertEquals(16, coreLogs().last().getJSONObject("fields").getInt("count"))
        // Zero hosts, 17 hosts and a list with a null entry are each refused.
        for (hosts in listOf(emptyList(), List(17) { host }, listOf(host, null))) {
            assertThrows(IllegalArgumentException::class.java) { VpnController.updateDnsBypassHosts(hosts) }
        }
        assertTrue(VpnController.clearDnsBypassHosts())
    }

    @Test
    fun logsComeFromTheCoreUntilCleared() {
        connected()
        // A limit of 0 still returns entries, while 1 returns exactly one; fields is a JSON
        // string.
        val logs = VpnController.getLogs(0)
        assertEquals("connected", logs.last().message)
        assertEquals("{\"node_id\":\"node-a\"}", logs.last().fields)
        assertEquals(1, VpnController.getLogs(1).size)
        VpnController.clearLogs()
        assertTrue(VpnController.getLogs(10).isEmpty())
    }

    @Test
    fun listenersHearStatusesUntilTheirHandleClosesOnce() {
        val heard = mutableListOf<VpnStatus>()
        val other = mutableListOf<VpnStatus>()
        val handle = VpnController.register { heard += it }
        val otherHandle = VpnController.register { other += it }
        // Pumping delivers a status to new listeners without any connect.
        DeviceHost.pump()
        assertTrue(heard.isNotEmpty())
        // A second close of the same handle is harmless, and the other listener keeps hearing
        // statuses.
        handle.close()
        handle.close()
        heard.clear()
        other.clear()
        connected()
        assertTrue(DeviceHost.waitFor(3_000) { other.any { it.state == ConnectionState.CONNECTED } })
        assertTrue(heard.isEmpty())
        otherHandle.close()
    }

    @Test
    fun underlyingSocketAndConnectionUseThePhysicalNetwork() {
        VpnController.openUnderlyingSocket(app, "localhost", nodeA.localPort, 1_000).use { assertTrue(it.isConnected) }
        // Each triple breaks one rule: blank host, port 0 or 65536, zero timeout.
        for ((host, port, timeout) in listOf(Triple(" ", 80, 100), Triple("localhost", 0, 100), Triple("localhost", 65536, 100), Triple("localhost", 80, 0))) {
            assertThrows(IllegalArgumentException::class.java) { VpnController.openUnderlyingSocket(app, host, port, timeout) }
        }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("ok"))
            val connection = VpnController.openUnderlyingConnection(app, server.url("/ping").toUrl())
            assertEquals(200, connection.responseCode)
        }
        assertThrows(IllegalArgumentException::class.java) { VpnController.openUnderlyingConnection(app, null) }
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // With the active network's capabilities cleared, opening the socket fails with
        // IOException.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, null)
        assertThrows(IOException::class.java) { VpnController.openUnderlyingSocket(app, "localhost", nodeA.localPort, 1_000) }
    }
}
