/*
 * Checks the parsing and validation rules of the SDK's value types: config sections, native status
 * JSON, package policies and scopes, the capability manifest and the latency prober. Rejections
 * are asserted by exception type and, where listed, by exact message, so changing any message text
 * breaks these tests. Only the prober test sets up DeviceHost and opens a socket.
 */
package com.cyrizo.sdk

import fixtures.closedPort
import fixtures.config
import fixtures.scope
import host.DeviceHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParsingTest {
    /**
     * Baseline manifest that parses. Tests copy it through toString before put, since put would
     * change this shared object.
     */
    private val manifest = JSONObject()
        .put("latest_url", "https://caps.example.com/latest")
        .put("object_base_url", "https://caps.example.com/objects//")
        .put("audience", "android")
        .put("client_version", "1.0.0")
        .put("trusted_keys_pem", JSONObject().put("k1", "-----BEGIN PUBLIC KEY-----"))

    @Test
    fun configParseValidatesEverySection() {
        val parsed = VpnConfig.parse(config(443) {
            put("failover", JSONObject().put("probe_samples", 25).put("reconnect_grace_sec", 30).put("nodes", org.json.JSONArray().put(fixtures.node("n1", 443))))
            put("capability_manifest_v4", manifest)
        })
        val failover = parsed.failoverConfig
        // probe_samples 25 is read back as 10 and reconnect_grace_sec 30 as 5, so these values are
        // adjusted instead of rejected.
        assertEquals(10, failover.probeSamples)
        assertEquals(5, failover.reconnectGraceSec)
        assertEquals("n1", failover.nodes.single().id)
        // The config helper's default traffic_scope parses as ALL_APPS.
        assertEquals(TrafficScope.ScopeMode.ALL_APPS, parsed.trafficScope.mode)

        // Each pair is an input and the exact IllegalArgumentException message VpnConfig.parse
        // must give; the scope errors carry a code prefix before the text.
        val bad = listOf(
            "" to "config JSON is required",
            config(443).replace("token-1", " ") to "access_token is required",
            config(0) to "node port must be between 1 and 65535",
            config(443) { put("refresh_token", "r") } to "invalid config JSON",
            config(443) { remove("traffic_scope") } to "VPN_APP_SCOPE_INVALID: traffic scope is required",
            config(443, scope = scope("per_app")) to "VPN_APP_SCOPE_INVALID: unsupported Android scope mode",
            config(443) { put("capability_manifest_v4", JSONObject(manifest.toString()).put("lkg_path", "/x")) } to "capability_manifest_v4.lkg_path is service-owned",
            config(443) { put("wireguard", JSONObject().put("session_id", "s").put("routing_key", "r").put("gateway_set_code", " ")) } to "wireguard gateway_set_code is required",
        )
        for ((json, message) in bad) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { VpnConfig.parse(json) }.message)
        }
        // The new token is trimmed, and a blank refresh token adds no refresh_token key, so the
        // output holds only access_token.
        assertEquals("{\"access_token\":\"new\"}", VpnConfig.withAccessToken("{\"access_token\":\"old\"}", " new ", " "))
    }

    @Test
    fun statusFromJsonNormalizesTheNativeStatus() {
        val connected = VpnStatus.fromJson("""{"state":"CONNECTED","uptime_sec":7,"node_id":"n1","recovery_action":"BOGUS"}""")
        assertEquals(VpnStatus.ConnectionState.CONNECTED, connected.state)
        // With no backend fields in the JSON, the backend defaults to security_http and its
        // endpoint to node_id.
        assertEquals("security_http", connected.backendActive)
        assertEquals("n1", connected.backendActiveEndpoint)
        // An unknown recovery_action falls back to NONE, just as an unknown state falls back to
        // UNKNOWN.
        assertEquals(VpnStatus.RecoveryAction.NONE, connected.recoveryAction)
        assertEquals(VpnStatus.ConnectionState.UNKNOWN, VpnStatus.fromJson("""{"state":"LOST"}""").state)
        // Unparsable input still yields a status, marked STATUS_UNAVAILABLE and TERMINAL.
        val broken = VpnStatus.fromJson("not json")
        assertEquals("STATUS_UNAVAILABLE", broken.lastErrorCode)
        assertEquals(VpnStatus.RecoveryAction.TERMINAL, broken.recoveryAction)
        assertEquals("NATIVE_RUNTIME_ERROR", VpnStatus.terminalFrom(connected).lastErrorCode)
        val scoped = connected.withTrafficScope("allowlist", "global_policy", -3, 4, "source_application")
        // A matched count of -3 is floored to 0, and the scope name also appears in statusJson.
        assertEquals(0, scoped.matchedAppCount)
        assertEquals("allowlist", JSONObject(scoped.statusJson).getString("traffic_scope"))
    }

    @Test
    fun scopesAndPoliciesCheckTheirPackages() {
        // Packages are trimmed and deduplicated in first-seen order, so three arguments give two
        // entries.
        val policy = PackagePolicy.of(3, " com.a.b", "com.a.b", "com.c.d")
        assertEquals(listOf("com.a.b", "com.c.d"), policy.packages)
        // Refused names: no dot, a segment starting with a digit, and blank; version 0 is refused
        // as well.
        for (packages in listOf(arrayOf("nodots"), arrayOf("com.1a"), arrayOf(" "))) {
            assertThrows(IllegalArgumentException::class.java) { PackagePolicy.of(1, *packages) }
        }
        assertThrows(IllegalArgumentException::class.java) { PackagePolicy.of(0) }
        assertEquals(listOf("com.c.d"), TrafficScope.allowlist(policy, "com.c.d", "com.c.d").selectedPackages)
        assertThrows(IllegalArgumentException::class.java) { TrafficScope.allowlist(policy, "") }

        // Every package except com.c.d counts as installed.
        val installed = AppScopeResolver.InstalledAppChecker { it != "com.c.d" }
        // An allowlist with no selection resolves to the installed policy packages. hostAppOnly
        // with an empty policy gives the host package. allApps gives an empty list.
        assertEquals(listOf("com.a.b"), AppScopeResolver.resolveTargets(TrafficScope.allowlist(policy), "com.host.app", installed))
        assertEquals(listOf("com.host.app"), AppScopeResolver.resolveTargets(TrafficScope.hostAppOnly(PackagePolicy.of(1)), "com.host.app", installed))
        assertTrue(AppScopeResolver.resolveTargets(TrafficScope.allApps(policy), "com.host.app", installed).isEmpty())
        // Selecting only the uninstalled package leaves nothing to allow, which fails with
        // VPN_APP_ALLOWLIST_EMPTY.
        val none = assertThrows(IllegalArgumentException::class.java) {
            AppScopeResolver.resolveTargets(TrafficScope.allowlist(policy, "com.c.d"), "com.host.app", installed)
        }
        assertTrue(none.message!!.startsWith("VPN_APP_ALLOWLIST_EMPTY"))
        // hostAppOnly also fails when the policy is non-empty but does not list the host package.
        assertThrows(IllegalArgumentException::class.java) { AppScopeResolver.resolveTargets(TrafficScope.hostAppOnly(policy), "com.host.app", installed) }
    }

    @Test
    fun capabilityManifestRequiresHttpsKeysAndAnIntervalInRange() {
        assertNull(CapabilityManifest.parse(null))
        CapabilityManifest.parse(manifest)
        // Each case breaks one rule: a plain http URL, no trusted keys, a refresh interval of 5.
        for ((key, value) in listOf("latest_url" to "http://caps.example.com", "trusted_keys_pem" to JSONObject(), "refresh_interval_seconds" to 5)) {
            assertThrows(IllegalArgumentException::class.java) { CapabilityManifest.parse(JSONObject(manifest.toString()).put(key, value)) }
        }
    }

    @Test
    fun probeNodesReportsEachTargetInOrder() {
        DeviceHost.setUp(consent = true)
        DeviceHost.listen().use { open ->
            var results: List<LatencyProber.ProbeResult>? = null
            val targets = listOf(
                LatencyProber.ProbeTarget("open", "Open", "localhost", open.localPort, "local"),
                LatencyProber.ProbeTarget("closed", null, "localhost", closedPort(), null),
            )
            // Four samples per target with a 500 ms timeout; results arrive through the callback,
            // so the test polls until they are set.
            LatencyProber.probeNodes(DeviceHost.app, targets, 4, 500, object : LatencyProber.ProbeCallback {
                override fun onResults(probed: List<LatencyProber.ProbeResult>) {
                    results = probed
                }

                override fun onError(error: Exception) = throw error
            })
            assertTrue(DeviceHost.waitFor(10_000) { results != null })
            val (reached, refused) = results!!
            // Results follow the targets' order, so the destructured pair is open first, closed
            // second.
            assertEquals(listOf("open", "closed"), results!!.map { it.target.id })
            assertEquals(4, reached.successCount)
            // The check lets p95 sit up to 1 ms below the average.
            assertTrue(reached.averageMs >= 1 && reached.p95Ms >= reached.averageMs - 1)
            assertEquals(100.0, refused.lossPercent, 0.0)
            // A target with no successful sample reports 100% loss, -1 as its average and a
            // non-empty error.
            assertEquals(-1L, refused.averageMs)
            assertTrue(refused.error!!.isNotEmpty())
        }
        // Refused with 11 samples and an empty target list; ProbeTarget itself refuses port 0 when
        // constructed.
        assertThrows(IllegalArgumentException::class.java) { LatencyProber.probeNodes(DeviceHost.app, emptyList(), 11, 500, null) }
        assertThrows(IllegalArgumentException::class.java) { LatencyProber.ProbeTarget("x", "x", "localhost", 0, "") }
    }
}
