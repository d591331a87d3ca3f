/*
 * Exercises node failover and token renewal against a local HTTPS server whose responses are
 * either queued in arrival order or chosen by request path. Full connects go through
 * VpnController.connect and are judged by polling getCurrentStatus. The node-list and renewal
 * cases call NodeListFetcher directly with the active network. Each test starts from
 * DeviceHost.setUp with VPN consent granted. Each ends by closing the session, the listening
 * socket and the server, in that order.
 */
package com.cyrizo.sdk

import android.net.ConnectivityManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.cyrizo.sdk.VpnStatus.ConnectionState
import com.cyrizo.sdk.internal.SecHttpNative
import fixtures.LocalHttps
import fixtures.closedPort
import fixtures.config
import fixtures.endSession
import fixtures.node
import host.DeviceHost
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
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
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class FailoverTest {
    /**
     * Listening socket on a local port: nodes given its localPort can be dialled, unlike nodes
     * given closedPort().
     */
    private val reachable = DeviceHost.listen()
    private val https = LocalHttps()
    /**
     * A getter, so the active network is looked up again on every use instead of once when the
     * test class is built.
     */
    private val network get() = DeviceHost.app.getSystemService(ConnectivityManager::class.java)!!.activeNetwork

    @Before
    fun setUp() = DeviceHost.setUp(consent = true)

    @After
    fun tearDown() {
        endSession()
        reachable.close()
        https.close()
    }

    private fun connect(configJson: String) = VpnController.connect(DeviceHost.app, VpnConfig.parse(configJson))

    /**
     * Replaces queue order with per-path answers, so a reply does not depend on how many requests
     * came before it; any path not listed gets an empty JSON object.
     */
    private fun answer(vararg bodies: Pair<String, String>) {
        https.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(bodies.toMap()[request.path] ?: "{}")
        }
    }

    @Test
    fun failsOverToTheReachableNodeOfTheControlApiAfterRenewingOnce() {
        // Responses are served strictly in arrival order. The first /config gets 401, which leads
        // to a refresh returning token-2, a retried /config, then the node list, where only node-b
        // points at the listening socket.
        https.server.enqueue(MockResponse().setResponseCode(401))
        https.server.enqueue(MockResponse().setBody("""{"access_token":"token-2"}"""))
        https.server.enqueue(MockResponse().setBody("{}"))
        https.server.enqueue(MockResponse().setBody("""{"items":[{"node_id":"node-b","host":"localhost","port":${reachable.localPort}},{"node_id":"node-x","host":"localhost","port":0}]}"""))
        connect(config(closedPort()) {
            put("api_base_url", https.base + "/")
            put("refresh_token", "refresh-1")
        })
        assertTrue(DeviceHost.waitFor(10_000) { VpnController.getCurrentStatus().state == ConnectionState.CONNECTED })
        assertEquals("node-b", VpnController.getCurrentStatus().nodeId)
        val requests = List(4) { https.server.takeRequest() }
        // The order shows one renewal between the rejected and the retried /config, and the later
        // /nodes call carries the renewed token.
        assertEquals(listOf("/config", "/auth/refresh", "/config", "/nodes"), requests.map { it.path })
        assertEquals("Bearer token-1", requests[0].getHeader("Authorization"))
        assertEquals("refresh-1", JSONObject(requests[1].body.readUtf8()).getString("refresh_token"))
        assertEquals("Bearer token-2", requests[3].getHeader("Authorization"))
    }

    @Test
    fun failsOverToTheConfigsOwnNodesWhenNoListCanBeFetched() {
        // No api_base_url is set, so nodes come only from failover.nodes; node-c refuses
        // connections, so reaching CONNECTED on node-b shows the list is walked past a dead entry.
        connect(config(closedPort()) {
            put("failover", JSONObject().put("nodes", JSONArray().put(node("node-c", closedPort())).put(node("node-b", reachable.localPort))))
        })
        assertTrue(DeviceHost.waitFor(10_000) { VpnController.getCurrentStatus().state == ConnectionState.CONNECTED })
        assertEquals("node-b", VpnController.getCurrentStatus().nodeId)
    }

    @Test
    fun givesUpAfterMaxSwitchAttemptsWithTheErrorCached() {
        // Per-path answers return the empty node list on every /nodes call, however many attempts
        // are made.
        answer("/nodes" to """{"items":[]}""")
        val heard = mutableListOf<VpnStatus>()
        VpnController.register { heard += it }.use {
            connect(config(closedPort()) {
                put("api_base_url", https.base)
                put("failover", JSONObject().put("max_switch_attempts", 2))
            })
            // With max_switch_attempts 2 the request count reaches 4; the extra pause lets any
            // later request arrive, and the count must still be 4 afterwards, so attempts stop at
            // the limit.
            assertTrue(DeviceHost.waitFor(10_000) { https.server.requestCount >= 4 })
            DeviceHost.waitFor(2_500)
            assertEquals(4, https.server.requestCount)
            assertEquals(ConnectionState.ERROR, VpnController.getCurrentStatus().state)
            // The dial error code reaches registered listeners as well as the cached current
            // status.
            assertEquals("NODE_DIAL_FAILED", heard.last().lastErrorCode)
        }
    }

    @Test
    fun nodeListComesFromTheSignedObjectUntilUnchanged() {
        // kid, audience_kind, level_code and level_rank match the source config below; version
        // becomes the returned list's source label.
        val envelope = JSONObject().put("kid", "kid-1").put("audience_kind", "member").put("level_code", "gold")
            .put("level_rank", 2).put("version", "v7").put("items", JSONArray().put(node("n1", 443)))
        https.server.enqueue(MockResponse().setBody(envelope.toString()).setHeader("ETag", "\"e1\""))
        https.server.enqueue(MockResponse().setResponseCode(304))
        // put changes envelope in place, so this third body differs from the first only in
        // level_rank 3 against the source's 2.
        https.server.enqueue(MockResponse().setBody(envelope.put("level_rank", 3).toString()))
        val source = JSONObject().put("signed_url", https.base + "/nodes.json").put("audience_kind", "member")
            .put("level_code", "gold").put("level_rank", 2).put("signature_kid", "kid-1")
        val configJson = config(443) { put("failover", JSONObject().put("node_list_source", source)) }

        // Call one gets the body with ETag e1, call two sends that ETag and gets 304, and call
        // three gets the mismatched envelope.
        val list = NodeListFetcher.fetchNodeList(network, configJson, null, false)
        assertEquals("v7", list.source)
        assertEquals(listOf("n1"), list.nodes.map { it.id })
        // The returned config JSON carries the fetched list under failover.nodes, one entry here.
        assertEquals(1, JSONObject(list.config).getJSONObject("failover").getJSONArray("nodes").length())
        // A 304 reply gives null instead of a list.
        assertNull(NodeListFetcher.fetchNodeList(network, configJson, list.etag, false))
        // Drops the first recorded request so the next one taken is the conditional fetch.
        https.server.takeRequest()
        assertEquals("\"e1\"", https.server.takeRequest().getHeader("If-None-Match"))
        assertEquals("signed node list rejected", assertThrows(IllegalStateException::class.java) {
            NodeListFetcher.fetchNodeList(network, configJson, null, false)
        }.message)
    }

    @Test
    fun nodeLevelErrorRenewsTheTokenOnce() {
        answer("/auth/refresh" to """{"access_token":"token-renewed"}""")
        // Failover is disabled, so connect sends no API request and settles in ERROR; the request
        // count below then counts renewals only.
        connect(config(closedPort()) {
            put("api_base_url", https.base)
            put("refresh_token", "refresh-1")
            put("failover", JSONObject().put("enabled", false))
        })
        assertTrue(DeviceHost.waitFor(5_000) { SecHttpVpnService.getInstance() != null && VpnController.getCurrentStatus().state == ConnectionState.ERROR })
        val revoked = VpnStatus.errorStatus("node access revoked", "NODE_ACCESS_REVOKED")
        // The same revoked status is delivered twice. A single server request shows only one
        // renewal happened, and the core ends up holding the renewed access token.
        SecHttpVpnService.getInstance().onCoreStatus(revoked)
        SecHttpVpnService.getInstance().onCoreStatus(revoked)
        assertEquals(1, https.server.requestCount)
        assertEquals("token-renewed", JSONObject(SecHttpNative.runtimeCredentials()).getString("access_token"))
    }

    @Test
    fun renewalWithAnInstallationKeySignsItsProof() {
        // EC signing key created under the alias that renewal_identity.key_alias names below.
        val installationKey = KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("installation-key", KeyProperties.PURPOSE_SIGN).setDigests(KeyProperties.DIGEST_SHA256).build())
        }.generateKeyPair()
        https.server.enqueue(MockResponse().setBody("""{"access_token":"token-2"}"""))
        val renewed = NodeListFetcher.renewConfigToken(network, config(443) {
            put("api_base_url", https.base)
            put("failover", JSONObject().put("renewal_identity", JSONObject().put("installation_id", "inst-1").put("key_alias", "installation-key")))
        })
        assertEquals("token-2", JSONObject(renewed).getString("access_token"))
        val request = https.server.takeRequest()
        assertEquals("/sdk/auth/renew", request.path)
        assertEquals("Bearer token-1", request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        // The proof covers five newline-joined lines: a fixed version tag, installation_id, the
        // current access token, and the body's timestamp and nonce.
        val signed = "sdk-renew-v1\ninst-1\ntoken-1\n${body.getLong("timestamp")}\n${body.getString("nonce")}"
        val verifier = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(installationKey.public)
            update(signed.toByteArray())
        }
        // proof_signature is URL-safe Base64 of a SHA-256 ECDSA signature, which must verify with
        // the installation key's public half.
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(body.getString("proof_signature"))))
    }
}
