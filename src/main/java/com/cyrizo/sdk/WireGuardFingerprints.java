/*
 * Derives a SHA-256 fingerprint from a WireGuard candidate's listed fields and indexes candidates
 * by endpoint_id. fingerprint joins field name, NUL, value and NUL over STABLE_WG_FIELDS in their
 * fixed order and hashes the text to lowercase hex; indexByEndpoint maps each trimmed endpoint_id
 * to that fingerprint and fails the whole array on any bad entry.
 */
package com.cyrizo.sdk;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class WireGuardFingerprints {
    /**
     * Order and membership define the fingerprint; adding, removing or reordering a field changes
     * every fingerprint.
     */
    private static final String[] STABLE_WG_FIELDS = new String[]{
            "private_key", "client_ipv4", "dns_ipv4", "endpoint_host",
            "endpoint_port", "server_public_key", "allowed_ips", "routing_mode",
            "fake_ipv4_cidr", "fake_ipv6_cidr", "dns_policy_revision",
            "dns_probe_name", "endpoint_protect_required", "mtu",
            "persistent_keepalive_seconds", "peer_liveness_timeout_seconds",
            "gateway_set_id", "endpoint_id", "gateway_instance_code",
            "route_move_url", "credential_id"};

    /**
     * Null gives an empty map; otherwise every element must be an object whose endpoint_id is
     * non-blank and unique after trimming. A missing id, a blank one, or two candidates with "a"
     * and " a " throw IllegalStateException, the inner one wrapped again by the catch.
     */
    static Map<String, String> indexByEndpoint(JSONArray candidates) {
        Map<String, String> result = new HashMap<>();
        if (candidates == null) {
            return result;
        }
        for (int index = 0; index < candidates.length(); index++) {
            try {
                JSONObject candidate = candidates.getJSONObject(index);
                String endpointId = candidate.getString("endpoint_id").trim();
                if (endpointId.isEmpty()
                        || result.put(endpointId, fingerprint(candidate)) != null) {
                    throw new IllegalStateException(
                            "duplicate or empty WireGuard endpoint identity");
                }
            } catch (Exception invalid) {
                throw new IllegalStateException(
                        "invalid WireGuard candidate fingerprint", invalid);
            }
        }
        return Collections.unmodifiableMap(result);
    }

    static String fingerprint(JSONObject candidate) {
        StringBuilder value = new StringBuilder();
        for (String field : STABLE_WG_FIELDS) {
            // A missing field contributes the text null, a null candidate contributes empty text
            // for every field, and the NUL separators keep field boundaries apart.
            value.append(field).append('\0')
                    .append(candidate == null ? "" : String.valueOf(candidate.opt(field)))
                    .append('\0');
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte item : digest) {
                // Masking with 0xff stops negative bytes sign-extending; 32 digest bytes give 64
                // hex characters.
                result.append(String.format(Locale.US, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(
                    "WireGuard candidate fingerprint unavailable", error);
        }
    }
}
