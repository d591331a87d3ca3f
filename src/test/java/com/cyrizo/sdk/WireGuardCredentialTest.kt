/*
 * Tests WireGuard credential admission and renewal against a local HTTPS server. bootstrap builds
 * a config with a wireguard section, edge builds the credential's wireguard payload, and
 * credential wraps it in a response with expiry and id. Full connects go through VpnController,
 * while single admissions call WireGuardCredential.fetch directly. Each queued response answers
 * one fetch, so queue order must match the calls. Core log entries named "dialing node" count
 * dials, and ShadowVpnBuilder.log shows when the interface is established again.
 */
package com.cyrizo.sdk

import android.net.ConnectivityManager
import com.cyrizo.sdk.VpnStatus.ConnectionState
import com.cyrizo.sdk.internal.SecHttpNative
import fixtures.LocalHttps
import fixtures.config
import fixtures.coreLogs
import fixtures.endSession
import host.DeviceHost
import host.shadows.HostShadows.ShadowVpnBuilder
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireGuardCredentialTest {
    private val node = DeviceHost.listen()
    private val https = LocalHttps()
    private val network get() = DeviceHost.app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork

    @Before
    fun setUp() {
        DeviceHost.setUp(consent = true)
        // Clearing core logs keeps dials() counting only this test's dial attempts.
        SecHttpNative.clearLogs()
    }

    @After
    fun tearDown() {
        endSession()
        node.close()
        https.close()
    }

    /**
     * edit runs on the wireguard object, so callers add fields inside that section.
     */
    private fun bootstrap(sessionId: String = "sess-1", edit: JSONObject.() -> Unit = {}) = config(node.localPort) {
        put("api_base_url", https.base)
        put("wireguard", JSONObject().put("session_id", sessionId).put("routing_key", "rk-1").put("gateway_set_code", "gs-1").apply(edit))
    }

    private fun edge(clientIp: String = "10.66.0.2") = JSONObject().put("client_ipv4", clientIp).put("dns_ipv4", "10.66.0.1")
        .put("endpoint_host", "localhost").put("endpoint_port", 51820).put("server_public_key", "c2VydmVy")
        .put("allowed_ips", JSONArray().put("0.0.0.0/0")).put("node_id", "node-a")

    /**
     * The default expiry lies far ahead, so it passes the future-expiry check.
     */
    private fun credential(expiresAt: String = "2099-01-01T00:00:00Z", wireguard: JSONObject = edge()) =
        MockResponse().setBody(JSONObject().put("expires_at", expiresAt).put("credential_id", "cred-1").put("wireguard", wireguard).toString())

    /**
     * Takes the next recorded request and parses its body; takeRequest blocks until one arrives.
     */
    private fun body() = JSONObject(https.server.takeRequest().body.readUtf8())

    private fun dials() = coreLogs().count { it.getString("message") == "dialing node" }

    private fun connect() {
        VpnController.connect(DeviceHost.app, VpnConfig.parse(bootstrap()))
        assertTrue(DeviceHost.waitFor(6_000) { VpnController.getCurrentStatus().state == ConnectionState.CONNECTED })
    }

    @Test
    fun connectHandsTheCredentialToTheCoreAndKeepsOneKeyPairPerScope() {
        https.server.enqueue(credential())
        // One response for each of the two connects below.
        https.server.enqueue(credential())
        connect()
        val status = VpnController.getCurrentStatus()
        assertEquals("wireguard", status.backendActive)
        assertTrue(status.backendActiveEndpoint.endsWith(":51820"))
        assertTrue(ShadowVpnBuilder.log.containsAll(listOf("addr 10.66.0.2/32", "dns 10.66.0.1")))
        val request = https.server.takeRequest()
        assertEquals("/api/v1/tunnel/credentials", request.path)
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        assertTrue(request.getHeader("Idempotency-Key")!!.startsWith("wg-"))
        val first = JSONObject(request.body.readUtf8())
        assertEquals(false, first.getBoolean("renewal"))
        // The session id sent starts with wgs-, not the bootstrap's sess-1 as given.
        assertTrue(first.getString("session_id").startsWith("wgs-"))

        VpnController.disconnect(DeviceHost.app)
        assertTrue(DeviceHost.waitFor(5_000) { !SecHttpVpnService.hasInstance() })
        connect()
        // Reconnecting with the same session reuses the public key, while a bootstrap with sess-2
        // gets a different one.
        assertEquals(first.getString("wireguard_public_key"), body().getString("wireguard_public_key"))

        https.server.enqueue(credential())
        WireGuardCredential.fetch(DeviceHost.app, JSONObject(bootstrap("sess-2")), network, false)
        assertNotEquals(first.getString("wireguard_public_key"), body().getString("wireguard_public_key"))
    }

    @Test
    fun refusedCredentialsNameTheirFault() {
        // dns_split routing with its CIDR and revision but no probe name.
        val dnsSplit = edge().put("routing_mode", "dns_split").put("fake_ipv4_cidr", "198.18.0.0/15").put("dns_policy_revision", "r1")
        // Each case pairs a response, the renewal flag and the exact IllegalStateException
        // message; the second shows a renewal is refused without the lease-renewal header saying
        // extended.
        val cases = listOf(
            Triple(credential().setResponseCode(503).setBody("""{"code":"GATEWAY_FULL"}"""), false, "WireGuard credential admission failed: HTTP 503 GATEWAY_FULL"),
            Triple(credential(), true, "WireGuard credential renewal was not extended"),
            Triple(credential(expiresAt = "2001-01-01T00:00:00.5Z"), false, "WireGuard credential expires_at is not in the future"),
            Triple(credential(wireguard = dnsSplit), false, "WireGuard dns_split requires a reserved .invalid. dns_split_probe_name"),
            Triple(credential(wireguard = edge().put("candidates", JSONArray().put(edge("10.66.0.9").put("endpoint_port", 51821)))), false, "WireGuard candidate address differs from primary"),
        )
        for ((response, renewal, message) in cases) {
            https.server.enqueue(response)
            val error = assertThrows(IllegalStateException::class.java) {
                WireGuardCredential.fetch(DeviceHost.app, JSONObject(bootstrap()), network, renewal)
            }
            assertEquals(message, error.message)
        }
        https.server.enqueue(credential())
        // The credential is for node-a, so requesting node-z is refused.
        assertEquals("WireGuard credential is not on the requested node", assertThrows(IllegalStateException::class.java) {
            WireGuardCredential.fetch(DeviceHost.app, JSONObject(bootstrap { put("requested_node_id", "node-z") }), network, false)
        }.message)
        https.server.enqueue(MockResponse().setResponseCode(401))
        // A 401 raises its own exception type instead of IllegalStateException.
        assertThrows(WireGuardCredential.UnauthorizedException::class.java) {
            WireGuardCredential.fetch(DeviceHost.app, JSONObject(bootstrap()), network, false)
        }

        https.server.enqueue(credential())
        connect()
        // A 409 on reconnect stops the running service. The error stays in the status, the core
        // reports DISCONNECTED, and the earlier tunnel pipe is closed.
        https.server.enqueue(MockResponse().setResponseCode(409))
        VpnController.connect(DeviceHost.app, VpnConfig.parse(bootstrap()))
        assertTrue(DeviceHost.waitFor(6_000) { !SecHttpVpnService.hasInstance() })
        assertEquals("WireGuard credential admission failed: HTTP 409", VpnController.getCurrentStatus().lastError)
        assertEquals("DISCONNECTED", JSONObject(SecHttpNative.status()).getString("state"))
        assertFalse(ShadowVpnBuilder.lastPipe!![0].fileDescriptor.valid())
    }

    @Test
    fun tokenUpdateRenewsTheCredentialAndKeepsOrRebuildsTheInterface() {
        https.server.enqueue(credential())
        connect()
        // Consumes the admission request so that the next recorded one is the renewal.
        body()
        // The lease-renewal header marks the lease as extended; the client address is unchanged.
        https.server.enqueue(credential().setHeader("X-CyriZo-Lease-Renewal", "extended"))
        assertTrue(VpnController.updateAccessToken("token-2"))
        assertTrue(DeviceHost.waitFor(5_000) { dials() == 2 })
        val renewal = https.server.takeRequest()
        assertEquals("Bearer token-2", renewal.getHeader("Authorization"))
        assertEquals(true, JSONObject(renewal.body.readUtf8()).getBoolean("renewal"))
        // With the same address the core dials again, but the interface is not established a
        // second time.
        assertEquals(1, ShadowVpnBuilder.log.count { it == "establish" })

        // A new client address forces a second establish with the new /32 address.
        https.server.enqueue(credential(wireguard = edge("10.66.0.3")).setHeader("X-CyriZo-Lease-Renewal", "extended"))
        assertTrue(VpnController.updateAccessToken("token-3"))
        assertTrue(DeviceHost.waitFor(5_000) { dials() == 3 })
        assertEquals(2, ShadowVpnBuilder.log.count { it == "establish" })
        assertTrue(ShadowVpnBuilder.log.contains("addr 10.66.0.3/32"))
    }
}
